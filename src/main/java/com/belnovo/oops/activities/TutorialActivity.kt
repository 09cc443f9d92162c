/*
 * Runs a three-page onboarding pager whose fragments are all built in onCreate, stored in a map
 * keyed by page index as a string, and handed out by the adapter. A page-change listener records
 * the selected index, highlights the matching dot and swaps the action bar for the final layout on
 * the last page. Done, Skip and a right swipe on the last page all lead to gotoMain. gotoMain
 * clears the tutorial preference and then either returns to the caller or opens a customer or
 * non-customer sign-in screen, depending on the CUSTOMER extra.
 */
package com.belnovo.oops.activities

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.os.Bundle
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton

import com.belnovo.oops.R
import com.belnovo.oops.activities.signin.CSigninActivity
import com.belnovo.oops.activities.signin.RSigninActivity
import com.belnovo.oops.constants.IntentExtra
import com.belnovo.oops.fragments.tutorial.TutorialFirstFragment
import com.belnovo.oops.fragments.tutorial.TutorialSecondFragment
import com.belnovo.oops.fragments.tutorial.TutorialThirdFragment
import com.belnovo.oops.utils.PrefUtils
import com.belnovo.oops.views.CustomViewPager
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : AppCompatActivity(), CustomViewPager.OnSwipeLeftRightListener {

    companion object {
        private val NUM_PAGES = 3
    }

    var mPagerAdapter: PagerAdapter? = null
    // Keys are "0" to "2", matching the adapter positions that getItem turns into strings.
    var mFragmentMap: MutableMap<String, Fragment>? = null
    // Updated only by onPageSelected; onSwipeRight reads it to tell whether the last page is
    // showing.
    var selectedIndex: Int = 0

    // When true, finishing the tutorial just closes it instead of starting sign-in.
    var isFromMain = false
    var isCustomer = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tutorial)

        if (intent != null) {
            isFromMain = intent.getBooleanExtra(IntentExtra.FROM_MAIN, false)
            isCustomer = intent.getBooleanExtra(IntentExtra.CUSTOMER, true)
        }

        mFragmentMap = HashMap<String, Fragment>()
        mFragmentMap?.put("0", TutorialFirstFragment.newInstance(applicationContext, isCustomer))
        mFragmentMap?.put("1", TutorialSecondFragment.newInstance(applicationContext, isCustomer))
        mFragmentMap?.put("2", TutorialThirdFragment.newInstance(applicationContext, isCustomer))

        mPagerAdapter = ScreenSlidePagerAdapter(fragmentManager)
        pager.adapter = mPagerAdapter
        pager.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectedIndex = position

                // Update dot indicators
                val nChildCount = layoutSlideDots.childCount
                // Resets every dot to the plain image first, so that only the selected dot ends up
                // highlighted.
                for (i in 0..nChildCount - 1) {
                    val childAt = layoutSlideDots.getChildAt(i)
                    (childAt as ImageButton).setImageResource(R.drawable.ic_slide)
                }
                val childAt = layoutSlideDots.getChildAt(position)
                (childAt as ImageButton).setImageResource(R.drawable.ic_lock_sel)

                // The last page swaps the action bar for the final layout
                if (position == NUM_PAGES - 1) {
                    layoutSlideAction.visibility = View.GONE
                    layoutSlideFinal.visibility = View.VISIBLE
                    layoutSlideFinalCheck.visibility = View.INVISIBLE
                    tvSkip.visibility = View.GONE
                } else {
                    layoutSlideAction.visibility = View.VISIBLE
                    layoutSlideFinal.visibility = View.GONE
                    layoutSlideFinalCheck.visibility = View.INVISIBLE
                    tvSkip.visibility = View.VISIBLE
                }
            }
        })
        pager.setOnSwipeLeftRightListener(this)
    }

    fun onDotSlide(v: View) {
        // Dot tags are one-based strings, so a dot tagged "2" selects page index 1.
        val tag = Integer.parseInt(v.tag as String)
        if (pager != null) {
            pager.currentItem = tag - 1
        }
    }

    fun onBtnNext(v: View) {

        if (pager != null) {
            // Moves forward by one page; the page-change listener then updates the dots and
            // layouts.
            pager.currentItem = pager.currentItem + 1
        }
    }

    fun onBtnDone(v: View) {
        gotoMain()
    }

    fun onBtnSkip(v: View) {
        gotoMain()
    }

    override fun onSwipeLeft() {

    }

    override fun onSwipeRight() {
        // This means this is last page
        if (selectedIndex == NUM_PAGES - 1) {
            gotoMain()
        }
    }

    private inner class ScreenSlidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return NUM_PAGES
        }

        override fun getItem(position: Int): Fragment? {
            // Returns the same prebuilt fragment for a position each time it is asked, rather than
            // creating a new one.
            return mFragmentMap?.get(position.toString())
        }
    }

    private fun gotoMain() {
        // Stored before branching, so the flag reads false whichever way the tutorial is left.
        PrefUtils.getInstance()?.putBoolean(PrefUtils.PREF_TUTORIAL_ON, false)

        if (isFromMain) {
            finish()
        } else {
            var intent: Intent

            // The CUSTOMER extra defaults to true, so a launch without it goes to CSigninActivity.
            if (isCustomer) {
                intent = Intent(this, CSigninActivity::class.java)
            } else {
                intent = Intent(this, RSigninActivity::class.java)
            }
            startActivity(intent)
            finish()
        }
    }
}
