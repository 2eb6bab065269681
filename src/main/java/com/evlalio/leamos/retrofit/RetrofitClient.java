package com.evlalio.leamos.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.evlalio.leamos.home.core.models.CollectionNewHome;
import com.evlalio.leamos.home.core.models.NewHomeResponse;
import com.evlalio.leamos.utils.Network.UrlsFactory;
import com.evlalio.leamos.utils.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the app's APIs. They all have the base URL server_url; the
 * services' paths start with "/", so each API is a path under it (/metadata/..., /v1/...,
 * /searchElastic, /v4/accounts/...). The clients differ in their JSON converters and headers.
 */
public class RetrofitClient {

    /**
     * Home content (/metadata/leamos/*.json), read through HomeDeserializer.
     */
    public Retrofit getRetrofitInstance() {
        return getRetrofitInstance(true);
    }

    /**
     * @param homeContent true for the home content, false for the search API (/searchElastic)
     */
    public Retrofit getRetrofitInstance(boolean homeContent) {
        GsonBuilder gson = new GsonBuilder();
        if (homeContent) {
            gson.registerTypeAdapter(NewHomeResponse.class, new HomeDeserializer());
        }
        return build(gson.create(), new OkHttpClient());
    }

    /**
     * The user's books (/v1/links), sent with the session's token like ApiLoader does.
     */
    public Retrofit getRetrofitInstanceDownload() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    String token = SessionManager.Companion.getShared().getAccessToken();
                    return chain.proceed(chain.request().newBuilder()
                            .header("x-access-token", token)
                            .header("Authorization", token)
                            .build());
                })
                .build();
        return build(new Gson(), client);
    }

    /**
     * The customer API (/v1/login, /v1/register, /v1/jwplayer/video, /v1/kids...); token goes in
     * the Authorization header ("Auto" before the user has one).
     */
    public Retrofit getRetrofitInstanceCustomer(String token) {
        return build(new Gson(), withHeader("Authorization", token));
    }

    /**
     * The audiobook API (/v4/accounts/...), authorised by the session key of the audiobook's
     * licence.
     */
    public Retrofit getRetrofitInstanceAudioBook(String sessionKey) {
        return build(new Gson(), withHeader("Session-Key", sessionKey));
    }

    /**
     * Recommendations (/v1/book/{isbn}), read as raw JSON.
     */
    public Retrofit getRetrofitInstanceRelated() {
        return build(new Gson(), new OkHttpClient());
    }

    /**
     * Collections (/metadata/leamos/collection-{id}.json), read through CollectionListDeserializer.
     */
    public Retrofit getRetrofitCollections() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CollectionNewHome.class, new CollectionListDeserializer())
                .create();
        return build(gson, new OkHttpClient());
    }

    private static OkHttpClient withHeader(String name, String value) {
        Interceptor header = chain -> chain.proceed(chain.request().newBuilder().header(name, value).build());
        return new OkHttpClient.Builder().addInterceptor(header).build();
    }

    /**
     * Callbacks run on the main thread, as Retrofit runs them on a device (its Android platform
     * is only detected on Dalvik).
     */
    private static Retrofit build(Gson gson, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(UrlsFactory.getServerUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
