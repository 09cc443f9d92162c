/*
 * Image view that loads a Uri or path through Glide and falls back to ic_uploadphoto when it is
 * null or empty. Every constructor stores the context for Glide, so setImageData works on any
 * instance. The fallback is also loaded through Glide, so it replaces any earlier request into
 * this view.
 */
package com.belnovo.oops.views

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import com.belnovo.oops.R
import com.bumptech.glide.Glide

class CustomImageView : ImageView {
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
        if (uri == null)
            Glide.with(mContext)
                    .load(R.drawable.ic_uploadphoto)
                    .into(this)
        else Glide.with(mContext)
                .load(uri)
                .into(this)
    }

    fun setImageData(path: String?) {
        // Both null and "" choose the fallback image.
        if (TextUtils.isEmpty(path))
            Glide.with(mContext)
                    .load(R.drawable.ic_uploadphoto)
                    .into(this)
        else Glide.with(mContext)
                .load(path)
                .into(this)
    }

    fun setDefaultImage() {
        Glide.with(mContext)
                .load(R.drawable.ic_uploadphoto)
                .into(this)
    }

}
