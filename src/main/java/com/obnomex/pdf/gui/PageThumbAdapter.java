/*
 * An adapter that reads the page array from the activity on every call instead of keeping a copy,
 * so count and content follow whatever the activity holds. Items are keyed by raw page index.
 * Layout and holder creation are separate methods so they can be overridden.
 */
package com.obnomex.pdf.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.RenderedPage;

import de.motorpresse.ams.digimagkiosk.R;

public class PageThumbAdapter extends RecyclerView.Adapter {

	private PdfReaderActivity activity;
	
	public PageThumbAdapter(PdfReaderActivity activity) {
		this.activity = activity;
		// Stable ids depend on getItemId giving each page a distinct value; here that is its raw
		// page index.
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		RenderedPage[] pages = activity.getPages();
		return pages != null ? pages.length : 0;
	}

	@Override
	public long getItemId(int position) {
		RenderedPage page = getPage(position);
		return page != null ? page.getRawPageIdx() : RecyclerView.NO_ID;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false));
	}

	@Override
	public int getItemViewType(int position) {

		RenderedPage page = getPage(position);
		// Single pages get type 1 and all others type 0. Both types inflate the same layout.
		return page != null && page.isSinglePage() ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		PageThumbHolder h = (PageThumbHolder) holder;
		h.bind(getPage(position), activity);
	}

	public int getItemLayoutId() {
		return R.layout.pdf_page_thumb_item;
	}
	
	public PageThumbHolder createHolder(View v) {
		return new PageThumbHolder(v);
	}

	public RenderedPage getPage(int pos) {
		// Out-of-range positions and a missing page array give null instead of an exception, and
		// PageThumbHolder.bind clears the row for null.
		return activity.getPages() != null && pos >= 0 && pos < activity.getPages().length ? activity.getPages()[pos] : null;
	}
}
