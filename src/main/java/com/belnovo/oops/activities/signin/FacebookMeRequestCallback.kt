/*
 * Handles the Graph "me" response requested after a Facebook sign-in collision: it hides the
 * progress HUD, passes any returned e-mail to the activity's provider lookup, then logs out of
 * Facebook.
 */
package com.belnovo.oops.activities.signin

import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import org.json.JSONException
import org.json.JSONObject

class FacebookMeRequestCallback(private val listener: FacebookSignInListener) : GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(result: JSONObject, response: GraphResponse) {
        listener.activity.hideProgressHUD()
        if (result.has("email")) {
            try {
                val email = result.getString("email")
                listener.activity.handleFetchProvider(email)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        // Runs whether or not an e-mail was found or parsed, so this lookup always ends the
        // Facebook login session.
        LoginManager.getInstance().logOut()
    }
}
