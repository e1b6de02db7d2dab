/*
 * Request pairing a trip name with the integer id of a place.
 */
package com.melbevan.mytrip.dto;

public class NewTripRequest
{
	public String name;
	public int placeId;
}
