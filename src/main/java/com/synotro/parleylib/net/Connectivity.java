package com.synotro.parleylib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.datatheorem.android.trustkit.TrustKit;
import com.synotro.parleylib.Parley;
import com.synotro.parleylib.util.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the HTTP client and Retrofit instance from Parley's current settings, so a setting changed
 * after a call takes effect on the next call.
 */
public class Connectivity {

    /**
     * Retrofit callbacks run on the main thread, where the chat screen updates its views.
     */
    private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            mHandler.post(runnable);
        }
    };

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static OkHttpClient getOkHttpClient() {
        final Parley parley = Parley.getInstance();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder()
                        .header(Constants.Net.IDENTIFICATION_HEADER, parley.getAppSecret() + ":" + parley.getUniqueDeviceIdentifier());

                if (parley.getUserAuthorization() != null) {
                    requestBuilder.header(Constants.Net.AUTHORIZATION_HEADER, parley.getUserAuthorization());
                }

                for (Map.Entry<String, String> header : parley.getHttpHeaders().entrySet()) {
                    requestBuilder.header(header.getKey(), header.getValue());
                }

                Response response = chain.proceed(requestBuilder.build());

                if (response.code() == 401 && parley.getListener() != null) {
                    parley.getListener().onUserUnauthorized();
                }

                return response;
            }
        });

        if (parley.isDebugEnabled()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }

        if (parley.getCookieJar() != null) {
            builder.cookieJar(parley.getCookieJar());
        }

        if (parley.getSslPinningEnabled()) {
            String host = HttpUrl.get(parley.getBaseUrl()).host();
            builder.sslSocketFactory(TrustKit.getInstance().getSSLSocketFactory(host), TrustKit.getInstance().getTrustManager(host));
        }

        return builder.build();
    }

    public static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(Parley.getInstance().getBaseUrl() + Parley.getInstance().getBasePath())
                .client(getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD_EXECUTOR)
                .build();
    }
}
