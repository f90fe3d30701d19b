/*
 * Feeds BitmapDecoder.decodeSampled blank JPEGs made in memory. A 4096×2048 image (8 megapixels)
 * comes back halved on each side, 2048×1024 comes back at full size, and a 400×10 strip gives
 * null. NATIVE graphics mode has Bitmap really compress and decode pixels.
 */
package com.lannora.dictroid.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Images of the help texts' assets, decoded sampled down to about two megapixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecoderTest {

    @Test
    public void largeImageIsSampledDownToAboutTwoMegapixels() {
        Bitmap big = BitmapDecoder.decodeSampled(jpeg(4096, 2048));
        assertEquals(2048, big.getWidth());
        assertEquals(1024, big.getHeight());
        assertEquals(2048, BitmapDecoder.decodeSampled(jpeg(2048, 1024)).getWidth());
        assertNull(BitmapDecoder.decodeSampled(jpeg(400, 10)));
    }

    /**
     * Only the size matters: a blank RGB_565 bitmap compressed at quality 80.
     */
    private static ByteArrayInputStream jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                .compress(Bitmap.CompressFormat.JPEG, 80, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
