/*
 * Glide factory that builds a fresh PdfUriLoader on each build call, which also re-reads the
 * shared thumbnail width threshold; teardown has nothing to release.
 */
package com.obnomex.pdf.glide;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;

/**
 * Creates new {@link PdfUriLoader} instances
 */
public class PdfUriLoaderFactory implements ModelLoaderFactory<String, PdfServiceBitmapInputStream> {

	@Override
	public ModelLoader<String, PdfServiceBitmapInputStream> build(MultiModelLoaderFactory multiFactory) {
		return new PdfUriLoader();
	}

	@Override
	public void teardown() {
	}

}
