package com.synotro.parleylib.net;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * EmptyCallback is a Retrofit callback which ignores both responses and failures.
 */
public class EmptyCallback<T> implements Callback<T> {

    /**
     * Both methods are empty, so a call given this callback finishes without any handling of its
     * result or error.
     */
    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
}
