package com.belnovo.oops.module;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls the app's own payment backend (charges and ephemeral keys) through one lazily created
 * Retrofit instance. The base URL comes from the system property "backend.api.url".
 */
public class RetrofitFactory {

    private static Retrofit mChargeInstance = null;

    public static Retrofit getChargeInstance() {
        if (mChargeInstance == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);

            Gson gson = new GsonBuilder().setLenient()
                    .create();

            mChargeInstance = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(System.getProperty("backend.api.url", "https://backend.example/"))
                    .client(httpClient.build())
                    .build();
        }

        return mChargeInstance;
    }
}
