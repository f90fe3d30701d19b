/*
 * Supplies images as an Html.ImageGetter. A URI starting with "assets:" loads the rest as an asset
 * path, and any other string is looked up as a drawable resource name in the app package, with an
 * unknown name reported through ErrorReporter. An image wider than maxWidth is scaled down with
 * its proportions kept, and a failed load gives an empty placeholder.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import com.lannora.dictroid.image.BitmapDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

class AssetImageGetter implements Html.ImageGetter {
	private final Context appContext;
	private final int maxWidth;

	AssetImageGetter(Context appContext, int maxWidth) {
		this.appContext = appContext;
		this.maxWidth = maxWidth;
	}

	@Override
	public Drawable getDrawable(String uri) {
		Drawable drawable = null;
		if (uri.startsWith("assets:")) {
			String path = uri.substring("assets:".length());
			// Below SDK level 4 the asset is decoded here with density scaling left on. From level
			// 4 the loader is used, which turns scaling off and marks the bitmap density-free.
			if (AppUtils.getSdkLevel() < 4) {
				AssetManager am = appContext.getAssets();
				try {
					InputStream is = am.open(path);
					try {
						Bitmap b;
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						if (path.endsWith(".png"))
							b = BitmapFactory.decodeStream(is, null, opts);
						else
							b = BitmapDecoder.decodeSampled(is);
						if (b != null)
							drawable = new BitmapDrawable(b);
					} finally {
						if (is != null)
							is.close();
					}
				} catch (IOException e) {
					Log.w(AppUtils.tag, "Unable to read asset: " + path, e);
				}
			} else
				drawable = AssetDrawableLoader.loadAssetDrawable(path,
						appContext);
		} else {
			Resources appResources = appContext.getResources();
			int resId = appResources.getIdentifier(uri, "drawable",
					appContext.getPackageName());
			if (resId <= 0)
				ErrorReporter.logErrorWithDetails("resError", null,
						Collections.singletonMap("name", uri), appContext);
			else
				try {
					// A NotFoundException is swallowed, so the placeholder below is used instead.
					drawable = appResources.getDrawable(resId);
				} catch (Resources.NotFoundException e) {
				}
		}

		// The 1x1 placeholder with zero bounds means callers still get a drawable, but it takes no
		// space.
		if (drawable == null) {
			int side = 1;
			drawable = new BitmapDrawable(Bitmap.createBitmap(side, side,
					Bitmap.Config.ARGB_8888));
			drawable.setBounds(0, 0, 0, 0);
		} else {
			int imageWidth = drawable.getIntrinsicWidth();
			int imageHeight = drawable.getIntrinsicHeight();
			// Example: 800x600 with maxWidth 400 gives factor 0.5 and bounds 400x300. The compound
			// assignment truncates the float product to an int.
			if (imageWidth > maxWidth) {
				float factor = (1.0f * maxWidth) / imageWidth;
				imageWidth *= factor;
				imageHeight *= factor;
			}
			drawable.setBounds(0, 0, imageWidth, imageHeight);
		}
		return drawable;
	}
}
