/*
 * Handle to a started search, exposing its query and cancellation.
 */
package com.obnomex.pdf.search;

public interface SearchTask {
	
	String getQuery();
	void cancel();

}
