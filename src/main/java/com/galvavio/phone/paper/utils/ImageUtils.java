/*
 * Loads a bitmap from a file path, and turns any Drawable into a Bitmap, handing back the one a
 * BitmapDrawable already holds and drawing every other kind onto a new canvas.
 */
package com.galvavio.phone.paper.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 读取本地图片; null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getNativeImage(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Drawable转Bitmap, at the drawable's intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1 and createBitmap rejects sizes below 1, so
		// such a drawable becomes a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new drawable's bounds are empty, so without this the draw would paint nothing.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
