/*
 * Holds a player's UUID, player type and a latitude/longitude pair. All four are set once in the
 * constructor and have no accessors.
 */
package com.quariria.rental.driver.model.rental.request;

public class RentalLocation {
	String playerUUID;
	String playerType;
	double latitude;
	double longitude;

	public RentalLocation(String playerUUID, String playerType, double latitude, double longitude) {
		this.playerUUID = playerUUID;
		this.playerType = playerType;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
