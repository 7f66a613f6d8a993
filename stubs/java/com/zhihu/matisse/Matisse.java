// Stand-in for Matisse (com.zhihu.matisse): opens the system image picker and reads its answer; not the real library.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
        // A null Intent gives an empty list here, where the real method throws.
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

    /**
     * The picked items as readable file paths: a file:// path as is, a content:// one through its
     * _data column, or else (a document URI) a copy of its content in the app's cache.
     */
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
                if (path == null) {
                    // The cache copy is this stub's own; the real library does not copy the
                    // content.
                    path = copyToCache(uri);
                }
            }
            if (path == null) {
                path = uri.getPath();
            }
            paths.add(path);
        }
        return paths;
    }

    private static String copyToCache(Uri uri) {
        ContentResolver resolver = sAppContext.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File file = new File(sAppContext.getCacheDir(),
                "picked_" + UUID.randomUUID() + "." + (extension != null ? extension : "jpg"));
        try (InputStream in = resolver.openInputStream(uri)) {
            Files.copy(in, file.toPath());
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            file.delete();
            return null;
        }
    }
}
