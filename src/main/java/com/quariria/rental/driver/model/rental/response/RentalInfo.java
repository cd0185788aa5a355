package com.quariria.rental.driver.model.rental.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped pair of version codes, where only driverVersionCode has a getter. Either field stays
 * null when its JSON field is absent.
 */
public class RentalInfo {
	@SerializedName("appstoreVersionCode")
	private Integer appstoreVersionCode;

	@SerializedName("driverVersionCode")
	private Integer driverVersionCode;

	public Integer getDriverVersionCode()  {
		return driverVersionCode;
	}
}
