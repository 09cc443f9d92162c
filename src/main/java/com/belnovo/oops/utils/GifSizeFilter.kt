/*
 * Matisse filter run on each picked item. It returns null to accept the item or an error text to
 * refuse it, decoding only the GIF's bounds and reading its byte length to decide.
 */
package com.belnovo.oops.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import com.zhihu.matisse.filter.Filter

/**
 * Refuses a GIF smaller than minWidth x minHeight pixels or larger than maxSize bytes. Other image
 * types always pass.
 */
class GifSizeFilter(private val minWidth: Int, private val minHeight: Int, private val maxSize: Int) : Filter() {

    override fun filter(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        val type = resolver.getType(uri)
                ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
        if (type != "image/gif") return null

        val options = BitmapFactory.Options()
        // Only the bounds are decoded, so no pixel memory is allocated.
        options.inJustDecodeBounds = true
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // If no descriptor can be opened, size is 0, and size alone then never refuses the GIF.
        val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        if (options.outWidth < minWidth || options.outHeight < minHeight || size > maxSize) {
            // maxSize is in bytes and is divided by K*K for display. This is integer division, so
            // a limit below one megabyte displays as 0.
            return String.format("A GIF must be at least %dx%d pixels and at most %d MB", minWidth, minHeight, maxSize / (Filter.K * Filter.K))
        }
        return null
    }
}
