package com.obnomex.pdf.tools;

import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.search.SearchCallback;
import com.obnomex.pdf.search.SearchResult;
import com.obnomex.pdf.search.SearchTask;

import java.util.List;

/**
 * Hears a running search page by page. Calls come from the search thread.
 */
public interface SearchListener extends SearchCallback {

	void onPageSearchStarted(SearchTask task, RenderedPage page, List<SearchResult> resultsSoFar);

	void onPageResultsFound(SearchTask task, List<SearchResult> pageResults, List<SearchResult> allResults);

	void onSearchFinished(SearchTask task, List<SearchResult> allResults);

}
