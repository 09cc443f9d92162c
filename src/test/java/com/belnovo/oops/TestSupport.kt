/*
 * Holds the helpers that every test shares. reset returns the backends and static UI state to
 * empty before a test. account seeds a signed-out email user together with its database record.
 * The idle helpers drain the Robolectric main looper so that posted callbacks and listener results
 * arrive before assertions. rows and db read list views and database values through that same
 * looper, so each call includes its own idle.
 */
package com.belnovo.oops

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.belnovo.oops.constants.DBInfo
import com.belnovo.oops.models.User
import com.belnovo.oops.views.AlertFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Shadows.shadowOf
import standin.StandIns

/**
 * What the tests share: fresh stand-ins, accounts with their users/<uid> record, and waiting for
 * the main looper.
 */
object TestSupport {

    /** Empty Firebase data, nobody signed in, the HTTP stand-ins up. */
    fun reset() {
        // Retrofit posts its callbacks to Android's main thread only when it sees a Dalvik VM,
        // as on a device; Robolectric is this app's Android, so it is told so while Retrofit
        // picks its platform.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform", true, TestSupport::class.java.classLoader)
        // The VM name is restored as soon as Retrofit's platform class has been initialised, so
        // only that one-time choice sees the changed value.
        System.setProperty("java.vm.name", vm)
        StandIns.start()
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.reset()
        FirebaseDatabase.reset()
        // the simple alert's gate is static: an alert left open by an earlier test would mute the next
        AlertFactory.isShowed = false
    }

    /** Makes an email account with its users/<uid> record and signs it out; returns the uid. */
    fun account(email: String, user: User, password: String = "secret1"): String {
        val auth = FirebaseAuth.getInstance()
        // The task's result is read at once, without waiting. Its uid becomes the record's key and
        // the user's userId.
        val uid = auth.createUserWithEmailAndPassword(email, password).result!!.user.uid
        user.userId = uid
        user.userEmail = email
        FirebaseDatabase.getInstance().reference.child(DBInfo.TBL_USER + "/" + uid).setValue(user)
        auth.signOut()
        idle()
        return uid
    }

    /** Runs the main looper until [done] holds, waiting for background work up to 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (done()) return
            // Throws IllegalStateException with "timed out" once ten seconds pass without done
            // holding. Each pass idles first, so a condition already met by posted work returns
            // without sleeping.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows of a list, laid out at full-screen size (the default screen leaves lists no room). */
    fun rows(list: RecyclerView): List<View> {
        idle()
        // Measuring exactly 1080 by 1920 and then laying out makes the RecyclerView bind as many
        // rows as fit, which childCount then counts.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        idle()
        return rows
    }

    /** The value at a path of the Firebase Database stand-in. */
    fun db(path: String): Any? {
        var value: Any? = null
        // The single-value listener fires only when the looper is idled below. A null result
        // therefore means either no data at the path or no callback yet.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot?) { value = snapshot?.value }
            override fun onCancelled(error: com.google.firebase.database.DatabaseError?) {}
        })
        idle()
        return value
    }
}
