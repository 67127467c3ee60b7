/*
 * Holds a page index, its engine page, a bitmap and bounds, plus listeners. Listeners are kept as
 * weak keys so collected ones drop out; the add, bulk add and snapshot methods synchronize on the
 * instance.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

public class RenderedPage {
	
	protected Rect pageSize;
	protected int pageIndex;
	protected Rect pageBounds;
	protected com.obnomex.pdf.engine.RenderedPage enginePage;
	protected Bitmap bitmap;
	protected boolean fullPage;
	protected WeakHashMap<PageListener, Void> listeners;
	
	protected int spareInt;
	protected int spareValue;

	/**
	 * Looks up the engine page from the current PdfReaderActivity instance, so that activity must
	 * exist and pageIndex must lie within its pages array; a null listener is skipped.
	 */
	public RenderedPage(int pageIndex, PageListener listener, boolean fullPage) {
		this.pageIndex = pageIndex;
		this.enginePage = PdfReaderActivity.getInstance().getPages()[pageIndex];
		this.listeners = new WeakHashMap<>();
		if (listener != null)
		this.listeners.put(listener, null);
		this.fullPage = fullPage;
		pageSize = new Rect();
		pageBounds = new Rect();
	}

	public synchronized void addListener(PageListener listener) {
		// Null and duplicate listeners are ignored.
		if (listener != null && !this.listeners.keySet().contains(listener)) {
			this.listeners.put(listener, null);
		}
	}

	public synchronized void addListeners(Collection<PageListener> listeners) {
		for(PageListener listener : listeners) {
			addListener(listener);
		}
	}
	
	public Bitmap getBitmap() {
		// A recycled bitmap is dropped and reported as null.
		if (bitmap != null && bitmap.isRecycled())
			bitmap = null;
		return bitmap;
	}
	
	public final Rect getSize() {
		return pageSize;
	}
	
	/**
	 * Returns a copy so callers can iterate while listeners are added or collected.
	 */
	public final synchronized Collection<PageListener> getListeners() {
		ArrayList<PageListener> list = new ArrayList<>();
		for(PageListener listener : this.listeners.keySet()) {
			if (listener != null) list.add(listener);
		}
		return list;
	}
	
	
	public final int getPageIndex() {
		return pageIndex;
	}
	
	public final Rect getBounds() {
		return pageBounds;
	}	
	
	
	public final boolean isFullPage() {
		return fullPage;
	}
}
