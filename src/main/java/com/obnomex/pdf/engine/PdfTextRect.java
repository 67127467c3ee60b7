/*
 * A RectF holding the bounds of a text run, together with its text, page index and page size.
 */
package com.obnomex.pdf.engine;

import android.graphics.RectF;

public class PdfTextRect extends RectF {
    public int pageIndex = 0;
    public float pageWidth = 0;
    public float pageHeight = 0;
    public String text=null;

    /**
     * The four trailing floats become left, top, right and bottom in that order.
     */
    public PdfTextRect(String noisyTokenAt, int currentPage, float width,
                       float height, float f, float g, float h, float i) {
        super();
        set(f, g, h, i);
        this.pageWidth = width;
        this.pageHeight = height;
        this.text = noisyTokenAt;
        this.pageIndex = currentPage;
    }



    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth
                + ", pageHeight=" + pageHeight+ ", left=" + left+ ", top=" + top+ ", right=" + right+ ", bottom=" + bottom+ "]";
    }

}
