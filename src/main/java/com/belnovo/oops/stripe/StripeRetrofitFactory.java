/*
 * Builds Retrofit clients. create gives one for any base URL, and getInstance and getFileInstance
 * each cache one for the API and files hosts on first use. RetrofitFactory also calls create for
 * the backend, so every client here shares the same logging, Gson and RxJava setup.
 */
package com.belnovo.oops.stripe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily created Retrofit instances for Stripe's API and for its file uploads. The base URLs come
 * from the system properties "stripe.api.url" and "stripe.files.url".
 */
public class StripeRetrofitFactory {

    private static Retrofit mInstance = null;

    private static Retrofit mFileInstance = null;

    public static Retrofit getInstance() {
        if (mInstance == null) {
            // The property is read only on the first call; after that, the cached instance keeps
            // its URL.
            mInstance = create(System.getProperty("stripe.api.url", "https://api.stripe.com/v1/"));
        }

        return mInstance;
    }

    public static Retrofit getFileInstance() {
        if (mFileInstance == null) {
            mFileInstance = create(System.getProperty("stripe.files.url", "https://files.stripe.com/v1/"));
        }

        return mFileInstance;
    }

    /** A Retrofit for the base URL, with the Gson converter and the RxJava adapter StripeService needs. */
    public static Retrofit create(String baseUrl) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // The BODY level logs the full headers and bodies of every request and response.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        // Lenient parsing accepts slightly malformed JSON that strict Gson would reject.
        Gson gson = new GsonBuilder().setLenient()
                .create();

        // Retrofit requires the base URL to end in "/" and throws otherwise. The RxJava adapter
        // lets service methods return Observables.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .build();
    }
}
