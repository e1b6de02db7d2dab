package com.melbevan.mytrip;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapHelper
{
	/**
	 * Scales the bitmap down, keeping its aspect ratio, until it fits inside maxWidth by maxHeight.
	 */
	public static Bitmap resizeToFit(Bitmap bitmap, int maxWidth, int maxHeight)
	{
		float scale = Math.min((float)maxWidth / bitmap.getWidth(), (float)maxHeight / bitmap.getHeight());
		if (scale >= 1)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * The bitmap as JPEG at quality 80 in Base64 without line breaks; null for no bitmap.
	 */
	public static String getWellSizedImageData(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}
}
