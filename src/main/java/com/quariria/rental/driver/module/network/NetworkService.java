/*
 * Lazily builds one shared OkHttp client and one Retrofit instance, then creates the rental and
 * Slack API proxies from that Retrofit on first request. All of this is held in static fields, so
 * every caller shares the same client, base URL and timeouts. The base URL comes from the
 * rental.api.baseUrl system property if it is set, or the built-in default if not, and stays fixed
 * once Retrofit is built.
 */
package com.quariria.rental.driver.module.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Network Service
 */
public class NetworkService {
  private static NetworkService instance;
  private static OkHttpClient okHttpClient;
  private static Retrofit rentalRetrofit;
  private static RentalAPI rentalAPI;
  private static SlackAPI slackAPI;

  public static NetworkService getInstance() {
    if (instance == null) {
      instance = new NetworkService();
    }

    return instance;
  }

  private static Retrofit getRentalRetrofit() {
    if (rentalRetrofit == null) {
      // The same 7000 ms is used for the read, write and connect timeouts.
      final long READ_TIME_OUT = 7000L;
      rentalRetrofit = new Retrofit.Builder()
          .client(getHttpClient(READ_TIME_OUT))
          .baseUrl(System.getProperty("rental.api.baseUrl", "https://rental-api.example:8080/rental-api/"))
          .addConverterFactory(GsonConverterFactory.create())
          // Callbacks on the main thread, as Retrofit does by itself on a phone; elsewhere (a JVM
          // host) it would call back on OkHttp's threads, where dialogs cannot be shown.
          .callbackExecutor(new Handler(Looper.getMainLooper())::post)
          .build();
    }

    return rentalRetrofit;
  }

  public RentalAPI getRentalAPI() {
    if (rentalAPI == null) {
      rentalAPI = getRentalRetrofit().create(RentalAPI.class);
    }
    return rentalAPI;
  }

  public SlackAPI getSlackAPI() {
    if (slackAPI == null) {
      // Both API interfaces come from the same Retrofit, so Slack reports go to the same base URL
      // and client as rental calls.
      slackAPI = getRentalRetrofit().create(SlackAPI.class);
    }
    return slackAPI;
  }

  /**
   * return Http Client
   *
   * @return Http Client
   */
  private static OkHttpClient getHttpClient(long timeoutMillis) {
    // Once the client is built it is returned unchanged, so a different timeoutMillis on a later
    // call has no effect.
    if (okHttpClient != null) {
      return okHttpClient;
    }

    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // BODY logs the headers and the full request and response bodies of every call.
    logging.setLevel(HttpLoggingInterceptor.Level.BODY);

    return okHttpClient = new OkHttpClient.Builder()
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .addInterceptor(logging)
        .build();
  }
}
