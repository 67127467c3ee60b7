/*
 * Decodes the stream from the PDF data fetcher into a pooled Glide bitmap resource, then fits it
 * to the requested size. The bitmap comes either from a thumbnail file on disk or from a pool
 * bitmap that the stream reads into. When the result differs from the requested size, the
 * DownsampleStrategy option picks a FitCenter, CenterCrop or CenterInside transform.
 */
package com.obnomex.pdf.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

import java.io.IOException;

public class PdfBitmapDecoder implements ResourceDecoder {

	protected BitmapPool bitmapPool;

	protected FitCenter fitCenter = new FitCenter();
	protected CenterCrop centerCrop = new CenterCrop();
	protected CenterInside centerInside = new CenterInside();

	public PdfBitmapDecoder(BitmapPool bitmapPool) {
		this.bitmapPool = bitmapPool;
	}

	@Override
	public boolean handles(Object source, Options options) {
		// The cast throws ClassCastException for any other source type; every
		// PdfServiceBitmapInputStream is accepted.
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
			// Reuses a pool bitmap without clearing it, sized to the dimensions the stream
			// reports, and hands it to the stream to read into.
			bitmap = bitmapPool.getDirty(stream.getBitmapWidth(), stream.getBitmapHeight(), Bitmap.Config.ARGB_8888);
			stream.readBitmap(bitmap);
		}



		Resource output = BitmapResource.obtain(bitmap, bitmapPool);
		// Any other strategy, or none, leaves the decoded size. E.g. a 600x900 bitmap requested at
		// 300x300 under FIT_CENTER is scaled by 1/3 to 200x300.
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			if (scaleType == DownsampleStrategy.FIT_CENTER)
				output = fitCenter.transform(App.getInstance(), output, width, height);
			else if (scaleType == DownsampleStrategy.CENTER_OUTSIDE)
				output = centerCrop.transform(App.getInstance(), output, width, height);
			else if (scaleType == DownsampleStrategy.CENTER_INSIDE)
				output = centerInside.transform(App.getInstance(), output, width, height);
		}

		return output;
	}
}
