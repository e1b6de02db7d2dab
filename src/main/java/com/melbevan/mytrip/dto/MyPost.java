/*
 * One post entry: a message plus an integer image id.
 */
package com.melbevan.mytrip.dto;

public class MyPost {
	public String message;
	public int imageId;
}
