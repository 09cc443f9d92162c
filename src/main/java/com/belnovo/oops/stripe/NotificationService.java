/*
 * Retrofit interface with one call: it posts a RequestNotificaton as a JSON body and returns the
 * raw response body through a Call.
 */
package com.belnovo.oops.stripe;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * FCM's legacy send endpoint, relative to NotifyRetrofitFactory's base URL.
 */
public interface NotificationService {

    @POST("fcm/send")
    Call<ResponseBody> sendNotification(@Body RequestNotificaton body);
}
