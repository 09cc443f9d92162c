/*
 * Gson target for the account creation reply, keeping only the id and object type strings.
 */
package com.belnovo.oops.stripe;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StripeAccountResponse implements Serializable {

    @SerializedName("id")
    public String stripeAccountId = "";

    @SerializedName("object")
    public String stripeObject = "";
}
