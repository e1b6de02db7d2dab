/*
 * Place record with owner id, category, coordinates, images and rating; name, description and link
 * are each string-to-string maps.
 */
package com.melbevan.mytrip.dto;

import java.util.Map;

public class Place
{
	public int id;
	public int userId;
	public String category;
	public double latitude;
	public double longitude;
	public PlaceImage[] images;
	public int rating;
	public Map<String, String> name;
	public Map<String, String> description;
	public Map<String, String> link;
}
