package com.obnomex.pdf.palette;

import android.graphics.Rect;

import com.obnomex.pdf.interactive.DetectionConfig;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crossword.CrosswordCellBase;
import com.obnomex.pdf.interactive.crossword.CrosswordPuzzle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Finds crossword grids in a grayscale page image (values 0 to 255, indexed [y][x]).
 * <p>
 * Scan points are spread evenly over the page (numScanPointsHorizontal x numScanPointsVertical).
 * Around each point the light box bounded by darker pixels (darker by at least the
 * MainBgColorTolerance) is a start cell when its sides lie between minBoxWidth and scanRadius of
 * the page width, and the background palette of the box (PaletteBuilder with the startCell*
 * shares) covers enough of it: in total, and along the scan line through the point. From a start
 * cell the grid is followed across the lines to the neighbour cells, which are checked with the
 * nextCell* settings. Three or more connected cells make a CrosswordPuzzle of fillable cells;
 * scan points inside a puzzle already found are skipped.
 */
public class ObjectStoreSource extends CrosswordCellBase {

	/** A grid larger than this many cells a side is not followed further. */
	private static final int MAX_CELLS = 60;

	public ObjectStoreSource(DetectionConfig config) {
		super(config);
	}

	@Override
	public List<InteractiveObject> detect(int[][] pixels, List<InteractiveObject> existingObjects) {
		List<InteractiveObject> result = existingObjects != null ? existingObjects : new ArrayList<InteractiveObject>();
		if (pixels == null || pixels.length == 0 || pixels[0].length == 0 || config == null) {
			return result;
		}
		int h = pixels.length;
		int w = pixels[0].length;
		int nx = Math.max(1, config.optInt("numScanPointsHorizontal", 30));
		int ny = Math.max(1, config.optInt("numScanPointsVertical", 40));
		int minBox = Math.max(3, (int) (config.optDouble("minBoxWidth", 0.01) * w));
		int maxBox = Math.max(minBox + 1, (int) (config.optDouble("scanRadius", 0.05) * w));

		List<Rect> found = new ArrayList<>();
		for (int iy = 0; iy < ny; iy++) {
			int y = (2 * iy + 1) * h / (2 * ny);
			for (int ix = 0; ix < nx; ix++) {
				int x = (2 * ix + 1) * w / (2 * nx);
				if (inside(found, x, y)) {
					continue;
				}
				Rect start = findCell(pixels, x, y, minBox, maxBox, "startCell");
				if (start == null) {
					continue;
				}
				Rect bounds = new Rect();
				CrosswordPuzzle puzzle = followGrid(pixels, start, minBox, maxBox, bounds);
				if (puzzle != null) {
					result.add(puzzle);
					found.add(bounds);
				}
			}
		}
		return result;
	}

	private static boolean inside(List<Rect> rects, int x, int y) {
		for (Rect r : rects) {
			if (r.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The light box around (x, y), right and bottom exclusive, or null when it is no cell.
	 */
	private Rect findCell(int[][] px, int x, int y, int minBox, int maxBox, String prefix) {
		int h = px.length;
		int w = px[0].length;
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return null;
		}
		int bg = px[y][x];
		// the palette never selects values below 100, so darker points are no background
		if (bg < 100) {
			return null;
		}
		int tol = config.optInt(prefix + "MainBgColorTolerance", 50);

		int left = x;
		while (left > 0 && Math.abs(px[y][left - 1] - bg) < tol && x - left <= maxBox) left--;
		int right = x;
		while (right < w - 1 && Math.abs(px[y][right + 1] - bg) < tol && right - x <= maxBox) right++;
		int top = y;
		while (top > 0 && Math.abs(px[top - 1][x] - bg) < tol && y - top <= maxBox) top--;
		int bottom = y;
		while (bottom < h - 1 && Math.abs(px[bottom + 1][x] - bg) < tol && bottom - y <= maxBox) bottom++;

		int bw = right - left + 1;
		int bh = bottom - top + 1;
		// a box touching the image edge or wider than scanRadius has no frame
		if (left == 0 || top == 0 || right == w - 1 || bottom == h - 1) {
			return null;
		}
		if (bw < minBox || bh < minBox || bw > maxBox || bh > maxBox) {
			return null;
		}
		if (bw * 10 < bh * 6 || bh * 10 < bw * 6) {
			return null;
		}
		try {
			PaletteBuilder palette = new PaletteBuilder(px, left, top, bw, bh,
					config.optDouble(prefix + "MinBgMainColorCoverage", 0.15), 0, tol);
			if (palette.coverage < config.optDouble(prefix + "MinBgColorTotalCoverage", 0.7)) {
				return null;
			}
			float total = palette.colorRatio(px, left, top, bw, bh);
			if (Float.isNaN(total) || total < config.optDouble(prefix + "MinTotalBgCoverage", 0.9)) {
				return null;
			}
			float step = palette.colorRatio(px, left, y, bw, 1);
			if (Float.isNaN(step) || step < config.optDouble(prefix + "MinStepBgCoverage", 0.8)) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return new Rect(left, top, right + 1, bottom + 1);
	}

	/**
	 * The centre of the neighbour cell beyond the line next to box, in direction (dx, dy), or
	 * null when no light pixel follows within half a cell.
	 */
	private static int[] across(int[][] px, Rect box, int dx, int dy) {
		int cx = box.centerX();
		int cy = box.centerY();
		int bg = px[cy][cx];
		int limit = Math.max(2, Math.max(box.width(), box.height()) / 2);
		int x = dx > 0 ? box.right : (dx < 0 ? box.left - 1 : cx);
		int y = dy > 0 ? box.bottom : (dy < 0 ? box.top - 1 : cy);
		int steps = 0;
		while (y >= 0 && y < px.length && x >= 0 && x < px[0].length && Math.abs(px[y][x] - bg) >= 50) {
			x += dx;
			y += dy;
			if (++steps > limit) {
				return null;
			}
		}
		if (steps == 0) {
			return null;
		}
		return new int[]{x + dx * box.width() / 2, y + dy * box.height() / 2};
	}

	private CrosswordPuzzle followGrid(int[][] px, Rect start, int minBox, int maxBox, Rect bounds) {
		Map<Long, Rect> cells = new HashMap<>();
		LinkedList<long[]> open = new LinkedList<>();
		cells.put(key(0, 0), start);
		open.add(new long[]{0, 0});
		int minCol = 0, maxCol = 0, minRow = 0, maxRow = 0;
		int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		while (!open.isEmpty()) {
			long[] at = open.removeFirst();
			Rect box = cells.get(key(at[0], at[1]));
			for (int[] d : dirs) {
				long col = at[0] + d[0];
				long row = at[1] + d[1];
				if (cells.containsKey(key(col, row)) || Math.abs(col) > MAX_CELLS || Math.abs(row) > MAX_CELLS) {
					continue;
				}
				int[] next = across(px, box, d[0], d[1]);
				if (next == null) {
					continue;
				}
				Rect cell = findCell(px, next[0], next[1], minBox, maxBox, "nextCell");
				if (cell == null) {
					continue;
				}
				cells.put(key(col, row), cell);
				open.add(new long[]{col, row});
				minCol = (int) Math.min(minCol, col);
				maxCol = (int) Math.max(maxCol, col);
				minRow = (int) Math.min(minRow, row);
				maxRow = (int) Math.max(maxRow, row);
			}
		}
		if (cells.size() < 3) {
			return null;
		}
		CrosswordPuzzle.Cell[][] grid = new CrosswordPuzzle.Cell[maxRow - minRow + 1][maxCol - minCol + 1];
		bounds.set(start);
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				Rect r = cells.get(key(col, row));
				if (r == null) {
					continue;
				}
				bounds.union(r);
				grid[row - minRow][col - minCol] = new CrosswordPuzzle.Cell(3, col - minCol, row - minRow,
						r.left, r.top, r.right, r.bottom);
			}
		}
		return new CrosswordPuzzle(px[0].length, px.length, grid);
	}

	private static long key(long col, long row) {
		return (col + MAX_CELLS + 1) * 1000 + (row + MAX_CELLS + 1);
	}
}
