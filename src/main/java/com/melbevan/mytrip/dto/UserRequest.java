package com.melbevan.mytrip.dto;

public class UserRequest {
	public String facebookToken;
}
