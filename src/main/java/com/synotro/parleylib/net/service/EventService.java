package com.synotro.parleylib.net.service;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EventService {

    /**
     * Fires a chat event by name, such as startTyping or stopTyping; the answer has no body.
     */
    @POST("events/{name}")
    Call<Void> fire(@Path("name") String name);

}
