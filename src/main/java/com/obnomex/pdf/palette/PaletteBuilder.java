/*
 * Counts how often each pixel value occurs in a rectangle of a value grid, puts the most frequent
 * values into a palette, and marks each value from 0 to 255 that lies within the tolerance of a
 * palette entry as selected. The constructor does all of the work in a fixed order: clamp the
 * region, fill and sort the histogram, choose the palette, widen the selection, then clear values
 * 0 to 99. colorRatio and isInPalette only read that finished state. Pixel values index 256-entry
 * arrays, so they must lie in 0 to 255.
 */
package com.obnomex.pdf.palette;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Builds a histogram of the pixel values of an image region and marks the dominant values,
 * plus all values close to them, as selected.
 */
class PaletteBuilder {
    /**
     * Share of pixels in the given region whose value is selected, or NaN if the region
     * does not lie inside the image.
     */
    public final float colorRatio(int[][] pixel, int x, int y, int width, int height) {
        int colorCount = 0;
        int columns = pixel[0].length;
        int rows = pixel.length;
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return Float.NaN;
        }
        // right and bottom are exclusive, so a region that ends exactly on the edge (right ==
        // columns) is still accepted.
        int right = x + width;
        int bottom = y + height;
        if (right > columns || bottom > rows) {
            return Float.NaN;
        }
        // The requested area equals the number of visited pixels because the region was checked to
        // fit; a zero width or height gives 0/0, which is NaN.
        float area = width * height;
        // y doubles as the row cursor and runs from the region's top to bottom - 1.
        while (y < bottom) {
            for (int column = x; column < right; column++) {
                // The pixel value indexes selected directly, so a value outside 0..255 throws
                // ArrayIndexOutOfBoundsException.
                if (this.selected[pixel[y][column]]) colorCount++;
            }
            y++;
        }
        return ((float) colorCount) / area;
    }

    public PaletteBuilder(int[][] pixels, int x, int y, int width, int height, double threshold, double d, int iColorSimilarityThreshold) throws Exception {
        // A negative origin is first moved to 0. A region that overruns the image is then shifted
        // back by the overrun so it keeps its size; for example, an image 100 wide with x=90 and
        // width=20 gives x=80.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // shift the region back inside the image
        int overflow = x + width - pixels[0].length;
        if (overflow > 0) {
            x -= overflow;
        }
        overflow = y + height - pixels.length;
        if (overflow > 0) {
            y -= overflow;
        }
        this.threshold = threshold;
        this.tolerance = iColorSimilarityThreshold;
        // 256 rows of [value, count]; while counting, only the first colorCount rows are in use.
        this.histogram = (int[][]) Array.newInstance(int.class, new int[]{256, 2});
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                int iPixel = pixels[row][column];
                int iHistoIndex = 0;
                // This is a linear search of the used rows. It leaves iHistoIndex == colorCount
                // when the value is new, which is also the index of the next free row.
                while (iHistoIndex < this.colorCount) {
                    if (this.histogram[iHistoIndex][0] == iPixel) {
                        int[] entry = this.histogram[iHistoIndex];
                        entry[1] = entry[1] + 1;
                        break;
                    } else {
                        iHistoIndex++;
                    }
                }
                if (iHistoIndex < this.colorCount) {
                    continue;
                } else if (this.colorCount >= 256) {
                    throw new Exception("Too many colors for reasonable crossword histogram");
                } else {
                    this.colorCount++;
                    this.histogram[iHistoIndex][0] = iPixel;
                    this.histogram[iHistoIndex][1] = 1;
                }
            }
        }
        // most frequent values first
        Arrays.sort(this.histogram, new Comparator<int[]>() {
            @Override
            public int compare(int[] i1, int[] i2) {
                // All 256 rows are sorted by count, descending. Unused rows have count 0 and sink
                // behind the used ones, so rows 0..colorCount-1 are still the used rows
                // afterwards.
                return i2[1] - i1[1];
            }
        });
        this.frequencies = new float[this.colorCount];
        this.selected = new boolean[256];
        this.palette = new int[256];
        // Shares are taken of the requested area; for example, counts 60, 30 and 10 in a 10x10
        // region give 0.6, 0.3 and 0.1.
        float tot = (float) (width * height);
        for (int iHistoIndex = 0; iHistoIndex < this.colorCount; iHistoIndex++) {
            this.frequencies[iHistoIndex] = ((float) this.histogram[iHistoIndex][1]) / tot;
            // A value joins the palette once its share reaches threshold, and the paletteSize == 0
            // test admits the most frequent value even below it. With threshold 0.2 and the shares
            // 0.6, 0.3 and 0.1, the first two join.
            if (this.frequencies[iHistoIndex] >= threshold || this.paletteSize == 0) {
                this.coverage += this.frequencies[iHistoIndex];
                int iPixel = this.histogram[iHistoIndex][0];
                this.selected[iPixel] = true;
                int[] entries = this.palette;
                int index = this.paletteSize;
                this.paletteSize = index + 1;
                entries[index] = iPixel;
            }
        }

        for (int iHistoIndex = 0; iHistoIndex < this.colorCount; iHistoIndex++) {
            int iPixel = this.histogram[iHistoIndex][0];
            if (isInPalette(iPixel)) {
                this.coverage += this.frequencies[iHistoIndex];
                this.selected[iPixel] = true;
            }
        }
        // This selects every value 0..255 near a palette entry, including values that never occur
        // in the region.
        for (int iNotAssignedColor = 0; iNotAssignedColor < 256; iNotAssignedColor++) {
            if (isInPalette(iNotAssignedColor)) {
                this.selected[iNotAssignedColor] = true;
            }
        }
        // Runs last, so values 0 to 99 stay unselected whatever the palette holds.
        for (int iNotAssignedColor = 0; iNotAssignedColor < 100; iNotAssignedColor++) {
            this.selected[iNotAssignedColor] = false;
        }
    }

    public final boolean isInPalette(int iColor) {
        for (int i = 0; i < this.paletteSize; i++) {
            // The comparison is strict: with tolerance 10 and entry 200, values 191 to 209 match,
            // and a tolerance of 0 matches nothing, not even the entry itself.
            if (Math.abs(this.palette[i] - iColor) < this.tolerance) return true;
        }
        return false;
    }

    /**
     * Indexed by pixel value 0..255 and read by colorRatio.
     */
    boolean[] selected;
    /**
     * Palette values in descending frequency order; only the first paletteSize entries are valid.
     */
    int[] palette;
    int paletteSize;
    int[][] histogram;
    double threshold;

    int colorCount = 0;
    float[] frequencies;
    float coverage;
    int tolerance;
}
