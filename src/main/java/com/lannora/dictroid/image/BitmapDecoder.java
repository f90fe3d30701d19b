package com.lannora.dictroid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    private static final String TAG = BitmapDecoder.class.getSimpleName();
    private static float defaultWidth = -1.0F;
    private static float defaultHeight = -1.0F;

    /**
     * Returns null when the image cannot be read or its shorter side is under 20 pixels. The
     * stream must support reset, because the bounds pass reads it first.
     */
    public static Bitmap decodeSampled(final InputStream input) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, o);
            int sampleSize = 1;
            if (o.outWidth >= 0 && o.outHeight >= 0
                    && Math.min(o.outWidth, o.outHeight) >= 20) {
                // sample down to about 2048 by 1024 pixels (2 megapixels)
                final double TARGET_AREA = 2048d * 1024d;
                final double area = o.outWidth * o.outHeight;
                if (area > TARGET_AREA) {
                    // Sample size divides each side, so the area by its square: it is the power
                    // of two nearest the square root of the area ratio. 4096 x 2048 gives
                    // log(1/4)/log(1/4) = 1, so size 2.
                    final double power = Math.round(Math.log(TARGET_AREA / area)
                            / Math.log(0.25d));
                    sampleSize = (int) Math.pow(2, power);
                }
                o.inJustDecodeBounds = false;
                o.inSampleSize = sampleSize;
                input.reset();
                bitmap = BitmapFactory.decodeStream(input, null, o);
            }
        } catch (final IOException e) {
            Log.e(TAG, "Unable to read image byte array", e);
        }
        return bitmap;
    }
}
