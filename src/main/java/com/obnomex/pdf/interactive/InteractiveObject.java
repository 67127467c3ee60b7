/*
 * Base for rectangles found on a PDF page, kept in page coordinates together with the page size
 * they refer to. scaleTo maps those bounds to a display size, and contains and the center getters
 * read only the scaled values, so scaleTo must run first or they see zeros. Subclasses supply the
 * ID and any type-specific data. toJson writes the same page, b and type fields the JSON
 * constructor reads, and adds hash and optional specData.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject {
    protected int pageWidth, pageHeight;
    protected int left, top, right, bottom;

    protected double scaleX, scaleY;
    protected int scaledLeft, scaledRight, scaledTop, scaledBottom;

    protected boolean selected;

    protected String cachedId;
    protected ObjectType type;
    protected Object tag;

    public InteractiveObject(ObjectType type) {
        this.scaleX = this.scaleY = 1;
        this.selected = false;
        this.type = type;
    }

    /**
     * Expects page with w and h, type, and b as [left, top, right, bottom]; a missing key throws
     * JSONException, and any type other than CROSSWORD becomes BOX.
     */
    public InteractiveObject(JSONObject json) throws JSONException {
        JSONObject page = json.getJSONObject("page");
        ObjectType type = json.getString("type").equals("CROSSWORD") ? ObjectType.CROSSWORD : ObjectType.BOX;

        int pw = page.getInt("w");
        int ph = page.getInt("h");

        JSONArray bounds = json.getJSONArray("b");

        int l = bounds.getInt(0);
        int t = bounds.getInt(1);
        int r = bounds.getInt(2);
        int b = bounds.getInt(3);

        this.scaleX = this.scaleY = 1;
        this.selected = false;
        this.type = type;

        // Bounds from JSON are taken as they are, without validation
        this.pageWidth = pw;
        this.pageHeight = ph;
        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;
    }

    /**
     * The default branch cannot be reached with the two current constants, and a null argument
     * throws NullPointerException from the switch.
     */
    public static String typeName(ObjectType objType) {
        switch (objType) {
            case BOX:
                return "BOX";
            case CROSSWORD:
                return "CROSSWORD";
            default:
                return "BOX";
        }
    }

    public void select() {
        this.selected = true;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    /**
     * Edges are inclusive, so a point exactly on the scaled border counts as inside.
     */
    public boolean contains(float x, float y) {
        return y >= scaledTop && y <= scaledBottom && x >= scaledLeft && x <= scaledRight;
    }

    public boolean acceptsSpec(JSONObject spec) {
        return true;
    }

    public String getId() {
        // The ID is computed once and cached, so later bound changes don't update it, while toJson
        // calls p_computeId directly.
        if (this.cachedId == null) {
            this.cachedId = p_computeId();
        }

        return cachedId;
    }

    public abstract String p_computeId();

    public Object getTag() {
        return tag;
    }

    public ObjectType getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getCenterX() {
        // Shifting right by one halves the sum and rounds down: scaled edges 3 and 8 give 11 >> 1
        // = 5.
        return (this.scaledLeft + this.scaledRight) >> 1;
    }

    public int getCenterY() {
        return (this.scaledTop + this.scaledBottom) >> 1;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected void setBounds(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        // Equal edges are accepted, so a zero-width or zero-height box is valid; page sizes must
        // be at least 1.
        if (left > right || top > bottom || pageHeight < 1 || pageWidth < 1) {
            throw new IllegalArgumentException();
        }
    }

    public void scaleTo(int width, int height) {
        // For example, page width 600 drawn at 1200 gives scaleX 2.0, so left 101 becomes
        // scaledLeft 202; each edge is rounded to the nearest pixel.
        this.scaleX = (double)width / (double)this.pageWidth;
        this.scaleY = (double)height / (double)this.pageHeight;

        this.scaledLeft = (int)Math.round((double)this.left * this.scaleX);
        this.scaledTop = (int)Math.round((double)this.top * this.scaleY);
        this.scaledRight = (int)Math.round((double)this.right * this.scaleX);
        this.scaledBottom = (int)Math.round((double)this.bottom * this.scaleY);

        Math.round((double)this.pageWidth * this.scaleX);
        Math.round((double)this.pageHeight * this.scaleY);
    }

    public enum ObjectType {
        BOX, CROSSWORD
    }

    protected abstract JSONObject buildSpecData() throws JSONException;

    public JSONObject getSpecData() throws JSONException {
        return null;
    }

    public final JSONObject toJson() {
        try {
            JSONObject result = new JSONObject();

            result.put("type", InteractiveObject.typeName(this.type));

            JSONObject page = new JSONObject();
            page.put("w", this.pageWidth);
            page.put("h", this.pageHeight);
            result.put("page", page);

            JSONArray bounds = new JSONArray();
            bounds.put(this.left);
            bounds.put(this.top);
            bounds.put(this.right);
            bounds.put(this.bottom);
            result.put("b", bounds);

            result.put("hash", this.p_computeId());

            JSONObject specData = this.buildSpecData();

            if (specData != null) {
                result.put("specData", specData);
            }

            return result;
        } catch (Throwable e) {
            return null;
        }
    }
}
