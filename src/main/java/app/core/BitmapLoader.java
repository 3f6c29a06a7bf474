/*
 * Loads images from URLs into Bitmaps, backed by a disk cache sorted into folders named for the
 * day of month. loadBitmapCached maps a URL to a file name and a two-character subfolder, reuses a
 * copy from today or recent days, and otherwise downloads while writing the bytes into today's
 * folder. decodeBitmapFromSource reads the bytes once, measures bounds, decodes with a
 * power-of-two sample size, then center-crops or fits to the requested size. Small helpers copy
 * streams in chunks and close them without throwing.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public abstract class BitmapLoader {

    /**
     * Number of day folders, counting today, that getRecentDays returns and the cache lookup
     * searches.
     */
    public static int dayWindow = 5;

    /**
     * Walks back from today's day of month, adding 31 to values at or below zero. Example: on day
     * 3 with a window of 5 it returns 3, 2, 1, 31, 30.
     */
    public static Integer[] getRecentDays() {
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        Integer[] days = new Integer[BitmapLoader.dayWindow];
        for (int i = 0; i < BitmapLoader.dayWindow; i++) {
            int day = (currentDay - i);
            if (day <= 0) {
                day += 31;
            }
            days[i] = day;
        }
        return days;
    }

    /**
     * Null-safe and swallows IOException, so the finally block in decodeBitmapFromSource can close
     * every stream, opened or not.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Do nothing.
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed here.
     */
    public static void copyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[4096];
        for (int length = input.read(buffer); length != -1; length = input.read(buffer)) {
            output.write(buffer, 0, length);
        }
    }

    /**
     * Each chunk goes to both outputs, so the in-memory buffer and the cache file get identical
     * bytes.
     */
    public static void copyStreamToBoth(final InputStream input, final OutputStream output1,
            final OutputStream output2) throws IOException {
        final byte[] buffer = new byte[4096];
        for (int length = input.read(buffer); length != -1; length = input.read(buffer)) {
            output1.write(buffer, 0, length);
            output2.write(buffer, 0, length);
        }
    }

    public static Bitmap loadScaledBitmap(final String url, final Context context, final int reqWidth, final int reqHeight) {
        return loadBitmapCached(url, context, reqWidth, reqHeight, true);
    }

    /**
     * An empty cache name leaves targetFile null, so the image is downloaded and not saved; the
     * same happens if the subfolder cannot be created. Today's file wins; otherwise the first
     * existing copy among recent days is used. If a cached copy fails to decode, the URL is
     * fetched again into today's file.
     */
    public static Bitmap loadBitmapCached(final String url, final Context context, final int reqWidth, final int reqHeight,
            final boolean crop) {
        final String cacheFileName = toCacheFileName(url);
        File targetFile = null;
        File cachedFile = null;
        if (cacheFileName.length() > 0) {
            final Calendar calendar = Calendar.getInstance();
            // Field 5 is Calendar.DAY_OF_MONTH, so folder names run from 1 to 31 and repeat each
            // month.
            final int today = calendar.get(5);
            final String cacheSubdir = getCacheSubdir(url);
            final File imageCacheDir = getImageCacheDir(context);

            final File todayDir = new File(imageCacheDir, "" + today);
            final File subDir = new File(todayDir, cacheSubdir);
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
            if (subDir.exists()) {
                targetFile = new File(subDir, cacheFileName);
                if (!targetFile.exists()) {
                    final Integer[] recentDays = getRecentDays();
                    for (int i = 0, len = recentDays.length; i < len; i++) {
                        if (cachedFile == null) {
                            final File dayDir = new File(imageCacheDir, recentDays[i] + "");
                            final File daySubDir = new File(dayDir, cacheSubdir);
                            if (daySubDir.exists()) {
                                final File dayFile = new File(daySubDir, cacheFileName);
                                if (dayFile.exists()) {
                                    cachedFile = dayFile;
                                }
                            }
                        }
                    }
                }
                else {
                    cachedFile = targetFile;
                }
            }
        }

        if (cachedFile != null) {
            // A null url makes decodeBitmapFromSource read the file instead of downloading.
            final Bitmap bitmap = decodeBitmapFromSource(null, cachedFile, reqWidth, reqHeight, crop);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return decodeBitmapFromSource(url, targetFile, reqWidth, reqHeight, crop);
    }

    /**
     * Reads from url when given, else from file; with both, it downloads and writes the file in
     * one pass. A width or height below 1 disables scaling and returns the full decode. An
     * exception while reading leaves the result null, and the finally block closes all streams.
     */
    public static Bitmap decodeBitmapFromSource(final String url, final File file, final int reqWidth, final int reqHeight,
            final boolean crop) {
        Bitmap bitmap = null;

        if (url == null && file == null) {
            return bitmap;
        }

        BufferedInputStream bufferedInputStream = null;
        FileInputStream in = null;
        BufferedOutputStream bufferedOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileOutputStream fos = null;
        OutputStream os = null;
        BitmapFactory.Options options = null;
        final boolean noScaling = reqWidth < 1 || reqHeight < 1;
        try {
            if (url != null) {
                bufferedInputStream = new BufferedInputStream(new URL(url).openStream(), 4096);
            }
            else {
                in = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(in, 4096);
            }

            byteArrayOutputStream = new ByteArrayOutputStream();
            bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream, 4096);

            // os is flushed here because the finally block closes fos before os.
            if (file != null && url != null) {
                // Downloaded data is also written to the cache file.
                fos = new FileOutputStream(file);
                os = new BufferedOutputStream(fos);
                copyStreamToBoth(bufferedInputStream, bufferedOutputStream, os);
                os.flush();
            }
            else {
                copyStream(bufferedInputStream, bufferedOutputStream);
            }

            bufferedOutputStream.flush();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            try {
                options = new BitmapFactory.Options();
                // When scaling, this pass only fills outWidth and outHeight and returns no bitmap.
                options.inJustDecodeBounds = !noScaling;
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
            }
            catch (Exception ex) {
                bitmap = null;
                System.gc();
            }
            if (noScaling) {
                return bitmap;
            }

            int sampleSize = 1;

            /* Calculate inSampleSize. */
            while (!noScaling) {

                // Doubles the sample size while one more halving keeps both sides at or above the
                // request. Example: 2000x1000 for 300x200 goes 1, 2, 4 and stops at 4, since
                // 2000/4/2 = 250 is below 300, giving a 500x250 decode.
                if (options.outWidth / sampleSize / 2 < reqWidth || options.outHeight / sampleSize / 2 < reqHeight) {
                    break;
                }

                sampleSize *= 2;
            }

            try {
                final BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options2);
            }
            catch (Exception ex) {
                bitmap = null;
                System.gc();
            }

            Bitmap scaled = null;
            if (bitmap != null) {
                try {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();

                    if (width > 0 && height > 0) {
                        // Takes the largest centered region with the requested aspect ratio and
                        // scales it to exactly reqWidth by reqHeight. Example: 500x250 for 300x200
                        // (ratio 1.5) is wider, so newW = 375, bx = 62, by = 0, and both axes
                        // scale by 0.8.
                        if (crop) { // Crop center and scale
                            int newW = width, newH = height;
                            int by = 0, bx = 0;
                            final float wr = reqWidth / (float)reqHeight; // ratio

                            final float r = newW / (float)newH;
                            if (r > wr) {
                                newW = (int)(newH * wr + .5f);
                                if (newW > width) {
                                    newW = width;
                                }
                                if (newW < 1) {
                                    newW = 1;
                                }

                                bx = (width - newW) / 2;

                                // These clamps keep the crop rectangle inside the bitmap, which
                                // createBitmap requires.
                                if (bx + newW > width) { // Just in case.
                                    bx--;
                                }
                                if (bx < 0) {
                                    bx = 0;
                                    by = 0;
                                }
                            }
                            else {
                                // Taller than the target ratio: keep the full width and trim
                                // height evenly top and bottom.
                                newH = (int)(newW / wr + .5f);
                                if (newH > height) {
                                    newH = height;
                                }

                                if (newH < 1) {
                                    newH = 1;
                                }

                                by = (height - newH) / 2;

                                if (by + newH > height) { // Just in case.
                                    by--;
                                }

                                if (by < 0) {
                                    by = 0;
                                    bx = 0;
                                }
                            }

                            final Matrix matrix = new Matrix();
                            matrix.postScale((float)reqWidth / (float)newW, (float)reqHeight / (float)newH);

                            try {
                                scaled = Bitmap.createBitmap(bitmap, bx, by, newW, newH, matrix, true);
                            }
                            catch (Exception ex) {
                                // A failed createBitmap leaves scaled null, and null is returned.
                                System.gc(); // Just in case
                            }
                        }
                        else {
                            // Uses the smaller of the two ratios so the whole image fits inside
                            // the request with its aspect kept. Example: 500x250 into 300x200
                            // gives 0.6 and 0.8, so 0.6 and a 300x150 result.
                            final float xScale = reqWidth * 1.0f / (width * 1.0f);
                            final float yScale = reqHeight * 1.0f / (height * 1.0f);
                            float scale = xScale;
                            if (scale >= yScale) {
                                scale = yScale;
                            }

                            // The whole decoded bitmap is the source; only the matrix sets the
                            // output size.
                            final int newWidth = width;
                            final int newHeight = height;

                            final Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);

                            try {
                                scaled = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
                            }
                            catch (Exception ex) {
                                System.gc(); // Just in case
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Falls back to the unscaled bitmap.
                    System.gc();
                    // Any other error while scaling returns the sampled, unscaled bitmap.
                    return bitmap;
                }
            }
            return scaled;

        } catch (Exception ex) {
            System.gc();
        } finally {
            closeQuietly(bufferedInputStream);
            closeQuietly(bufferedOutputStream);
            closeQuietly(in);
            closeQuietly(fos);
            closeQuietly(os);

        }

        return bitmap;
    }

    /** Converts a URL to a cache file name. */
    public static String toCacheFileName(final String url) {

        final String shortName = url.replace("http://", "").replace("https://", "")
            .replaceAll("\\?.+?$", "").replaceAll("\\.(jpg|jpeg|gif|png|svg|JPG|JPEG|GIF|PNG|SVG)$", "");

        final ArrayList temp = new ArrayList(Arrays.asList(shortName.split("\\/")));
        // A URL with nothing after the host gives one segment and an empty name, which turns
        // caching off in loadBitmapCached.
        if (temp.size() < 2) {
            return "";
        }
        /* Deletes the domain i.e. the first segment. */
        temp.remove(0);
        // Every character other than ASCII letters and digits becomes an underscore, e.g. a-b.c
        // gives a_b_c.
        return TextUtils.join("_", temp).replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Prefers the app-specific external pictures folder when write permission is granted and
     * storage is mounted; otherwise, or if that folder is unavailable, it falls back to internal
     * files storage.
     */
    public static File getImageCacheDir(final Context context) {
        File dir = null;
        boolean useExternal = false;
        try {
            useExternal = context != null && ContextCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception ex) {
        }
        if (useExternal) {
            final File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (pictures != null) {
                dir = new File(pictures, "Orbit_images");
            }
        }
        if (dir == null) {
            dir = new File(context.getApplicationContext().getFilesDir(), "Orbit_images");
        }
        dir.mkdirs();
        return dir;
    }

    public static String getCacheSubdir(final String url) {
        final String[] parts = url.split("\\/");
        String partSubString = "00";
        if (parts.length >= 3) {
            final String lastPrevNamePart = parts[parts.length - 2] + parts[parts.length - 1];
            if (lastPrevNamePart.length() > 2) {
                partSubString = lastPrevNamePart.substring(0, 2);
            }
        }
        return partSubString;
    }
}
