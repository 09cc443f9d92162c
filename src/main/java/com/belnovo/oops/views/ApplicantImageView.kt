package com.belnovo.oops.views

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import com.belnovo.oops.R
import com.bumptech.glide.Glide

/**
 * ImageView that falls back to img_thumbnail whenever no image source is given.
 */
class ApplicantImageView : ImageView {
    /**
     * Kept for Glide.with; every constructor sets it, so it is initialised before any setter runs.
     */
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    fun init(context: Context) {
        mContext = context
    }

    fun setImageData(uri: Uri?) {
        if (uri == null) {
            // The placeholder is set directly, after clearing any pending Glide load.
            Glide.clear(this)
            setImageResource(R.drawable.img_thumbnail)
        } else
            Glide.with(mContext)
                    .load(uri)
                    .into(this)
    }

    fun setImageData(path: String?) {
        // Both null and "" select the placeholder.
        // The pending load is cleared first, so a slower earlier image cannot replace the
        // placeholder.
        if (TextUtils.isEmpty(path)) {
            Glide.clear(this)
            setImageResource(R.drawable.img_thumbnail)
        } else
            Glide.with(mContext)
                    .load(path)
                    .into(this)
    }

    fun setDefaultImage() {
        setImageResource(R.drawable.img_thumbnail)
    }

}
