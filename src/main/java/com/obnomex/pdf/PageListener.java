/*
 * Callback notified with a reader page event and a boolean flag.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.ReaderState.PageEvent;

public interface PageListener {

	void onPageChanged(PageEvent event, boolean b);
	
}
