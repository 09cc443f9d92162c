/*
 * Starts the app from its launch activity under Robolectric and follows the chain of activities
 * that each screen starts, until a screen starts none. It checks that the chain ends on the
 * welcome screen and that this screen offers both customer and rider choices. Each screen is
 * printed with its visible texts so that a failing run can be read.
 */
package com.belnovo.oops

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.activities.SplashActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start (README): launches the launcher activity and follows each screen it opens,
 * printing the screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensWelcomeWithBothChoices() {
        TestSupport.reset()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val screens = mutableListOf<Activity>()
        while (true) {
            println("Screen: ${activity.javaClass.simpleName} ${visibleTexts(activity.window.decorView)}")
            screens.add(activity)
            // Moves the main looper's clock forward one second, which runs posts delayed up to
            // that long. A screen that starts its successor after a longer delay would end the
            // walk early.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        assertEquals(WelcomeActivity::class.java, screens.last().javaClass)
        val texts = visibleTexts(screens.last().window.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("Customer") } && texts.any { it.contains("Rider") })
    }

    /**
     * Collects non-blank TextView texts depth-first and skips any subtree that is not shown, so
     * hidden text never counts as a choice.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
