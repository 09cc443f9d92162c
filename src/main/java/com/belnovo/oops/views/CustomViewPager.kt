/*
 * Subclasses ViewPager so that each completed touch is sorted by horizontal direction and reported
 * to one optional listener, while the pager still receives every event. The x saved on the first
 * finger's DOWN is compared with the x of the final UP. Swipes are reported only after the setter
 * has been called.
 */
package com.belnovo.oops.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Pager that reports onSwipeRight when the finger lifts to the left of where it went down, and
 * onSwipeLeft when it lifts to the right of it.
 */
class CustomViewPager : ViewPager {

    internal var mListener: OnSwipeLeftRightListener? = null
    internal var mStartDragX: Float = 0f

    interface OnSwipeLeftRightListener {
        fun onSwipeLeft()
        fun onSwipeRight()
    }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    /**
     * Watched in dispatchTouchEvent, as a page may take the DOWN before onTouchEvent sees it. The
     * listener runs before super, so a swipe that turns the page reports the page it started on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        // ACTION_MASK clears the pointer-index bits, so only the first finger's DOWN and the last
        // finger's UP match here. Extra fingers' down and up events are ignored.
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> mStartDragX = x
            MotionEvent.ACTION_UP -> {
                // If the two positions are equal, as in a tap, nothing is reported. For example,
                // down at 300 and up at 120 calls onSwipeRight.
                if (x < mStartDragX) mListener?.onSwipeRight()
                else if (x > mStartDragX) mListener?.onSwipeLeft()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setOnSwipeLeftRightListener(listener: OnSwipeLeftRightListener) {
        mListener = listener
    }
}
