/*
 * Marker type with no members; PageSpread.findHitsAt casts it to PageFragment.
 */
package com.obnomex.pdf.engine;

public interface PageContainer {
	
}
