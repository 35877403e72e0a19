package com.dorvofen.core.model;

import com.google.gson.annotations.SerializedName;

/**
 *	A Location response object that represents a unique location
 * 	position whether it is a latitude, longitude, altitude, horizontal and/or vertical accuracy.
 *
 */
@SuppressWarnings("unused")
public class Location {

	/**
	 * The latitude position 
	 */
	public float lat;

	/**
	 * The longitude position 
	 */
	@SerializedName("long")
	public float longi;
	
	/**
	 * The altitude position 
	 */
	public int altitude;

	/**
	 * The horizontal accuracy 
	 */
	public int hAccuracy;
	
	/**
	 * The vertical accuracy 
	 */
	public int vAccuracy;

	/**
	 * Leaves every field zero until JSON fills them by name.
	 */
	public Location() { }

	/**
	 * lon is stored in longi, which maps to the JSON key "long", a reserved word in Java.
	 */
	public Location(float lat, float lon, int altitude, int hAccuracy, int vAccuracy) {
		this.lat = lat;
		this.longi = lon;
		this.altitude = altitude;
		this.hAccuracy = hAccuracy;
		this.vAccuracy = vAccuracy;
	}
}
