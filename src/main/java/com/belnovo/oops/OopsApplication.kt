package com.belnovo.oops

import android.app.Application
import com.belnovo.oops.utils.FirebaseManager
import com.belnovo.oops.utils.PrefUtils
import com.firebase.client.Firebase

/**
 * Starts the app-wide helpers before any screen opens.
 */
class OopsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Firebase.setAndroidContext(this)
        PrefUtils.init(this)
        FirebaseManager.init(this)
    }
}
