/*
 * Builds the default tuning values for object detection as a JSON object, so detectors read them
 * by key and callers can replace single entries with put.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONObject;

public class DetectionConfig extends JSONObject {
    protected DetectionConfig() {
        super();
    }

    /**
     * Returns null instead of throwing if any put fails.
     */
    public static DetectionConfig defaults() {
        try {
            DetectionConfig result = new DetectionConfig();

            result.put("minBoxWidth", 0.01f);

            result.put("scanRadius", 0.05f);

            result.put("startCellMinBgMainColorCoverage", 0.15f);
            result.put("startCellMinBgColorTotalCoverage", 0.7f);
            // The start-cell group uses stricter step and total coverage thresholds (0.9 and 0.98)
            // than the next-cell group (0.8 and 0.9); its other values are the same.
            result.put("startCellMinStepBgCoverage", 0.9f);
            result.put("startCellMinTotalBgCoverage", 0.98f);
            result.put("startCellMainBgColorTolerance", 50);

            result.put("nextCellMinBgMainColorCoverage", 0.15f);
            result.put("nextCellMinBgColorTotalCoverage", 0.7f);
            result.put("nextCellMinStepBgCoverage", 0.8f);
            result.put("nextCellMinTotalBgCoverage", 0.9f);
            result.put("nextCellMainBgColorTolerance", 50);

            result.put("numScanPointsHorizontal", 30);
            result.put("numScanPointsVertical", 40);
            result.put("divide", 10);

            return result;
        } catch (Throwable e) {
            return null;
        }
    }
}
