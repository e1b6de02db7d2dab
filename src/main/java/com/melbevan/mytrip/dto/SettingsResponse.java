/*
 * Response wrapping one AppSettings object plus inherited status fields.
 */
package com.melbevan.mytrip.dto;

public class SettingsResponse extends BaseResponse {
	public AppSettings settings;
}
