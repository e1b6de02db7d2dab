/*
 * Request carrying an integer rating and a boolean flag.
 */
package com.melbevan.mytrip.dto;

public class PlaceRequest
{
	public int rating;
	public boolean flag;
}
