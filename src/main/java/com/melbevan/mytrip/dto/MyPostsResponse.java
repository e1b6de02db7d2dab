/*
 * Response carrying an array of posts alongside the inherited status fields.
 */
package com.melbevan.mytrip.dto;

public class MyPostsResponse extends BaseResponse {
	public MyPost[] posts;
}
