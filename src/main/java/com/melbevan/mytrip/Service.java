/*
 * Declares the backend's REST endpoints for Retrofit. Each method sends its request asynchronously
 * and reports the parsed response or the error through its Callback. Authenticated calls pass the
 * session token in the X-Auth-Token header, and request objects travel as the JSON body. Methods
 * that share a name are overloads, told apart by their parameters.
 */
package com.melbevan.mytrip;

import com.melbevan.mytrip.dto.BaseResponse;
import com.melbevan.mytrip.dto.MyPostsResponse;
import com.melbevan.mytrip.dto.NewPlaceRequest;
import com.melbevan.mytrip.dto.NewPlaceResponse;
import com.melbevan.mytrip.dto.NewTripRequest;
import com.melbevan.mytrip.dto.NewTripResponse;
import com.melbevan.mytrip.dto.PlaceRequest;
import com.melbevan.mytrip.dto.PlaceShareRequest;
import com.melbevan.mytrip.dto.PlacesResponse;
import com.melbevan.mytrip.dto.SettingsResponse;
import com.melbevan.mytrip.dto.TripShareRequest;
import com.melbevan.mytrip.dto.UserRequest;
import com.melbevan.mytrip.dto.UserResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface Service {
    @GET("/api/ping")
    void ping(Callback<BaseResponse> result);

    @GET("/api/settings")
    void settings(Callback<SettingsResponse> result);

    @POST("/api/user")
    void user(@Header("X-Auth-Token") String token, @Body UserRequest userRequest, Callback<UserResponse> result);

    /**
     * Same endpoint as the method above, but sent without the token header.
     */
    @POST("/api/user")
    void user(@Body UserRequest userRequest, Callback<UserResponse> result);

    @POST("/api/place")
    void place(@Header("X-Auth-Token") String token, @Body NewPlaceRequest placeRequest, Callback<NewPlaceResponse> result);

    /**
     * The place id fills the {id} segment, so id 42 posts to /api/place/42.
     */
    @POST("/api/place/{id}")
    void place(@Header("X-Auth-Token") String token, @Path("id") int id, @Body PlaceRequest request, Callback<BaseResponse> result);

    /**
     * Shares a place. As an overload of place, it is selected by its PlaceShareRequest body.
     */
    @POST("/api/place/share")
    void place(@Header("X-Auth-Token") String token, @Body PlaceShareRequest request, Callback<BaseResponse> result);

    @GET("/api/places")
    void places(@Header("X-Auth-Token") String token, Callback<PlacesResponse> result);

    @POST("/api/trip")
    void trip(@Header("X-Auth-Token") String token, @Body NewTripRequest tripRequest, Callback<NewTripResponse> result);

    @POST("/api/trip/post")
    void tripPost(@Header("X-Auth-Token") String token, @Body TripShareRequest shareRequest, Callback<BaseResponse> result);

    @GET("/api/user/posts")
    void posts(@Header("X-Auth-Token") String token, Callback<MyPostsResponse> result);
}
