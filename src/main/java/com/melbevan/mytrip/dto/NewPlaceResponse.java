/*
 * Response holding one Place along with inherited success and error fields.
 */
package com.melbevan.mytrip.dto;

public class NewPlaceResponse extends BaseResponse
{
	public Place place;
}
