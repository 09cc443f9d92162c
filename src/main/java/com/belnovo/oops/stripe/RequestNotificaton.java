/*
 * Gson request body holding the target token under "to" and the notification payload.
 */
package com.belnovo.oops.stripe;

import com.google.gson.annotations.SerializedName;

class RequestNotificaton {

    @SerializedName("to")
    public String token;

    @SerializedName("notification")
    public SendNotificationModel sendNotificationModel;

}
