/*
 * Pairs an integer image id with a credit link string.
 */
package com.melbevan.mytrip.dto;

public class PlaceImage
{
	public int imageId;
	public String creditLink;
}
