package com.obnomex.baseapp;

/**
 * Runnable for jumping to a page index in the reader.
 */
class PageJumpTask implements Runnable {
	final MPReaderActivity readerActivity;
	final int pageIndex;

	PageJumpTask(MPReaderActivity readerActivity, int pageIndex) {
		this.readerActivity = readerActivity;
		this.pageIndex = pageIndex;
	}

	@Override
	public void run() {
		// pageIndex goes to the pages recycler unchanged, with no range check here.
		readerActivity.pagesRecycler.smoothScrollToPosition(pageIndex);
	}
}
