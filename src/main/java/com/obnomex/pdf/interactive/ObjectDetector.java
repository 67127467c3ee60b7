/*
 * One step of a detector chain: it reads the shared config and maps pixel data plus earlier
 * objects to a new object list.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class ObjectDetector {
    public final DetectionConfig config;
    protected ObjectDetector(DetectionConfig config) {
        this.config = config;
    }
    public abstract List<InteractiveObject> detect(int[][] rgbValueArray, List<InteractiveObject> existingObjects);
}
