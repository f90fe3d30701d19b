/*
 * Decodes an image from the app's assets into a drawable. PNG files are decoded directly as
 * RGB_565 (no alpha) with density scaling off, and other files go through
 * BitmapDecoder.decodeSampled. A missing or unreadable asset is logged and gives null, and the
 * stream is closed in both cases.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lannora.dictroid.image.BitmapDecoder;

import java.io.IOException;
import java.io.InputStream;

class AssetDrawableLoader {
	public static Drawable loadAssetDrawable(String path, Context context) {
		Drawable drawable = null;
		AssetManager am = context.getAssets();
		try {
			InputStream is = am.open(path);
			try {
				Bitmap b;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				if (path.endsWith(".png"))
					b = BitmapFactory.decodeStream(is, null, opts);
				else
					b = BitmapDecoder.decodeSampled(is);
				if (b != null) {
					// DENSITY_NONE stops BitmapDrawable from rescaling the bitmap for the screen
					// density.
					b.setDensity(Bitmap.DENSITY_NONE);
					drawable = new BitmapDrawable(b);
				}
			} finally {
				if (is != null)
					is.close();
			}
		} catch (IOException e) {
			Log.w(AppUtils.tag, "Unable to read asset: " + path, e);
		}
		return drawable;
	}
}
