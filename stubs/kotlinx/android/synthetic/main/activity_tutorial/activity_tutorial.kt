// Stand-in for the accessors that the removed Kotlin Android Extensions plugin generated for
// layout activity_tutorial: each view of TutorialActivity, looked up by its id.
package kotlinx.android.synthetic.main.activity_tutorial

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.oops.R
import com.belnovo.oops.views.CustomViewPager

/**
 * Looked up on every read and throws when absent; the plugin cached views and gave null.
 */
val Activity.pager: CustomViewPager get() = findViewById<CustomViewPager>(R.id.pager)!!
val Activity.layoutSlideDots: ViewGroup get() = findViewById<ViewGroup>(R.id.layoutSlideDots)!!
val Activity.layoutSlideAction: View get() = findViewById<View>(R.id.layoutSlideAction)!!
val Activity.layoutSlideFinal: View get() = findViewById<View>(R.id.layoutSlideFinal)!!
val Activity.layoutSlideFinalCheck: View get() = findViewById<View>(R.id.layoutSlideFinalCheck)!!
val Activity.tvSkip: TextView get() = findViewById<TextView>(R.id.tvSkip)!!
