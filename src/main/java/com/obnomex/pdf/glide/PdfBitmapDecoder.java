package com.obnomex.pdf.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.n.d.j;
import com.bumptech.glide.load.n.d.q;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

/**
 * File-backed streams are decoded with BitmapFactory. Other streams are read into a pooled
 * ARGB_8888 bitmap of the size the stream reports.
 */
public class PdfBitmapDecoder implements ResourceDecoder {

	protected BitmapPool bitmapPool;

	protected q fitCenter = new q();
	protected j centerCrop = new j();
	protected com.bumptech.glide.load.n.d.i centerInside = new com.bumptech.glide.load.n.d.i();

	public PdfBitmapDecoder(BitmapPool bitmapPool) {
		this.bitmapPool = bitmapPool;
	}

	@Override
	public boolean handles(Object source, Options options) {
		// Accepts every source. Anything other than a PdfServiceBitmapInputStream throws
		// ClassCastException.
		PdfServiceBitmapInputStream stream = (PdfServiceBitmapInputStream) source;
		return true;
	}

	@Override
	public Resource decode(Object source, int width, int height, Options options) throws IOException {
		PdfServiceBitmapInputStream stream = (PdfServiceBitmapInputStream) source;
		Option<DownsampleStrategy> factoryOption = DownsampleStrategy.OPTION;
		DownsampleStrategy scaleType = options.get(factoryOption);

		Bitmap bitmap;
		if (stream.getFile() != null)
			bitmap = BitmapFactory.decodeFile(stream.getFile().getAbsolutePath());
		else {
			bitmap = bitmapPool.c(stream.getBitmapWidth(), stream.getBitmapHeight(), Bitmap.Config.ARGB_8888);
			stream.readBitmap(bitmap);
		}



		Resource output = BitmapResource.obtain(bitmap, bitmapPool);
		// Resizing happens only when the size differs from the request and the strategy is one of
		// the three below. Otherwise the bitmap keeps its decoded size.
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			if (scaleType == DownsampleStrategy.a)
				output = fitCenter.b(App.getInstance(), output, width, height);
			else if (scaleType == DownsampleStrategy.b)
				output = centerCrop.b(App.getInstance(), output, width, height);
			else if (scaleType == DownsampleStrategy.c)
				output = centerInside.b(App.getInstance(), output, width, height);
		}

		return output;
	}
}
