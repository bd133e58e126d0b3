package com.torlator.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Static helpers that decode bitmap files, sized against the screen or a requested box.
 */
public abstract class BitmapDecode {
    private static final String TAG = "BitmapDecode";

    /** Default options */
    private static final Options sDefaultOptions = new Options();

    /** Display metrics */
    private static DisplayMetrics sDisplayMetrics = null;

    /** value for sMaxWidth based off of screen density */
    private static int sMaxWidth = 0;

    /** value for sMaxHeight based off of screen density */
    private static int sMaxHeight = 0;

    /**
     * Decode options that add a resize mode and the target size computed for it.
     */
    public static class Options extends android.graphics.BitmapFactory.Options {
        /** This tells us to resize to the large side */
        public static final int RESIZE_TO_MAX = 0;

        /** This tells us to resize to the width */
        public static final int RESIZE_TO_WIDTH = 1;

        /** This tells us to resize to the height */
        public static final int RESIZE_TO_HEIGHT = 2;

        /** This tells us to resize to both */
        public static final int RESIZE_TO_BOTH = 3;

        /**
         * Defaults to fitting the larger ratio so the whole image fits the box.
         */
        public int inResizeType = RESIZE_TO_MAX;

        /**
         * Filled in by decodeNearSizeBitmap and read by decodeScaledBitmap for the final scale.
         */
        private double targetHeight;
        private double targetWidth;
    }

    /**
     * get a Bitmap from a local path with null options
     * 
     * @param context
     *            the context (only used to get display metrics)
     * @param localPath
     * @return
     */
    public static Bitmap decodeBitmap(Context context, String localPath) {
        return decodeBitmap(context, localPath, null);
    }

    /**
     * get a Bitmap from a local path with specified options
     * 
     * @param context
     *            the context (only used to get display metrics)
     * @param localPath
     * @param options
     * @return
     */
    public static Bitmap decodeBitmap(Context context, String localPath, BitmapFactory.Options options) {
        return decodeBitmap(context, localPath, options, null);
    }

    /**
     * get a Bitmap from a local path with specified options
     * 
     * @param context
     *            the context (only used to get display metrics)
     * @param localPath
     * @param options
     * @param recycle
     *            currently unused
     * @return
     */
    public static Bitmap decodeBitmap(Context context, String localPath, BitmapFactory.Options options,
            Bitmap recycle) {
        Bitmap bitmap = null;

        // Display metrics are read once; a null context leaves them unset and skips the size
        // warning.
        if (sDisplayMetrics == null) {
            initDisplayMetrics(context);
        }

        // The shared default options are used when none are given, so callers should not change
        // them.
        if (options == null) {
            options = sDefaultOptions;
        }

        try {
            bitmap = BitmapFactory.decodeFile(localPath, options);
            // The size warning only runs when both the bitmap and metrics exist.
            if (bitmap != null && sDisplayMetrics != null) { // no need to bother with middle if
                                                             // bitmap
                // or diplaymetrics is null
                if (options.outWidth > sMaxWidth || options.outHeight > sMaxHeight) {
                    Log.w(TAG, "DECODED IMAGE MUCH LARGER THAN THE SCREEN ITSELF: "
                            + options.outWidth + " by " + options.outHeight + " - " + localPath);

                }
            }

            // A null decode is taken as a corrupt file, and the cached copy is deleted so it can
            // be fetched again.
            if (bitmap == null) {
                Log.i(TAG, "Deleting corrupt cached image file: " + localPath);
                ImageDownloadService.deleteCachedFile(localPath);
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            // TODO: can we clean up some memory if this happens?
            Log.w(TAG, "OutOfMemory while decoding a bitmap: " + localPath);
            // Out of memory is caught and reported as a null result instead of crashing.
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Initialize display metrics and max height and width values
     * 
     * @param context
     */
    private static void initDisplayMetrics(Context context) {
        if (context != null && sDisplayMetrics == null) {
            sDisplayMetrics = context.getResources().getDisplayMetrics();
            // Allow 50% over screen size before warning.
            sMaxWidth = (int) (sDisplayMetrics.widthPixels * 1.5);
            sMaxHeight = (int) (sDisplayMetrics.heightPixels * 1.5);
        }
    }

    /**
     * Get near size Bitmap with a maximum dimension. This method uses POW to decode it's sample
     * size (1,2,4,8.. etc).
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param maxWidth
     *            The max width you'd like the bitmap to be
     * @param maxHeight
     *            The max height you'd like the bitmap to be
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap getNearSizeBitmap(final String localPath, final int maxWidth,
            final int maxHeight) {
        return decodeNearSizeBitmap(localPath, maxWidth, maxHeight, null, null);
    }

    /**
     * Get near size Bitmap with a maximum dimension. This method uses POW to decode it's sample
     * size (1,2,4,8.. etc).
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param maxWidth
     *            The max width you'd like the bitmap to be
     * @param maxHeight
     *            The max height you'd like the bitmap to be
     * @param toRecycle
     *            currently unused
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap getNearSizeBitmap(final String localPath, final int maxWidth,
            final int maxHeight, final Bitmap toRecycle) {
        return decodeNearSizeBitmap(localPath, maxWidth, maxHeight, null, toRecycle);
    }

    /**
     * Get near size Bitmap with a maximum dimension. This method uses POW to decode it's sample
     * size (1,2,4,8.. etc).
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param maxWidth
     *            The max width you'd like the bitmap to be
     * @param maxHeight
     *            The max height you'd like the bitmap to be
     * @param options
     *            The options for decoding the bitmap
     * @param toRecycle
     *            currently unused
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap decodeNearSizeBitmap(final String localPath, final int maxWidth,
            final int maxHeight, Options options, Bitmap toRecycle) {
        Bitmap bitmap = null;
        if (options == null) {
            options = new BitmapDecode.Options();
        }
        // First pass reads only the bounds, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        // Must be reset, or the real decode below would return no pixels.
        options.inJustDecodeBounds = false;

        // for corrupted images, outHeight returns -1
        if (options.outHeight != -1 && options.outWidth != -1) {
            // Ratio above 1 means the image is larger than the box, e.g. 2000/500 = 4.
            double widthRatio = (double) (options.outWidth) / (double) (maxWidth);
            double heightRatio = (double) (options.outHeight) / (double) (maxHeight);

            // if the image is bigger than the frame let's figure out the best fit

            switch (options.inResizeType) {
                case Options.RESIZE_TO_WIDTH:
                    options.targetWidth = maxWidth;
                    options.targetHeight = (double) options.outHeight / widthRatio;
                    break;
                case Options.RESIZE_TO_HEIGHT:
                    options.targetHeight = maxHeight;
                    options.targetWidth = (double) options.outWidth / heightRatio;
                    break;
                case Options.RESIZE_TO_BOTH:
                    options.targetHeight = maxHeight;
                    options.targetWidth = maxWidth;
                    break;
                case Options.RESIZE_TO_MAX:
                default:
                    // Fit the dimension that overflows more. For a 2000x1000 image in a 500x500
                    // box, width ratio 4 beats 2, giving a 500x250 target.
                    if (widthRatio > heightRatio) {
                        options.targetWidth = maxWidth;
                        options.targetHeight = (double) options.outHeight / widthRatio;
                    } else {
                        options.targetHeight = maxHeight;
                        options.targetWidth = (double) options.outWidth / heightRatio;
                    }
                    break;
            }

            // bounds the bitmap size by roughly the largest field to ensure we don't get OOM
            options.inSampleSize = (int) Math.pow(2, (int) (Math.log(options.outWidth
                    / options.targetWidth) / Math.log(2)));

            // A null context leaves display metrics as they are, so no new screen limits are read
            // here.
            bitmap = decodeBitmap(null, localPath, options);

        } else {
            Log.w(TAG, "corrupt bitmap " + localPath);
        }

        return bitmap;
    }

    /**
     * Attempt to get an exact sized bitmap, this method uses createScaledBitmap taking up more
     * system resources. Try getting a near sized version first before using this method.
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param width
     *            The specific width to scale the bitmap to
     * @param height
     *            The specific height to scale the bitmap to
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap decodeScaledBitmap(String localPath, int width, int height) {
        return decodeScaledBitmap(localPath, width, height, null);
    }

    /**
     * Attempt to get an exact sized bitmap, this method uses createScaledBitmap taking up more
     * system resources. Try getting a near sized version first before using this method.
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param width
     *            The specific width to scale the bitmap to
     * @param height
     *            The specific height to scale the bitmap to
     * @param options
     *            The options used to decode the bitmap
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap decodeScaledBitmap(String localPath, int width, int height, Options options) {
        return decodeScaledBitmap(localPath, width, height, options, null);
    }

    /**
     * Attempt to get an exact sized bitmap, this method uses createScaledBitmap taking up more
     * system resources. Try getting a near sized version first before using this method.
     * 
     * @param localPath
     *            The file path of the bitmap
     * @param width
     *            The specific width to scale the bitmap to
     * @param height
     *            The specific height to scale the bitmap to
     * @param options
     *            The options used to decode the bitmap
     * @param toRecycle
     *            currently unused
     * @return A bitmap the fits within the maximum dimension
     */
    public static Bitmap decodeScaledBitmap(String localPath, int width, int height,
            Options options, Bitmap toRecycle) {
        Bitmap bitmap = null;
        if (options == null) {
            options = new BitmapDecode.Options();
        }

        // This fills options.targetWidth and targetHeight, which are used below.
        Bitmap nearSizeBitmap = decodeNearSizeBitmap(localPath, width, height, options, toRecycle);

        if (nearSizeBitmap != null) {
            // Scale the subsampled bitmap to the exact target computed by the resize mode.
            bitmap = Bitmap.createScaledBitmap(nearSizeBitmap, (int) options.targetWidth,
                    (int) options.targetHeight, true);
        }

        // return the smaller bitmap if we couldn't scale
        if (bitmap == null && nearSizeBitmap != null) {
            bitmap = nearSizeBitmap;
        }

        return bitmap;
    }

}
