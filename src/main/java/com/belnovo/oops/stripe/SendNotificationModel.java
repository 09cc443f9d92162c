/*
 * Notification payload that Gson writes as a body and title pair, nested under the request's
 * notification key.
 */
package com.belnovo.oops.stripe;

import com.google.gson.annotations.SerializedName;

class SendNotificationModel {

    @SerializedName("body")
    public String body;

    @SerializedName("title")
    public String title;

    public SendNotificationModel(String body, String title) {
        this.body = body;
        this.title = title;
    }
}
