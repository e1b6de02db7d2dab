package com.melbevan.mytrip.dto;

public class TripShareRequest
{
	public String message;
	public String facebookToken;
	public String visited;
	public String image;
	public String key;
	public String lang;
	public int placeId;
}
