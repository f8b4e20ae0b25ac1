/*
 * Decodes images from network streams, files, file descriptors, byte buffers and app resources
 * into Bitmaps sized to a requested box, and renders views into Bitmaps. Most decoders run two
 * passes: a bounds-only decode reads the source size, getResizedDimension fits the request to the
 * source aspect ratio, findBestSampleSize picks a power-of-two subsampling, and the pixel decode
 * is then scaled exactly if it is still too large. An optional Volley ByteArrayPool supplies
 * scratch and copy buffers, which are handed back after use. Network data is buffered in a
 * temporary file in the cache directory when one exists, otherwise in an in-memory byte array. Out
 * of memory errors are caught and logged rather than rethrown.
 */
package org.tellevik.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import travel.opas.client.util.Log;

@SuppressWarnings({"UnnecessaryLocalVariable", "ConstantConditions", "WeakerAccess", "unused"})
public class BitmapUtils {

    private static String LOG_TAG = BitmapUtils.class.getSimpleName();
    
    // Prefix for the temporary files saveToFile creates in the cache directory; the current time
    // in milliseconds becomes the suffix.
    private static String TEMP_FILE_PREFIX = ".decode_";

    // Size in bytes of the scratch buffer borrowed from the pool and given to BitmapFactory as
    // inTempStorage; it goes back to the pool after the second decode.
    public static int DECODE_OPTIONS_IN_STORAGE_SIZE = 16 * 1024;
    
    // The body must be buffered because the decode reads it twice; the temporary file is deleted
    // by decodeFromFile once decoded, and without an existing cache directory the bytes are held
    // in memory instead, with length as the initial capacity.
    public static Bitmap decodeFromNetworkStream(InputStream data, int length, int reqWidth, int reqHeight, String tag, ByteArrayPool pool, File cacheDir) throws IOException {
        // if a cache dir is available, save the stream to a temp file there and decode from the file
        if (cacheDir != null && cacheDir.exists()) {
            File file = saveToFile(data, length, pool, cacheDir);
            return decodeFromFile(file, reqWidth, reqHeight, tag, pool, true);
        } else {
            return decodeFromStream(data, length, reqWidth, reqHeight, tag, pool);
        }
    }

    // Decodes a file so the result fits inside reqWidth x reqHeight with the source aspect ratio
    // kept; a zero request side becomes 3379. Returns null when decoding fails or runs out of
    // memory, and with deleteFileAfterRead the file is removed in every outcome, including thrown
    // exceptions.
    public static Bitmap decodeFromFile(File file, int reqWidth, int reqHeight, String tag, ByteArrayPool pool, boolean deleteFileAfterRead) throws IOException {
        FileInputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            is = new FileInputStream(file);
            if (reqWidth == 0) {
                reqWidth = 3379;
            }
            if (reqHeight == 0) {
                reqHeight = 3379;
            }

            // First pass reads only the header: outWidth and outHeight are filled and no pixels
            // are allocated.
            options.inJustDecodeBounds = true;
            if (pool != null) {
                options.inTempStorage = pool.getBuf(DECODE_OPTIONS_IN_STORAGE_SIZE);
            }
            BitmapFactory.decodeStream(is, null, options);

            int width = options.outWidth;
            int height = options.outHeight;
            // Example: a 4000x2000 image with an 800x600 request gives desiredWidth 800 and
            // desiredHeight 400, since the height call finds 600*2 = 1200 > 800 and refits to
            // 800/2 = 400.
            final int desiredWidth = getResizedDimension(reqWidth, reqHeight, width, height);
            final int desiredHeight = getResizedDimension(reqHeight, reqWidth, height, width);

            options.inJustDecodeBounds = false;
            // With 4000x2000 toward 800x400, findBestSampleSize returns 4, so the decode below
            // yields about 1000x500 pixels instead of the full image.
            options.inSampleSize = findBestSampleSize(width, height, desiredWidth, desiredHeight);
            // The bounds pass consumed the stream and FileInputStream cannot rewind, so the file
            // is opened again for the pixel decode.
            is.close();
            is = new FileInputStream(file);

            Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
            if (pool != null) {
                pool.returnBuf(options.inTempStorage);
            }
            // Subsampling only shrinks by powers of two, so a result still larger than the target
            // (1000x500 in the example) is scaled exactly to 800x400 and the intermediate bitmap
            // is recycled to free its pixels at once.
            if (decoded != null && (decoded.getWidth() > desiredWidth || decoded.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(decoded, desiredWidth, desiredHeight, true);
                decoded.recycle();
            } else {
                bitmap = decoded;
            }

            if (bitmap == null) {
                Log.e(LOG_TAG, "Got error while decoding input stream, tag: " + tag);
            }
        } catch (OutOfMemoryError ex) {
            // Out of memory is not rethrown: it is logged, reported to Crashlytics, and the method
            // returns null.
            Log.e(LOG_TAG, "Got out of memory error while decoding input stream, tag: " + tag);
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            // Runs after success and failure alike, so temporary files from
            // decodeFromNetworkStream do not pile up; a failed delete is only logged.
            if (deleteFileAfterRead && file.exists() && !file.delete()) {
                Log.w(LOG_TAG, "File cannot be deleted, name=%s", file.getName());
            }
            
            if (is !=  null) {
                is.close();
            }
        }
        
        return bitmap;
    }
    
    // Same two-pass fit as the File variant, but the same descriptor is read twice without
    // reopening and is never closed here, so the caller keeps ownership of fd. Out of memory is
    // logged but not reported to Crashlytics.
    public static Bitmap decodeFromFile(FileDescriptor fd, int reqWidth, int reqHeight, String tag, ByteArrayPool pool) throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (reqWidth == 0) {
            reqWidth = 3379;
        }
        if (reqHeight == 0) {
            reqHeight = 3379;
        }
        
        try {
            options.inJustDecodeBounds = true;
            if (pool != null) {
                options.inTempStorage = pool.getBuf(DECODE_OPTIONS_IN_STORAGE_SIZE);
            }
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            final int desiredWidth = getResizedDimension(reqWidth, reqHeight, width, height);
            final int desiredHeight = getResizedDimension(reqHeight, reqWidth, height, width);

            options.inJustDecodeBounds = false;
            options.inSampleSize = findBestSampleSize(width, height, desiredWidth, desiredHeight);

            Bitmap decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (pool != null) {
                pool.returnBuf(options.inTempStorage);
            }
            if (decoded != null && (decoded.getWidth() > desiredWidth || decoded.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(decoded, desiredWidth, desiredHeight, true);
                decoded.recycle();
            } else {
                bitmap = decoded;
            }

            if (bitmap == null) {
                Log.e(LOG_TAG, "Got error while decoding input stream, tag: " + tag);
            }
        } catch (OutOfMemoryError ex) {
            Log.e(LOG_TAG, "Got out of memory error while decoding input stream, tag: " + tag);
        }

        return bitmap;
    }


    // Produces a reqWidth x reqHeight bitmap (3379 for a zero side) with corners rounded by
    // radius, filled with the image scaled to cover the box and centered, overflow cropped. The
    // decoded source is only an intermediate; the returned bitmap is the new canvas target.
    public static Bitmap decodeFromFile(FileDescriptor fd, int reqWidth, int reqHeight, int radius, String tag, ByteArrayPool pool) throws IOException {
        Bitmap bitmap = null;
        Bitmap out = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int resourceWidth = reqWidth == 0 ? 3379 : reqWidth;
        int resourceHeight = reqHeight == 0 ? 3379 : reqHeight;
        int width;
        int height;
        int bWidth;
        int bHeight;
        
        try {
            options.inJustDecodeBounds = true;
            if (pool != null) {
                options.inTempStorage = pool.getBuf(DECODE_OPTIONS_IN_STORAGE_SIZE);
            }
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            // Calculate inSampleSize
            width = options.outWidth;
            height = options.outHeight;
            // scale so that the shorter side of the image fits the shorter side of the requested box
            final float minSide = Math.min(width, height);
            final float ratio = minSide > 0 ? Math.min(resourceWidth, resourceHeight) / minSide : 1.0f;

            // Example: a 1000x500 image and a 200x200 box give ratio 200/500 = 0.4, so the image
            // is drawn at 400x200; a non-positive minSide keeps ratio 1.
            bWidth = (int) Math.ceil(width * ratio);
            bHeight = (int) Math.ceil(height * ratio);

            options.inJustDecodeBounds = false;
            // For 1000x500 toward 400x200 this gives 2, so about 500x250 is decoded and drawBitmap
            // scales it to the destination rectangle.
            options.inSampleSize = findBestSampleSize(width, height, bWidth, bHeight);

            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (pool != null) {
                pool.returnBuf(options.inTempStorage);
            }
            if (bitmap == null) {
                Log.e(LOG_TAG, "Got error while decoding input stream, tag: " + tag);
                return null;
            }
            
            // ARGB_8888 keeps an alpha channel, which the transparent corners outside the rounded
            // rectangle need.
            out = Bitmap.createBitmap(resourceWidth, resourceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            RectF rectangle = new RectF(0, 0, resourceWidth, resourceHeight);
            // The white rounded rectangle acts as a mask: with SRC_IN below, image pixels are kept
            // only where this shape was drawn, so the corners stay transparent.
            canvas.drawRoundRect(rectangle, radius, radius, paint);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Negative offsets center an oversized image: in the 200x200 example left is
            // 0.5*(200-400) = -100, so 100 pixels are cut from each side.
            float left = 0.5f * (resourceWidth - bWidth);
            float top = 0.5f * (resourceHeight - bHeight);
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(left, top, left + bWidth, top + bHeight),
                    paint
            );
        } catch (OutOfMemoryError ex) {
            Log.e(LOG_TAG, "Got out of memory error while decoding input stream, tag: " + tag);
        } finally {
            // The source is no longer needed once drawn into out, so it is freed on every path;
            // after an out of memory error out is returned as it stands.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return out;
    }
    
    // Buffers the whole stream in memory so it can be decoded twice, then applies the same bounds,
    // sample size and exact-scaling steps as decodeFromFile. The stream is read to its end but not
    // closed here.
    public static Bitmap decodeFromStream(InputStream data, int length, int reqWidth, int reqHeight, String tag, ByteArrayPool pool) throws IOException {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (reqWidth == 0) {
            reqWidth = 3379;
        }
        if (reqHeight == 0) {
            reqHeight = 3379;
        }
        
        try {
            byte[] imageData = streamToBytes(data, length, pool); 
            options.inJustDecodeBounds = true;
            if (pool != null) {
                options.inTempStorage = pool.getBuf(DECODE_OPTIONS_IN_STORAGE_SIZE);
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            final int desiredWidth = getResizedDimension(reqWidth, reqHeight, width, height);
            final int desiredHeight = getResizedDimension(reqHeight, reqWidth, height, width);

            options.inJustDecodeBounds = false;
            options.inSampleSize = findBestSampleSize(width, height, desiredWidth, desiredHeight);

            Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            if (pool != null) {
                pool.returnBuf(options.inTempStorage);
            }
            if (decoded != null && (decoded.getWidth() > desiredWidth || decoded.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(decoded, desiredWidth, desiredHeight, true);
                decoded.recycle();
            } else {
                bitmap = decoded;
            }

            if (bitmap == null) {
                Log.e(LOG_TAG, "Got error while decoding input stream, tag: " + tag);
            }
        } catch (OutOfMemoryError ex) {
            Log.e(LOG_TAG, "Got out of memory error while decoding input stream, tag: " + tag);
        }

        return bitmap;
    }
    
    // Resource variant of the same fit-and-scale logic; it uses no pool and needs a non-null
    // context, since getResources() is called in both passes.
    public static Bitmap decodeFromResource(Context context, int resourceId, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        if (reqWidth == 0) {
            reqWidth = 3379;
        }
        if (reqHeight == 0) {
            reqHeight = 3379;
        }

        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resourceId, options);

            // Calculate inSampleSize
            int width = options.outWidth;
            int height = options.outHeight;
            final int desiredWidth = getResizedDimension(reqWidth, reqHeight, width, height);
            final int desiredHeight = getResizedDimension(reqHeight, reqWidth, height, width);

            options.inJustDecodeBounds = false;
            options.inSampleSize = findBestSampleSize(width, height, desiredWidth, desiredHeight);

            Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            if (decoded != null && (decoded.getWidth() > desiredWidth || decoded.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(decoded, desiredWidth, desiredHeight, true);
                decoded.recycle();
            } else {
                bitmap = decoded;
            }
            
            if (bitmap == null) {
                Log.e(LOG_TAG, "Got error while decoding resource " + resourceId);
            }
        } catch (OutOfMemoryError ex) {
            Log.e(LOG_TAG, "Got out of memory error while resource " + resourceId);
        }
            
        return bitmap;
    }
    
    // Returns 1 when the source already fits; otherwise doubles the sample while both halved
    // source sides divided by it stay larger than the target. Example: 4000x2000 toward 800x400
    // tests 1000>400 and 2000>800, then 500>400 and 1000>800, then stops at 250, giving 4.
    private static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        int sampleSize = 1;
        if (actualHeight > desiredHeight || actualWidth > desiredWidth) {
            final int halfHeight = actualHeight / 2;
            final int halfWidth = actualWidth / 2;
            // largest power of two that keeps both halved dimensions above the desired ones
            while ((halfHeight / sampleSize) > desiredHeight && (halfWidth / sampleSize) > desiredWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
    
    
    // Reads the stream to its end into one byte array; length only presizes the output. With a
    // pool, the 1024-byte read buffer and the output stream both draw on it and are released in
    // finally; the return expression is evaluated before finally runs, so closing does not affect
    // the returned array.
    private static byte[] streamToBytes(InputStream in, int length, ByteArrayPool pool) throws IOException {
        if (pool != null) {
            PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(pool, length);
            byte[] buffer = null;
            try {
                buffer = pool.getBuf(1024);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toByteArray();
            } finally {
                pool.returnBuf(buffer);
                bytes.close();
            }
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }
    
    // Copies the stream into a new temporary file in cacheDir, using a 64 KB pooled buffer when a
    // pool is given and a 1024-byte array otherwise. On any exception the partly written file is
    // deleted; the output is flushed and closed and the pooled buffer returned in every case.
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static File saveToFile(InputStream is, int length, ByteArrayPool pool, File cacheDir) throws IOException {
        File file = null;
        FileOutputStream os = null;
        byte[] buffer = null;

        try {
            file = File.createTempFile(TEMP_FILE_PREFIX, String.valueOf(System.currentTimeMillis()), cacheDir);
            os = new FileOutputStream(file);

            if (pool != null) {
                buffer = pool.getBuf(1024 * 64);
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            } else {
                buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
            }
        } catch (Exception ex) {
            if (file != null && file.exists()) {
                file.delete();
            }
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
            
            if (pool != null) {
                pool.returnBuf(buffer);
            }
        }

        return file;
    }
    
    // Renders a view offscreen into a new width x height bitmap: measure lets the view pick a size
    // up to those limits, then layout sets its bounds to the full box before drawing. The caller
    // owns the returned bitmap.
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, width, height);
        v.draw(c);
        return b;
    }

    // Fits one side so the source aspect ratio is kept inside the maxPrimary x maxSecondary box;
    // callers swap the argument pairs to get the other side. Example, width call: max 800 and 600,
    // actual 4000 and 2000 give ratio 0.5, and 800*0.5 = 400 <= 600, so 800 is kept.
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {

        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;

        // If the resized secondary is actually bigger than the bounds, then re-fit the primary so that secondary = maxSecondary
        if (resized * ratio > maxSecondary) {
            // The secondary side limits the fit: with ratio 2 and maxSecondary 800, the primary
            // becomes 400.
            resized = (int) (maxSecondary / ratio);
        }
        
        return resized;
    }
}
