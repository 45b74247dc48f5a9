/*
 * Holds one shared OkHttpClient with a 10-second connect timeout and a 20-second read timeout.
 * Retrofit instances built on it decode JSON with Gson.
 */
package com.pelbenor.bike.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 共用的OkHttpClient，以及用Gson解析成BaseBean的Retrofit
 */
public class RetrofitHttp {

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * A new Retrofit is built on each call, but all of them share the client and its connection
     * pool.
     */
    public static Retrofit getInstance() {
        return new Retrofit.Builder()
                .baseUrl("http://app.bikeshare.example:8088/DjBike/app/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
