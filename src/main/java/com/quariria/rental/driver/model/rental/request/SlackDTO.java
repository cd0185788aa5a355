package com.quariria.rental.driver.model.rental.request;

/**
 * Pairs a channel name with a message; both are set only by the constructor.
 */
public class SlackDTO {
	private String channelName;
	private String message;

	public SlackDTO(String channelName, String message) {
		this.channelName = channelName;
		this.message = message;
	}
}
