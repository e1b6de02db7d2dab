/*
 * Success flag and error text inherited by the response classes.
 */
package com.melbevan.mytrip.dto;

public class BaseResponse {
	public boolean success;
	public String error;
}
