/*
 * A pager fragment that shows one PageSpread, chosen by pageIndex, inside a PdfView. It reads the
 * spread, the current spread, article media and overlay state from the static PdfReaderActivity
 * instance, guarding each read with a null check and many with a catch-all. On selection changes
 * it resets the view layout, passing true when this page's index is greater than the previously
 * viewed one.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.PageMediaList;
import app.media.PageMediaList.Media;

import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.List;

public class PageFragment extends BasePageFragment implements PageContainer,
		PageListener {
	PdfView pdfView;
	PageMediaList pageContent;

	public PageFragment() {
		super();
	}

	@Override
	public void onPageChanged(ReaderState.PageEvent anchorEvent, boolean force) {
	}

	/**
	 * pageSpread comes from the activity and stays null when no activity instance exists yet or
	 * the spread is custom.
	 */
	public PageFragment(int index) {
		pageIndex = index;

		if (PdfReaderActivity.getInstance() != null) {
			pageContent = PdfReaderActivity.getInstance().getArticleData();
		}
		pageSpread = findSpread();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		findSpread();
	}

	/**
	 * The result comes from pdfView.dismissCut(); it is false until onCreateView has created the
	 * view.
	 */
	@Override
	public boolean isZoomed() {
		if (pdfView != null) {
			return pdfView.dismissCut();
		}

		return false;
	}

	@Override
	public void onPageDeselected(final BasePageFragment lastPageViewed) {
		if (pdfView != null) {
			// lastPageViewed must be non-null; the flag is true when moving backwards onto this
			// fragment from a lower index.
			pdfView.resetLayout(pageIndex > lastPageViewed.pageIndex);
			pdfView.postInvalidate();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View rootView = inflater.inflate(
				R.layout.pdf_page_fragment, container, false);

		pdfView = ((PdfView) rootView.findViewById(R.id.pdfView));
		pdfView.setDocument(this);

		// The flag is true when the activity's current spread ends before this spread starts, or
		// is this spread. Example: current logical idxs [2,3] and this [4,5] gives 3 < 4, so true.
		if (getActivitySpread() != null
				&& findSpread() != null) {
			boolean hiRes = getActivitySpread().isBefore(
					findSpread())
					|| isCurrentSpread();
			pdfView.resetLayout(hiRes);
		}
		return rootView;
	}

	@Override
	public void onPageSelected(final BasePageFragment lastPageViewed) {
		if (pdfView != null) {

			// Besides the immediate invalidation, a second redraw is posted one second later.
			pdfView.resetLayout(pageIndex > lastPageViewed.pageIndex);
			pdfView.postInvalidate();
			pdfView.postInvalidateDelayed(1000);

		}
	}



	/**
	 * Returns null when there is no activity instance or the call throws.
	 */
	public PageSpread getActivitySpread() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity.getInstance()
						.getCurrentPageSpread();
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Article data is fetched lazily and kept once found. pageIdx is a raw page index, as passed
	 * by PageSpread.findHitsAt. The method returns null while no data is available.
	 */
	public List<Media> getHotspots(int pageIdx) {
		if (pageContent == null) {
			if (PdfReaderActivity.getInstance() != null) {
				pageContent =  PdfReaderActivity
						.getInstance().getArticleData();
			}
		}

		if (pageContent == null)
			return null;

		return pageContent.getPageMedia(pageIdx);
	}

	/**
	 * Custom spreads are reported as null, so callers treat them like a missing spread.
	 */
	public PageSpread findSpread() {
		PageSpread page = null;
		if (PdfReaderActivity.getInstance() != null) {
			page = PdfReaderActivity
					.getInstance().getPageItem(pageIndex);
		}

		if (page != null && page.isCustom())
			return null;

		return page;
	}

	public PdfView getPdfView() {
		return pdfView;
	}

	public void hideOverlay() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				PdfReaderActivity.getInstance().hideOverlay(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Compares by identity, so only the same PageSpread object counts.
	 */
	public boolean isCurrentSpread() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity
						.getInstance().getCurrentPageSpread() == pageSpread;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Reports the activity's overlay-shown state; false without an activity or on any exception.
	 */
	public boolean isLoaded() {
		try {
			if (PdfReaderActivity.getInstance() != null) {
				return PdfReaderActivity
						.getInstance().isOverlayShown();
			}
		} catch (Exception e) {
		}

		return false;
	}

	public void postRedrawDelayed(int time) {
		if (pdfView != null) {
			pdfView.postInvalidateDelayed(time);
		}
	}

	public void showOverlay() {
		try {
			if (PdfReaderActivity.getInstance() != null) {

				PdfReaderActivity.getInstance().showOverlay(true);
			}
		} catch (Exception e) {
		}
	}



}
