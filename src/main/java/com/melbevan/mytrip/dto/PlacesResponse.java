/*
 * Response holding an array of places plus inherited status fields.
 */
package com.melbevan.mytrip.dto;

public class PlacesResponse extends BaseResponse
{
	public Place[] places;
}
