/*
 * Response adding a single key string to the inherited status fields.
 */
package com.melbevan.mytrip.dto;

public class NewTripResponse extends BaseResponse
{
	public String key;
}
