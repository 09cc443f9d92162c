/*
 * A swipe-menu row that also reports a horizontal drag to a listener. It records the x of each
 * press and compares it with the x on release. Every event is then passed on to
 * EasySwipeMenuLayout, so its menu handling keeps working.
 */
package com.belnovo.oops.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout

class ChatRoomItem : EasySwipeMenuLayout {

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

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.action
        val x = ev.x
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> mStartDragX = x
            MotionEvent.ACTION_UP -> {
                // A release left of the press point, for example down at 300 and up at 120, calls
                // onSwipeRight; any other release resets the start to 0.
                if (x < mStartDragX) {
                    if (mListener != null)
                        mListener!!.onSwipeRight()
                } else mStartDragX = 0f
            }
        }
        return super.onTouchEvent(ev)
    }


    fun setOnSwipeLeftRightListener(listener: OnSwipeLeftRightListener) {
        mListener = listener
    }
}
