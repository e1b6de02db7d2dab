/*
 * Request carrying a facebookToken, message text, lang string and integer place id.
 */
package com.melbevan.mytrip.dto;

public class PlaceShareRequest
{
	public String facebookToken;
	public String message;
	public String lang;
	public int placeId;
}
