/*
 * Rectangular interactive object with no extra data, whose ID is built from its type name and
 * page-space bounds.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxObject extends InteractiveObject {
    public BoxObject(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    public String p_computeId() {
        // For example, a BOX with bounds 10, 20, 110, 60 yields io_BOX_10_20_110_60.
        return "io_" + InteractiveObject.typeName(this.type) + "_" + this.left + "_" + this.top + "_" + this.right + "_" + this.bottom;
    }

    @Override
    protected JSONObject buildSpecData() {
        return null;
    }
}
