/*
 * Declares the Retrofit chat-message calls, each returning a ParleyResponse envelope: fetch one
 * message by id, the history list, or older messages from a given URL, and post text or a
 * multipart image to the same endpoint.
 */
package com.synotro.parleylib.net.service;

import com.synotro.parleylib.model.ChatMessage;
import com.synotro.parleylib.net.response.ParleyResponse;

import java.util.ArrayList;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ChatMessageService {

    @GET("messages/{id}")
    Call<ParleyResponse<ChatMessage>> get(@Path("id") Integer id);

    @GET("messages")
    Call<ParleyResponse<ArrayList<ChatMessage>>> getHistory();

    /**
     * The given URL is used as passed instead of a path relative to the base URL.
     */
    @GET
    Call<ParleyResponse<ArrayList<ChatMessage>>> getOlder(@Url String url);

    @POST("messages")
    Call<ParleyResponse<Void>> post(@Body ChatMessage chatMessage);

    @POST("messages")
    @Multipart
    Call<ParleyResponse<Void>> postImage(@Part MultipartBody.Part file);

}
