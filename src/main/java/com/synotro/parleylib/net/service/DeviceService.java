/*
 * Declares a Retrofit POST that registers a device and expects no response body.
 */
package com.synotro.parleylib.net.service;

import com.synotro.parleylib.model.Device;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DeviceService {

    @POST("devices")
    Call<Void> register(@Body Device device);
}
