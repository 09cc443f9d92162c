/*
 * Moves activities through Robolectric ActivityControllers the way a user moves between screens. A
 * screen is opened with its controller remembered, the next screen is opened from the intent the
 * previous one started, and the previous screen is stopped or destroyed; back reverses that by
 * delivering a finished screen's result to the one below it. Clicks, pending results and dialog
 * taps each idle TestSupport, so queued work has run before the test checks anything. The
 * controllers map is shared state: every activity that follow, leave or back moves must have come
 * from open or follow.
 */
package com.belnovo.oops.signin

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.TutorialActivity
import com.belnovo.oops.activities.signin.CSigninActivity
import com.belnovo.oops.activities.signin.RSigninActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Steps through the app's screens as a user does. */
object Screens {

    /**
     * Keyed by the activity instance, so the lifecycle helpers can find its controller; their !!
     * fails for an activity that was never opened here.
     */
    private val controllers = HashMap<Activity, ActivityController<*>>()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        // Activities left from an earlier test belong to an older application object, and dropping
        // them keeps stale entries out of the map.
        controllers.keys.removeAll { it.application !== RuntimeEnvironment.getApplication() }
        // setup runs create, start, postCreate, resume and visible, so the activity is returned
        // already on screen.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** The screen [from] started last, checked to be [type], opened with its intent; [from] goes to the back, or away if it finished. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = open(type, started(from, type))
        // from must have been opened here. A finished screen is destroyed; otherwise its stopped
        // controller goes back into the map, so back can later restart it.
        val back = controllers.remove(from)!!.pause().stop()
        if (from.isFinishing) back.destroy() else controllers[from] = back
        return next
    }

    /** The user switches to another app: [activity] pauses and stops, and stays. */
    fun leave(activity: Activity) {
        controllers[activity]!!.pause().stop()
    }

    fun started(from: Activity, type: Class<*>): Intent {
        // Idles first, so a start posted to the looper has happened before the started intents are
        // read.
        TestSupport.idle()
        // Consumes the intent, so a second call for the same start sees the one after it, or null.
        val intent = shadowOf(from).nextStartedActivity
        // With no start at all the class name is null, so this assertion fails before the null
        // intent is returned.
        assertEquals(type.name, intent?.component?.className)
        return intent
    }

    /** Welcome, the customer's or driver's choice, the tutorial skipped: the sign-in screen. */
    fun signin(customer: Boolean): Activity {
        val welcome = open(WelcomeActivity::class.java)
        click(welcome, if (customer) R.id.welcomeCustomer else R.id.welcomeRider)
        val tutorial = follow(welcome, TutorialActivity::class.java)
        click(tutorial, R.id.tvSkip)
        return follow(tutorial, if (customer) CSigninActivity::class.java else RSigninActivity::class.java)
    }

    /**
     * Sets the text without idling, unlike click; the text matters only once the following click
     * reads it.
     */
    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idles so work posted by the click, such as a start or a dialog, has run before the
        // caller checks.
        TestSupport.idle()
    }

    /** Answers the screen [activity] started for a result last (a picker, a sign-in service). */
    fun answer(activity: Activity, data: Intent?, result: Int = Activity.RESULT_OK) {
        // Takes the last start for a result; with none, the null entry throws here.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // A start for a result is also recorded as a plain start. When the next plain start is
        // that same intent, it is consumed too, so a later started() call finds the real next
        // screen and not this request.
        if (shadowOf(activity).peekNextStartedActivity()?.filterEquals(request) == true) shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(request, result, data)
        TestSupport.idle()
    }

    /** [from] has finished: it goes away and [to], below it, gets its result and comes back. */
    fun back(from: Activity, to: Activity) {
        // The caller must have made from finish, typically after setting its result.
        assertTrue(from.isFinishing)
        controllers.remove(from)!!.pause().stop().destroy()
        // to must have started from for a result with from's own intent, since that intent is how
        // the result finds its request.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        // The result is delivered first, then restart and resume, so onResume sees what
        // onActivityResult stored.
        controllers[to]!!.restart().resume()
        TestSupport.idle()
    }

    /**
     * The last dialog Robolectric saw, even if it has since been dismissed; when none was ever
     * shown the callers fail on null.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The message of the dialog on screen: a plain alert's or the app's AlertFactory one. */
    fun dialogText(): String {
        // Prefers the app's alert layout message and falls back to the framework message id that a
        // plain alert uses.
        val view = dialog().findViewById<TextView>(R.id.dialog_alert_message) ?: dialog().findViewById(android.R.id.message)
        return view.text.toString()
    }

    /** Taps a plain alert's button, or the app's AlertFactory dialog's Done. */
    fun tap() {
        val done = dialog().findViewById<View>(R.id.dialog_alert_done)
        // Without the app's done button the dialog is cast to AlertDialog, so any other kind of
        // dialog fails here.
        if (done != null) done.performClick() else (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }
}
