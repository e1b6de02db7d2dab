/*
 * Request fields describing a place: text, image string, category and coordinates.
 */
package com.melbevan.mytrip.dto;

public class NewPlaceRequest
{
	public String name;
	public String description;
	public String image;
	public String category;
	public double latitude;
	public double longitude;
}
