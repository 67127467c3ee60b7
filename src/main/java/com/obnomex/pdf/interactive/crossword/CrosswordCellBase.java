/*
 * Abstract ObjectDetector subclass that adds nothing of its own and only passes a DetectionConfig
 * on to the parent constructor.
 */
package com.obnomex.pdf.interactive.crossword;

import com.obnomex.pdf.interactive.DetectionConfig;
import com.obnomex.pdf.interactive.ObjectDetector;

public abstract class CrosswordCellBase extends ObjectDetector {

	public CrosswordCellBase(DetectionConfig config) {
		super(config);
	}
}
