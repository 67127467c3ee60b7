/*
 * Loads a page map from "PagesMap.json" in the given directory and builds one PageEntry per page,
 * each pointing at its per-page PDF and PNG thumbnail in that directory. toJson builds the same
 * map shape from RenderedPage sizes, and its Box string format matches what PageEntry parses.
 * PageEntry is an inner class: it reads the outer dir and cacheDir, and checkRendered writes into
 * the shared renderedFlags array at the entry's 0-based index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.FontLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageCache {
	protected int pageCount = 0;
	protected PageEntry[] pages;
	protected File cacheDir;
	protected File dir;
	
	protected boolean[] renderedFlags;


	public PageCache(File dir) throws  JSONException {
		this.dir = dir;

		// mkdir creates only this last level, so dir itself must already exist for the cache
		// folder to appear.
		cacheDir = new File(this.dir, "cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}

		String docName = dir.getName();
		String content = FontLoader.readText(new File(
				dir, "PagesMap.json"));

		JSONObject pagesMap = new JSONObject(content);
		// pageCount is the number of top-level keys, and the loop then requires keys "1" through
		// pageCount; getJSONObject throws JSONException if any of them is missing or not an
		// object.
		pageCount = pagesMap.length();
		renderedFlags = new boolean[pageCount];
		pages = new PageEntry[pageCount];

		for (int i = 0; i < pageCount; i++) {
			PageEntry entry = new PageEntry(i, docName, pagesMap
					.getJSONObject(Integer.toString(i + 1)));
			pages[i] = entry;

		}
	}


	/**
	 * Physical page i gets PageNumber i+1, and RealPageNumber advances by one per page or by two
	 * for a page wider than tall, which also gets SecondPageNumber. Example: portrait, landscape,
	 * portrait gives RealPageNumber 1, 2 (second 3), 4. Any throwable is printed and turns the
	 * result into null.
	 */
	public static JSONObject toJson(RenderedPage[] pages) {
		try {
			JSONObject map = new JSONObject();

			int realPageIdx = 1;
			for (int i = 0; i < pages.length; i++) {
				RenderedPage p = pages[i];
				boolean isDoublePage = p.docWidth > p.docHeight;

				int physicalPageIdx = i + 1;
				JSONObject m = new JSONObject();
				m.put("PageNumber", physicalPageIdx);
				m.put("RealPageNumber", realPageIdx++);
				m.put("DoublePage", isDoublePage);
				// Written as "{{0, 0}, {w,h}}"; PageEntry strips spaces and braces and splits on
				// commas to read it back.
				m.put("Box", "{{0, 0}, {" + p.docWidth + "," + p.docHeight
						+ "}}");

				if (isDoublePage) {
					m.put("SecondPageNumber", realPageIdx++);
				}
				map.put(Integer.toString(physicalPageIdx), m);
			}

			return map;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Linear search by the PageNumber read from JSON, not by array position; null when no entry
	 * matches.
	 */
	public PageEntry findPage(int pageNumber) {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].pageNumber == pageNumber) {
				return pages[i];
			}
		}
		
		return null;	
	}
	
	
	/**
	 * index is 0-based; values outside 0..pageCount-1 throw ArrayIndexOutOfBoundsException.
	 */
	public PageEntry getPage(int index) {
		return pages[index];
	}

	public int getPageCount() {
		return pageCount;
	}


	/**
	 * Returns the live array that checkRendered updates, not a snapshot.
	 */
	public boolean[] getRenderedFlags() {
		return renderedFlags;
	}


	public class PageEntry {
		protected int index;
		protected int pageNumber;
		protected int[] realPages;
		protected boolean doublePage;
		protected String docName;
		protected Rect box;


		protected File pdfFile;
		protected File thumbFile;

		protected boolean rendered = false;

		public PageEntry(int index, String docName, JSONObject map)
				throws  JSONException {
			this.docName = docName;
			this.index = index;
			this.pageNumber = map.getInt("PageNumber");

			// Files are "<docName>.<pageNumber>.pdf" and "Page_<pageNumber>.png" directly inside
			// dir.
			pdfFile = new File(dir, String.format("%1$s.%2$s.pdf", this.docName,
					pageNumber));
			thumbFile = new File(dir, String.format("Page_%1$s.png",
					pageNumber));

			int realPage = map.getInt("RealPageNumber");
			this.doublePage = map.getBoolean("DoublePage");
			// A double page covers two consecutive real page numbers starting at RealPageNumber.
			if (doublePage) {
				realPages = new int[2];
				realPages[0] = realPage;
				realPages[1] = realPage + 1;
			} else {
				realPages = new int[1];
				realPages[0] = realPage;
			}

			String boxS = map.getString("Box");
			// Example: "{{0, 0}, {595,842}}" becomes "0,0,595,842" and then Rect(0, 0, 595, 842);
			// Rect takes left, top, right, bottom.
			String[] a = boxS.replace(" ", "").replace("{", "").replace("}", "")
					.split(",");
			this.box = new Rect(Integer.parseInt(a[0]), Integer.parseInt(a[1]),
					Integer.parseInt(a[2]), Integer.parseInt(a[3]));

		}

		public int getPageNumber() {
			return pageNumber;
		}

		public int getDisplayNumber() {
			return pageNumber;
		}

		public boolean isRendered() {
			return rendered;
		}

		/**
		 * Rendered is true when the PDF exists and either there is no PNG or the PNG was renamed
		 * into cacheDir as "<pageNumber-1>.thumb". After a successful move the PNG is gone, so
		 * later calls take the else branch. If the PDF is missing, rendered keeps its previous
		 * value.
		 */
		public boolean checkRendered() {			
			if (pdfFile.exists()) {
				if (thumbFile.exists()) {
					File f = new File(cacheDir, String.format("%1$s.thumb",
							pageNumber - 1));
					rendered =  thumbFile.renameTo(f);
				}  else {
					rendered = true;
				}
			} 

			renderedFlags[index] = rendered;
			return rendered;
		}

	}
}
