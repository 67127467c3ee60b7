/*
 * Runs a fixed sequence of detectors over a page's pixel grid and rebuilds interactive objects
 * from JSON. Each detector gets the list the previous one returned, starting from an empty list,
 * so later detectors can extend, filter or replace earlier results.
 */
package com.obnomex.pdf.interactive;

import java.util.ArrayList;
import java.util.List;

import com.obnomex.pdf.interactive.crossword.CrosswordPuzzle;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectorChain {
    protected ObjectDetector[] detectors;
    public DetectorChain(ObjectDetector... detectors) {
        this.detectors = detectors;
    }

    public List<InteractiveObject> detect(int[][] rgbValues) {
        // With no detectors this throws instead of returning an empty list.
        if (this.detectors == null || this.detectors.length == 0) {
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        }

        List<InteractiveObject> result = new ArrayList<>();

        for (int i = 0; i < this.detectors.length; i++) {
            result = this.detectors[i].detect(rgbValues, result);
        }

        return result;
    }

    public List<InteractiveObject> parseObjects(JSONArray arr) {
        try {
            List<InteractiveObject> result = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);

                // A missing or unknown type falls to BoxObject, but the superclass constructor
                // reads type with getString, so an entry without a type still throws.
                InteractiveObject.ObjectType t = o.optString("type", "").equals("CROSSWORD") ?
                        InteractiveObject.ObjectType.CROSSWORD : InteractiveObject.ObjectType.BOX;

                 switch (t) {
                     case CROSSWORD:
                         result.add(new CrosswordPuzzle(o));
                         break;
                     case BOX:
                     default:
                         result.add(new BoxObject(o));
                         break;
                 }
            }

            return result;
        } catch (Throwable e) {
            e.printStackTrace();

            return new ArrayList<>();
        }
    }
}
