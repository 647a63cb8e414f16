/*
 * Static bitmap helpers that each return a new ARGB_8888 bitmap drawn with a Canvas: a centred
 * circular crop, a transparent border, and an overlay stretched across a base. None of them
 * changes or recycles its inputs.
 */
package com.valteza.comm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Bitmap helpers for user faces.
 */
public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * The largest centred circle of src, on a transparent square.
	 */
	public static Bitmap toRoundBitmap(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		// The output is a square of the shorter side; for 200x100 it is 100x100.
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the source only where the circle was drawn, leaving the rest transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Negative offsets centre the source; for 200x100 it is drawn at (-50, 0), so its middle
		// 100 columns fill the circle.
		canvas.drawBitmap(src, (size - width) / 2f, (size - height) / 2f, paint);
		return output;
	}

	/**
	 * src with a transparent border.
	 * 
	 * @param padding left, top, right, bottom, in pixels
	 */
	public static Bitmap addPadding(Bitmap src, int[] padding) {
		// Index 0 and 2 widen the output and 1 and 3 heighten it; src sits at (padding[0],
		// padding[1]).
		Bitmap output = Bitmap.createBitmap(padding[0] + src.getWidth() + padding[2],
				padding[1] + src.getHeight() + padding[3], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(src, padding[0], padding[1], null);
		return output;
	}

	/**
	 * A new bitmap of base's size: base with overlay (scaled to that size) drawn over it.
	 */
	public static Bitmap createBitmap(Bitmap base, Bitmap overlay) {
		Bitmap output = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(base, 0, 0, paint);
		// A null source rect takes the whole overlay and stretches it to base's full size,
		// whatever its own size.
		canvas.drawBitmap(overlay, null, new Rect(0, 0, base.getWidth(), base.getHeight()), paint);
		return output;
	}
}
