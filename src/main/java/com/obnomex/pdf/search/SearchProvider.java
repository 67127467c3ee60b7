/*
 * Contract for a search backend: reports availability and starts a query search.
 */
package com.obnomex.pdf.search;

public interface SearchProvider {
	
	boolean isAvailable();
	
	SearchTask search(String query, SearchCallback callback);
	
}
