package com.obnomex.pdf.search;

/**
 * Receiver of search progress; implementations are notified as a SearchListener.
 */
public interface SearchCallback {

}
