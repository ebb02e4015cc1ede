/*
 * Declares the HTTP endpoint for one stream's JSON timeline, capped at 250 items, and a factory
 * that builds a Retrofit client for it, with Gson parsing the body into a StreamerResponse.
 */
package com.nordatec.retrofit;

import android.support.annotation.NonNull;

import com.nordatec.timeline.model.StreamerResponse;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IMeopleApi {

    /**
     * Read once when the interface is initialized; the system property, when set, replaces the
     * default host.
     */
    String BASE_URL = System.getProperty("meople.url", "https://meople.info/");

    @GET("stream/{id}/?type=json&limit=250")
    Call<StreamerResponse> loadTimeline(@Path("id") String id);


    class Factory {
        /**
         * Every call builds a fresh Retrofit instance and OkHttpClient; nothing is cached between
         * calls.
         */
        public static IMeopleApi create() {

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(buildClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            return retrofit.create(IMeopleApi.class);
        }

        @NonNull
        private static OkHttpClient buildClient() {
            return new OkHttpClient.Builder().build();
        }
    }
}
