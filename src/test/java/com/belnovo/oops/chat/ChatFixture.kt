/*
 * Provides the shared setup for the chat tests. setUp resets everything and seeds a customer and
 * an accepted driver, both marked as email log-ins. signIn and home then open the screen that
 * Welcome picks for the signed-in user. follow, rows, click and text drive and read screens,
 * idling the main looper so posted work lands before the test looks.
 */
package com.belnovo.oops.chat

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.constants.UserType
import com.belnovo.oops.models.User
import com.belnovo.oops.utils.PrefUtils
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A customer and a driver with their users/<uid> records; [signIn] signs one in as the app's sign-in does. */
object ChatFixture {
    lateinit var customer: User
    lateinit var driver: User

    fun setUp() {
        TestSupport.reset()
        customer = user("Cat", "Customer", UserType.USER_CUSTOMER)
        driver = user("Dan", "Driver", UserType.USER_RIDER)
        // accepted is set before account writes the record, so the stored driver record has
        // accepted=true.
        driver.accepted = true
        TestSupport.account("cat@mail.example", customer)
        TestSupport.account("dan@mail.example", driver)
    }

    /** Signs in by email and opens the home that Welcome routes the user to. */
    fun signIn(me: User): Activity {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(me.userEmail, "secret1")
        // The log-in preference records an email log-in, matching the logType given to both users.
        PrefUtils.getInstance()!!.putInt(PrefUtils.PREF_USER_LOGGED_IN, PrefUtils.STATUS_LOGGED_IN_EMAIL)
        return home()
    }

    /** The home that Welcome routes the signed-in user to. */
    fun home(): Activity {
        TestSupport.idle()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        TestSupport.idle()
        val home = shadowOf(welcome.get()).nextStartedActivity
        // Welcome is torn down once its intent has been read, and the home is then built fresh
        // from that intent.
        welcome.pause().stop().destroy()
        return Robolectric.buildActivity(Class.forName(home.component!!.className) as Class<Activity>, home).setup().get()
    }

    /** The screen [from] started last, checked to be [type], opened with its intent. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        TestSupport.idle()
        val intent = shadowOf(from).nextStartedActivity
        // Fails the test unless the screen started last is of the expected type.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun rows(list: RecyclerView) = TestSupport.rows(list)

    fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun user(first: String, last: String, type: String) = User().apply {
        firstName = first; lastName = last; userType = type; logType = PrefUtils.STATUS_LOGGED_IN_EMAIL
    }
}
