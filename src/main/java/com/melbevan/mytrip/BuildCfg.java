package com.melbevan.mytrip;

/**
 * Build settings: where the app finds its REST service, and the map SDK key (none is made here).
 */
public class BuildCfg
{
	public static final String ServiceBaseUrl = "http://localhost:18089";
	public static final String SkobbleMapsKey = "";
}
