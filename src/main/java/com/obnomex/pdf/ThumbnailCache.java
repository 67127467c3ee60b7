/*
 * Maps page indexes to JPEG thumbnail files named <index>.thumb in a cache subdirectory, memoizing
 * File objects for indexes 1 to 1023; other indexes get a new File on each call.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailCache {


	protected File[] cacheFiles = new File[1024];
	protected File cacheDir;

	protected ThumbnailCache(File baseDir) {
		cacheDir = new File(baseDir, "cache/");
		// mkdir creates only the last level, so baseDir must already exist.
		if (!cacheDir.exists()) cacheDir.mkdir();
	}
	
	/**
	 * Returns null instead of throwing when construction fails.
	 */
	public static ThumbnailCache create(File baseDir) {
		try {
			return new ThumbnailCache(baseDir);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public File getThumbFile(int pageIdx) {
		
		File file = (pageIdx > 0 && pageIdx < 1024) ? cacheFiles[pageIdx] : null;
		
		if (null != file)
			return file;
		
		file = new File(cacheDir, Integer.toString(pageIdx)+".thumb");
		
		if (pageIdx > 0 && pageIdx < 1024)
			cacheFiles[pageIdx] = file;
		
		return file;
	}
	
	public boolean hasThumb(int pageIndex) {
		return getThumbFile(pageIndex).exists();
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 80, overwriting any existing thumb; errors are
	 * swallowed without being reported.
	 */
	public void saveThumb(int pageIndex, Bitmap bitmap) {
		
		FileOutputStream os = null;
		
		try {
			File file = getThumbFile(pageIndex);
			os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
		} catch (Throwable e) {
			
		} finally {
			try {
				os.close();
			} catch (Throwable e) {}
		}
	}
}
