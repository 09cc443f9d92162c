/*
 * Shows a small status badge that switches between a spinning indicator and a check or uncheck
 * image. Each constructor builds the same two children stacked in the frame, with the spinner
 * hidden and the unchecked image shown. start swaps to the spinner only when not already started;
 * success and fail both hide the spinner, show the checked or unchecked image and clear the
 * started flag, so a later start call runs again.
 */
package com.belnovo.oops.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.belnovo.oops.R
import com.wang.avi.AVLoadingIndicatorView

class LoadingIndicator : FrameLayout {
    private val indicatorView: AVLoadingIndicatorView
    private val imageView: ImageView
    private val mContext: Context
    /**
     * Set only by start and cleared by fail and success, so repeated start calls don't replay the
     * show animation.
     */
    private var started = false

    constructor(context: Context) : super(context) {
        mContext = context
        indicatorView = AVLoadingIndicatorView(context)
        indicatorView.setIndicator("BallClipRotateIndicator")
        indicatorView.setIndicatorColor(Color.WHITE)
        imageView = ImageView(context)
        imageView.setImageResource(R.drawable.ic_uncheck)
        this.addView(imageView)
        // Added after the image, so in this FrameLayout the spinner draws on top of it.
        this.addView(indicatorView)
        indicatorView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        started = false
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        // The same attributes go to both children as well as to the frame itself.
        indicatorView = AVLoadingIndicatorView(context, attrs)
        indicatorView.setIndicator("BallClipRotateIndicator")
        indicatorView.setIndicatorColor(Color.WHITE)
        imageView = ImageView(context, attrs)
        imageView.setImageResource(R.drawable.ic_uncheck)
        this.addView(imageView)
        this.addView(indicatorView)
        indicatorView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        started = false
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContext = context
        indicatorView = AVLoadingIndicatorView(context, attrs, defStyleAttr)
        indicatorView.setIndicator("BallClipRotateIndicator")
        indicatorView.setIndicatorColor(Color.WHITE)
        imageView = ImageView(context, attrs, defStyleAttr)
        imageView.setImageResource(R.drawable.ic_uncheck)
        this.addView(imageView)
        this.addView(indicatorView)
        indicatorView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        started = false
    }

    fun start() {
        if (!started) {
            imageView.setImageResource(R.drawable.ic_uncheck)
            imageView.visibility = View.GONE
            indicatorView.visibility = View.VISIBLE
            indicatorView.smoothToShow()
            started = true
        }
    }

    fun fail() {
        indicatorView.smoothToHide()
        indicatorView.visibility = View.GONE
        imageView.setImageResource(R.drawable.ic_uncheck)
        imageView.visibility = View.VISIBLE
        started = false
    }

    /**
     * Unlike fail, this leaves the checked image showing; started is cleared either way.
     */
    fun success() {
        indicatorView.smoothToHide()
        indicatorView.visibility = View.GONE
        imageView.setImageResource(R.drawable.ic_check)
        imageView.visibility = View.VISIBLE
        started = false
    }
}
