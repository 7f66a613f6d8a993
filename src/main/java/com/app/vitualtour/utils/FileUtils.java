package com.app.vitualtour.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Files kept in the app cache: downloaded and captured photos under cacheDir/<propertyId>/Photo,
 * cube tiles under cacheDir/<folder>, and copies of images picked from the gallery.
 */
public class FileUtils {

    private static final int JPEG_QUALITY = 90;

    /**
     * Writes the bitmap as JPEG to cacheDir/<propertyId>/Photo/<name> and returns the file's path.
     * A null bitmap (a failed download) writes nothing and returns null, as does a failed write.
     */
    public static String saveToSdCard(Context context, String propertyId, Bitmap bitmap, String name) {
        // The propertyId is used as the folder name, so a property's photos share one folder, and
        // a repeated name overwrites the earlier file.
        return writeJpeg(new File(context.getCacheDir() + "/" + propertyId + "/Photo"), bitmap, name);
    }

    /**
     * Writes the bitmap as JPEG to cacheDir/<folder>/<name>, creating the folders, and returns the
     * file's path, or null if there is no bitmap or the write fails.
     */
    public static String saveToSdCardUltiRes(Context context, String folder, Bitmap bitmap, String name) {
        return writeJpeg(new File(context.getCacheDir() + "/" + folder), bitmap, name);
    }

    /**
     * Copies a picked file into the cache folder under a new name that keeps its extension, and
     * returns the copy's path, or null if it cannot be copied.
     */
    public static String copyToCache(Context context, File file) {
        return copy(file, context.getCacheDir());
    }

    /**
     * Copies a picked photo into cacheDir/<propertyId>/Photo under a new name that keeps its
     * extension, and returns the copy's path, or null if it cannot be copied.
     */
    public static String copyToCacheJPEG(Context context, String propertyId, File file) {
        return copy(file, new File(context.getCacheDir() + "/" + propertyId + "/Photo"));
    }

    /**
     * Returns the bitmap scaled (filtered) to exactly newWidth x newHeight.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // With the filter flag set, scaling is bilinear, and the aspect ratio is not preserved.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private static String writeJpeg(File folder, Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        // The result of mkdirs is ignored, since it is also false for an existing folder; a real
        // failure shows up as the stream throwing.
        folder.mkdirs();
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // compress reports failure by returning false rather than throwing.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    private static String copy(File source, File folder) {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // For example, "IMG_1.jpg" keeps ".jpg", "photo" gets no extension, and ".nomedia" keeps
        // its whole name.
        String extension = dot >= 0 ? name.substring(dot) : "";
        folder.mkdirs();
        // Random names mean copies never overwrite each other or the source, even if the same file
        // is picked twice.
        File target = new File(folder, UUID.randomUUID().toString() + extension);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The partial copy is removed, so a null return leaves no file behind.
            target.delete();
            return null;
        }
        return target.getAbsolutePath();
    }
}
