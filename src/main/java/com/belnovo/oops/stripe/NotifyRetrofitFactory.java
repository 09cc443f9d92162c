/*
 * Builds a Firebase Cloud Messaging send request and posts it through one shared Retrofit client,
 * which is created lazily on first use with Gson conversion and request logging.
 */
package com.belnovo.oops.stripe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NotifyRetrofitFactory {

    /**
     * Built once by getInstance and reused by every later call.
     */
    private static Retrofit mInstance = null;

    public static Retrofit getInstance() {
        if (mInstance == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC level logs each request line and response status only; the headers and bodies,
            // which carry the device tokens and messages, stay out of the device log.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);

            // Lenient Gson accepts replies that are not strictly well-formed JSON.
            Gson gson = new GsonBuilder().setLenient()
                    .create();

            mInstance = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(System.getProperty("fcm.api.url", "https://fcm.googleapis.com/"))
                    .client(httpClient.build())
                    .build();
        }

        return mInstance;
    }

    public static void sendNotification(String token, String title, String message, Callback<ResponseBody> callback){
        SendNotificationModel sendNotificationModel = new SendNotificationModel(message, title);

        RequestNotificaton requestNotificaton = new RequestNotificaton();
        requestNotificaton.token = token;
        requestNotificaton.sendNotificationModel = sendNotificationModel;

        Retrofit retrofit = getInstance();

        NotificationService notificationService = retrofit.create(NotificationService.class);
        // enqueue runs the call on a background thread and reports the response or failure to
        // callback; this method returns before either arrives.
        notificationService.sendNotification(requestNotificaton).enqueue(callback);
    }
}
