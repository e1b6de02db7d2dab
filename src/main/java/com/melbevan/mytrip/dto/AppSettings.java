/*
 * Holds four integer settings values carried inside a SettingsResponse.
 */
package com.melbevan.mytrip.dto;

public class AppSettings {
	public int atDistance;
	public int atDuration;
	public int nearDistance;
	public int nearbyRadius;
}
