// Stand-in for Matisse's MimeType (com.zhihu.android:matisse): the image types a picker may offer.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    /**
     * Matisse also has GIF, WebP and video types; this stub has only these three.
     */
    JPEG("image/jpeg"), PNG("image/png"), BMP("image/bmp");

    final String type;

    MimeType(String type) {
        this.type = type;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }
}
