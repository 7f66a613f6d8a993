// Stand-in for Matisse (com.zhihu.matisse): opens the system image picker and reads its answer; not the real library.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    // Resolves content:// answers to file paths in obtainPathResult, which gets only the Intent.
    private static Context sAppContext;

    private final WeakReference<Activity> mActivity;

    private Matisse(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public static Matisse from(Activity activity) {
        sAppContext = activity.getApplicationContext();
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return mActivity.get();
    }

    /** The picked items: every ClipData item, or else the data Uri. */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The picked items as file paths: a file:// path as is, a content:// one through its _data column. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            String path = null;
            if ("content".equals(uri.getScheme()) && sAppContext != null) {
                Cursor cursor = null;
                try {
                    cursor = sAppContext.getContentResolver().query(uri,
                            new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } catch (RuntimeException e) {
                    path = null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (path == null) {
                path = uri.getPath();
            }
            paths.add(path);
        }
        return paths;
    }
}
