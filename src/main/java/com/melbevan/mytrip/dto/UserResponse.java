package com.melbevan.mytrip.dto;

public class UserResponse extends BaseResponse {
	public String name;
	public String token;
}
