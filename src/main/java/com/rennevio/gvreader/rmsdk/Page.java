/*
 * Holds a page bitmap with the scale and offset used to fit it on screen. reset sizes the bitmap
 * to the requested dimensions, reusing the existing allocation when it can and otherwise replacing
 * it.
 */
package com.rennevio.gvreader.rmsdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;

public class Page {
	public float fitScale;
	public Point fitTranslate;
	public Bitmap bitmap;

	public Page() {
		fitScale = 1f;
		fitTranslate = new Point();
	}

	public void reset(int width, int height) throws OutOfMemoryError {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			try {
				// Bitmap.reconfigure exists only from KitKat on, so older versions throw here to
				// go straight to the recreate path.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					throw new IllegalStateException();
				} else {
					bitmap.reconfigure(width, height, Bitmap.Config.ARGB_8888);
				}
			} catch (IllegalStateException e) {
				// When reconfiguring fails, the old bitmap is recycled and dropped before the new
				// allocation to lower peak memory; an OutOfMemoryError from createBitmap reaches
				// the caller.
				bitmap.recycle();
				bitmap = null;
				System.gc();
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch (IllegalArgumentException e) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		}
	}
}
