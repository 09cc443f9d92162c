// Stand-in for Matisse (com.zhihu.android:matisse), an image picker: it starts the system picker
// and reads the chosen images back from its result, dropping (with a toast) any that the filters
// of the last pick refuse.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Matisse {
    static Context context;
    static List<Filter> filters = Collections.emptyList();
    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Filters run here, on the result as it is read, and drop refused images; Matisse runs
        // them in its own picker as each image is tapped, and its obtainResult returns what was
        // chosen.
        for (Iterator<Uri> it = uris.iterator(); it.hasNext() && context != null; ) {
            Uri uri = it.next();
            for (Filter filter : filters) {
                String cause = filter.filter(context, uri);
                if (cause != null) {
                    Toast.makeText(context, cause, Toast.LENGTH_LONG).show();
                    it.remove();
                    break;
                }
            }
        }
        return uris;
    }

    /** The file path of each chosen image; a content Uri that MediaStore cannot place stays a Uri string. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
            if (path == null && context != null) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
                } catch (RuntimeException e) {
                    // not a MediaStore item
                }
            }
            paths.add(path != null ? path : uri.toString());
        }
        return paths;
    }
}
