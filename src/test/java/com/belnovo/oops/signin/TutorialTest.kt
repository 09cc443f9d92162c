/*
 * Opens the tutorial from Welcome for each role and checks the page text it shows, how the slide
 * action and a swipe move its pager, and which sign-in screen it finally starts. pageText reads
 * the current page through the activity's fragment map, and swipe feeds the pager a hand-built
 * down, move and up sequence.
 */
package com.belnovo.oops.signin

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.TestSupport
import com.belnovo.oops.activities.TutorialActivity
import com.belnovo.oops.activities.signin.CSigninActivity
import com.belnovo.oops.activities.signin.RSigninActivity
import com.belnovo.oops.activities.signin.WelcomeActivity
import com.belnovo.oops.views.CustomViewPager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 2: each choice on Welcome opens the tutorial for that role, which leads to its sign-in. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun customerTutorialPagesThenSwipeLeadToCustomerSignin() {
        val welcome = Screens.open(WelcomeActivity::class.java)
        Screens.click(welcome, R.id.welcomeCustomer)
        val tutorial = Screens.follow(welcome, TutorialActivity::class.java)
        val pager = tutorial.findViewById<CustomViewPager>(R.id.pager)
        assertEquals(tutorial.getString(R.string.tutorial_first), pageText(tutorial))

        // Each click on the slide action moves the pager one page: from 0 to 1, then from 1 to 2,
        // the third page.
        Screens.click(tutorial, R.id.layoutSlideAction)
        assertEquals(1, pager.currentItem)
        Screens.click(tutorial, R.id.layoutSlideAction)
        assertEquals(tutorial.getString(R.string.tutorial_third), pageText(tutorial))
        assertEquals(View.VISIBLE, tutorial.findViewById<View>(R.id.layoutSlideFinal).visibility)

        // A swipe to the left on the last page ends the tutorial
        swipe(pager, 300f, 50f)
        // started only checks the intent; the sign-in screen itself is never opened.
        Screens.started(tutorial, CSigninActivity::class.java)
    }

    @Test
    fun riderTutorialSkipLeadsToDriverSignin() {
        val welcome = Screens.open(WelcomeActivity::class.java)
        Screens.click(welcome, R.id.welcomeRider)
        val tutorial = Screens.follow(welcome, TutorialActivity::class.java)
        assertEquals(tutorial.getString(R.string.tutorial_first_rider), pageText(tutorial))

        Screens.click(tutorial, R.id.tvSkip)
        Screens.started(tutorial, RSigninActivity::class.java)
    }

    private fun pageText(tutorial: TutorialActivity): String {
        // The map is keyed by the page index as a string, e.g. "2" for the third page; the !!
        // fails when the map or that page is missing.
        val page = tutorial.mFragmentMap!![tutorial.findViewById<CustomViewPager>(R.id.pager).currentItem.toString()]!!
        return page.view.findViewById<TextView>(R.id.content).text.toString()
    }

    private fun swipe(view: View, fromX: Float, toX: Float) {
        // One time base serves all three events, spaced 100 ms apart, so the pager reads them as
        // one 200 ms gesture.
        val time = SystemClock.uptimeMillis()
        // With fromX 300 and toX 50: down at x 300, move to the midpoint (300 + 50) / 2 = 175, up
        // at 50, a leftward drag of 250 pixels at a fixed y of 100.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, toX, 100f, 0))
        // Idles so the page change or the start the gesture causes has run before the caller
        // checks.
        TestSupport.idle()
    }
}
