// Stand-in for Matisse's Filter (com.zhihu.android:matisse): a check each chosen image must pass.
package com.zhihu.matisse.filter;

import android.content.Context;
import android.net.Uri;

/**
 * Matisse's Filter also declares constraintTypes() and checks an Item, returning an IncapableCause
 * rather than a String.
 */
public abstract class Filter {
    public static final int K = 1024;

    /** Null when the image may be chosen, else the reason it may not, shown to the user. */
    public abstract String filter(Context context, Uri uri);
}
