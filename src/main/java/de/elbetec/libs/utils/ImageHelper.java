package de.elbetec.libs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {

    public static class Dimensions {
        public int width;
        public int height;
    }

    /**
     * Reads only the image bounds, without decoding the pixels.
     */
    public static Dimensions getDimensions(String absPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the out fields are filled. If decoding fails they stay -1.
        BitmapFactory.decodeFile(absPath, options);
        Dimensions dimensions = new Dimensions();
        dimensions.width = options.outWidth;
        dimensions.height = options.outHeight;
        return dimensions;
    }

    /**
     * Decodes the image subsampled near targetWidth and scales it to targetWidth, keeping the
     * aspect ratio; null when the file does not decode.
     */
    public static Bitmap resizeToBitmap(String absPath, int targetWidth, int sourceWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // This picks the largest power of two that keeps the decoded width at or above
        // targetWidth. For 4000 to 1000 it gives 4, since 4000 / 8 = 500 stops the loop.
        while (sourceWidth / (options.inSampleSize * 2) >= targetWidth)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(absPath, options);
        if (bitmap == null)
            return null;
        // The height is at least 1, so very wide images still get a positive height.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) targetWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true);
    }
}
