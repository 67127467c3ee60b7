package com.obnomex.pdf.engine.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A decoded media image of a page (a gallery photo) and the part of it to draw.
 */
public class PageBitmap {
	private final Bitmap bitmap;
	private final Rect srcRect;

	public PageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Rect getSrcRect() {
		return srcRect;
	}

	public int getByteCount() {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
