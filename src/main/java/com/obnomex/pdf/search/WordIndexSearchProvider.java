/*
 * Searches per-page JSON word indexes kept in a "wordindex" directory for a PDF document. The
 * provider is available only when that directory holds at least one file accepted by the JSON
 * filter. search cancels any previous task and starts a thread that walks the pages in order,
 * calls searchPage for each and reports per-page and cumulative results to the callback as a
 * SearchListener. searchPage loads and caches each page's index on first use, then finds every
 * case-insensitive occurrence of the query.
 */
package com.obnomex.pdf.search;

import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.tools.SearchListener;
import com.obnomex.util.FileUtils;
import com.obnomex.util.FontLoader;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordIndexSearchProvider implements SearchProvider {

	private File indexDir;
	private boolean indexed = false;
	/**
	 * Default snippet length, replaced from resources in the constructor.
	 */
	private int minCharsInResult = 80;
	private RenderedPage[] pages;
	private PageTextIndex[] pageIndexes;
	private SearchThread currentTask = null;
	
	
	public WordIndexSearchProvider(File indexParentDir, PdfDocument document) {
		super();
		try {
			this.pages = document.getPages();
			this.pageIndexes = new PageTextIndex[pages.length];
			indexDir = new File(indexParentDir, "wordindex" );
			indexed = indexDir.isDirectory() && indexDir.exists();
			if(indexed) {
				indexed = indexDir.listFiles(FileUtils.JSON_FILTER).length > 0;
			}
			
			minCharsInResult = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);
			
		} catch(Throwable e) {
			// Any failure during setup, including reading resources, leaves the provider
			// unavailable.
			Log.e(WordIndexSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", e);
			indexed = false;
		}		
	}

	@Override
	public SearchTask search(String query, SearchCallback callback) {
		// Only the newest task keeps running; the cancelled one stops before its next page.
		if(currentTask != null) {
			currentTask.cancel();
		}
		currentTask = new SearchThread(query, callback);
		return currentTask;
	}

	@Override
	public boolean isAvailable() {
		return indexed;
	}


	

	
	public List<SearchResult> searchPage(int pageIndex, String query) {
		
		ArrayList<SearchResult> out = new ArrayList<SearchResult>();
		// Out-of-range page indexes yield an empty list.
		if(pageIndex >= 0 && pageIndex < pageIndexes.length) {
			PageTextIndex indexNullOrNotFoundFile = pageIndexes[pageIndex];
			if(indexNullOrNotFoundFile == null) {
				// Index files are numbered from 1, so page 0 reads "1.json".
				File fileIndex = new File(indexDir, (pageIndex + 1) + ".json");
				indexNullOrNotFoundFile = new PageTextIndex();
				
				try {
					String indexJsonString = FontLoader.readText(fileIndex);
					JSONObject indexJsonObject = new JSONObject(indexJsonString);
					JSONArray words = indexJsonObject.getJSONArray("words");
					float pageWidth = (float) indexJsonObject.getDouble("pageWidth");
					float pageHeight = (float) indexJsonObject.getDouble("pageHeight");
					indexNullOrNotFoundFile.rects = new PdfTextRect[words.length()];
					
					for (int i = 0; i < words.length(); i++) {
						JSONObject wordJsonObject = words.getJSONObject(i);
						String text = wordJsonObject.getString("t");
						// Each word's offset in searchText is taken before appending, and a space
						// follows every word in both builders; the snippet later reads displayText
						// at these same offsets.
						int pageTextIndex = indexNullOrNotFoundFile.searchText.length();
						indexNullOrNotFoundFile.searchText.append(text.toLowerCase());
						indexNullOrNotFoundFile.searchText.append(' ');
						indexNullOrNotFoundFile.displayText.append(text);
						indexNullOrNotFoundFile.displayText.append(' ');
						float left = Float.parseFloat(wordJsonObject.getString("x1"));
						float top_ = Float.parseFloat(wordJsonObject.getString("y1"));
						float right_ = Float.parseFloat(wordJsonObject.getString("x2"));
						float bottom = Float.parseFloat(wordJsonObject.getString("y2"));
						// index coordinates have their origin at the bottom of the page
						float top = pageHeight - top_;
						float bottom_ = pageHeight - bottom;
						
						// min and max keep top above bottom whatever the order of y1 and y2. E.g.
						// page height 800 with y1 700 and y2 680 gives top 100 and bottom 120.
						indexNullOrNotFoundFile.rects[i] = new PdfTextRect(
								text, 
								pageTextIndex, 
								pageWidth, 
								pageHeight, 
								left, 
								Math.min(top, bottom_), 
								right_, 
								Math.max(top, bottom_));
					}
				} catch (Throwable e) {
					// A missing or malformed file leaves an empty index. It is still cached, so
					// the page is not read again and never matches.
					indexNullOrNotFoundFile.rects = new PdfTextRect[0];
					indexNullOrNotFoundFile.searchText.setLength(0);
				}
				
				pageIndexes[pageIndex] = indexNullOrNotFoundFile;
			}
			
			final PageTextIndex index = indexNullOrNotFoundFile;
			String queryLowerCase = query.toLowerCase();
			int searchOffsetFrom = index.searchText.indexOf(queryLowerCase);
			
			ArrayList<PdfTextRect> resultRects = new ArrayList<>();
			while(searchOffsetFrom >= 0) {
				resultRects.clear();
				
				// the word containing the match start is the one before the first word starting after it
				int startIndex = -1;
				// E.g. with word offsets 0, 4 and 13 and a match at 6, index 2 is the first word
				// starting past 6, so the match begins in word 1.
				for (int i = 0; i < index.rects.length; i++) {
					if(index.rects[i].pageIndex > searchOffsetFrom) {
						startIndex = i > 0? i - 1 : i;
						break;
					}
				}
				// If no word starts after the match, the match lies in the last word.
				if(startIndex < 0)
					startIndex = index.rects.length - 1;
				
				int searchEndOffset = searchOffsetFrom + query.length();
				// Collects the following words that begin before the match ends.
				for (int i = startIndex; i < index.rects.length; i++) {
					if(index.rects[i].pageIndex < searchEndOffset)
						resultRects.add(index.rects[i]);
					else
						break;
				}
				
				
				final SearchResult result = new SearchResult(
						query,
						searchOffsetFrom, 
						index.displayText.substring(searchOffsetFrom, Math.min(searchOffsetFrom + minCharsInResult, index.displayText.length())),
						pages[pageIndex],
						resultRects.toArray(new PdfTextRect[resultRects.size()])
						);
				// Resuming one character later also finds overlapping matches, e.g. "aa" twice in
				// "aaa".
				searchOffsetFrom = index.searchText.indexOf(queryLowerCase, searchOffsetFrom + 1);
				out.add(result);
			}
		}
		
		return out;
	}

	
	
	private class SearchThread extends Thread implements SearchTask {
		
		private boolean cancelled = false;
		private List<SearchResult> results = new ArrayList<SearchResult>();
		private String query;
		private SearchCallback listener;
		
		SearchThread(String query, SearchCallback listener) {
			this.query = query;
			this.listener = listener;
			
			// The thread starts as soon as it is constructed, so search returns a task that is
			// already running.
			this.start();
		}
		
		@Override
		public String getQuery() {
			return query;
		}


		@Override
		public void cancel() {
			cancelled = true;
		}
		
		
		@Override
		public void run() {
			
			// Pages come from the activity's current document, not the pages given to the
			// constructor; without a document the thread ends without any callback.
			if(PdfReaderActivity.getDocument() == null)
				return;
			
			RenderedPage[] pages = PdfReaderActivity.getDocument().getPages();
			
			for (int i = 0; i < pages.length; i++) {
				
				// Cancellation is checked before each page and again before each notification, so
				// once the flag is seen no further callback is made.
				if(cancelled)
					return;
				
				// The callback must be a SearchListener, or this cast throws; the results passed
				// along accumulate across pages.
				if(listener != null)
					((SearchListener) listener).onPageSearchStarted(this, pages[i], this.results);
				
				List<SearchResult> searchPage = searchPage(i, query);
				
				results.addAll(searchPage);
				
				if(listener != null && !cancelled)
					((SearchListener) listener).onPageResultsFound(this, searchPage, this.results);
			}
			
			if(listener != null && !cancelled)
				((SearchListener) listener).onSearchFinished(this, this.results);
		}
		
	}
}
