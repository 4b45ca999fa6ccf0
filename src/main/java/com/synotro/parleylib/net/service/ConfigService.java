/*
 * Declares one Retrofit GET on the config endpoint, returning the configuration inside a
 * ParleyResponse envelope.
 */
package com.synotro.parleylib.net.service;

import com.synotro.parleylib.model.Config;
import com.synotro.parleylib.net.response.ParleyResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigService {

    @GET("config")
    Call<ParleyResponse<Config>> get();

}
