/*
 * Holds app-wide session state in one instance: the user profile, Firebase auth and database
 * handles, payment model and load flags. `init` creates it and the companion's `instance` field
 * exposes it, so `init` must run before `instance` is read, since `instance` is null until then.
 * Callers read and write the public fields directly.
 */
package com.belnovo.oops.utils

import android.content.Context
import android.text.TextUtils
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User
import com.firebase.client.AuthData
import com.firebase.client.Firebase
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference

class FirebaseManager private constructor(var mContext: Context) {
    var ME = User()
    private var myUserId : String?= ""
    var stripeModel : StripeModel? = StripeModel()
    var mScale : Float = 0.toFloat()
    var firebaseRef : Firebase? = null
    var isLoadedStripe  :Boolean = false
    var currentUser : FirebaseUser? = null
    var firebaseAuth : FirebaseAuth? = null
    var dataBaseRef : DatabaseReference? = null
    var authToken : String? = ""
    var googleApiClient : GoogleApiClient? = null
    var authData : AuthData? = null
    var isLoaded : Boolean = false

    fun setMyUserId(myUserId: String?){
        this.myUserId = myUserId
    }

    /**
     * Prefers ME's userId and falls back to the uid of FirebaseAuth's current user. It returns an
     * empty string, not null, when neither is available.
     */
    fun getMyUserId() : String?{
        var userId = ME.userId
        if(TextUtils.isEmpty(userId)){
            val mAuth = FirebaseAuth.getInstance()
            val firebaseUser = mAuth.currentUser
            userId = firebaseUser?.uid ?: ""
        }
        if(TextUtils.isEmpty(userId)) userId = ""
        return userId
    }

    fun setCurrentuser(user: FirebaseUser) {
        this.currentUser = user
    }

    /**
     * Only ME and currentUser are reset. Auth, database, Stripe and flag fields keep their values.
     */
    fun clear() {
        ME = User()
        currentUser = null
    }

    companion object {

        var instance: FirebaseManager?= null

        /**
         * Each call replaces `instance`, discarding all state held by the previous one.
         */
        fun init(context: Context) {
            instance = FirebaseManager(context)
        }
    }
}
