/*
 * Models a crossword-style puzzle as a grid of Cell objects, each linked to its four neighbours.
 * The grid is built either from a JSON spec or from a Cell grid the caller has already built.
 * Cells find their horizontal and vertical words by walking fillable (type 3) neighbours and cache
 * the resulting arrays. Direction heuristics store their result in one static value that every
 * cell shares. Screen coordinates scale each cell's box by the owning puzzle's scaleX/scaleY.
 * buildSpecData writes the full layout, getSpecData writes only the user entries with a timestamp,
 * and acceptsSpec reads those entries back into the cells.
 */
package com.obnomex.pdf.interactive.crossword;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrosswordPuzzle extends InteractiveObject {

	/**
	 * The JSON constructor maps the spec's "type" string onto these values, and any unknown string
	 * becomes INVALID; the grid constructor picks SOLUTION_WORD for a single row and GENERIC
	 * otherwise.
	 */
	public static enum PuzzleType {
		INVALID,
		GENERIC,
		SOLUTION_WORD,
		SUDOKU;
	}

	/**
	 * One grid square, holding its box in unscaled coordinates, its neighbour links and the user's
	 * entry, which is null while the square is empty.
	 */
	public static class Cell {

		/**
		 * Back-reference set by both puzzle constructors; every screen getter dereferences it, so
		 * a Cell must belong to a puzzle before those getters are called.
		 */
		protected CrosswordPuzzle puzzle;

		/**
		 * Neighbour links are null at the grid edge and where a slot has no cell; they can also
		 * point at non-fillable cells, which is why the hasFillable checks test the type.
		 */
		protected Cell up;
		protected Cell down;
		protected Cell left;
		protected Cell right;

		protected int boxX1, boxY1, boxX2, boxY2;

		// 1 = default, 2 = "n", 3 = "e" (fillable)
		protected int type;
		protected int column;
		protected int row;
		/**
		 * Only null counts as empty: isEmpty and isFilled test for null alone, so an empty string
		 * counts as filled.
		 */
		protected String userInput;

		/**
		 * Caches are filled lazily and nothing here resets them, so later changes to links or
		 * types are not seen once a word has been computed; cells of one word end up sharing a
		 * single array instance.
		 */
		protected Cell[] horizontalWordCache;
		protected Cell[] verticalWordCache;

		// 0 = none, 1 = horizontal, 2 = vertical
		protected static int lastDirection;

		/**
		 * Requires "t" and a four-int "b" array, otherwise a JSONException is thrown; "c" is
		 * optional. Any "t" other than "n" or "e" becomes type 1.
		 */
		public Cell(JSONObject obj, int columnIndex, int rowIndex) throws JSONException {
			final String t = obj.getString("t");
			this.type = "n".equals(t) ? 2 : ("e".equals(t) ? 3 : 1);
			this.column = columnIndex;
			this.row = rowIndex;
			this.userInput = obj.optString("c", null);

			final JSONArray bounds = obj.getJSONArray("b");
			this.boxX1 = bounds.getInt(0);
			this.boxY1 = bounds.getInt(1);
			this.boxX2 = bounds.getInt(2);
			this.boxY2 = bounds.getInt(3);
		}

		/**
		 * Leaves userInput null and puzzle unset; the grid constructor of CrosswordPuzzle attaches
		 * the puzzle.
		 */
		public Cell(int type, int column, int row, int boxX1, int boxY1, int boxX2, int boxY2) {
			this.type = type;
			this.column = column;
			this.row = row;
			this.boxX1 = boxX1;
			this.boxY1 = boxY1;
			this.boxX2 = boxX2;
			this.boxY2 = boxY2;
		}

		/**
		 * Scales and rounds the box edge, for example scaleY 1.5 and boxY1 10 give 15.
		 */
		public int getScreenTop() {
			return (int)Math.round(puzzle.scaleY * boxY1);
		}

		public void setUserInput(String input) {
			this.userInput = input;
		}

		public void setDirection(int direction) {
			lastDirection = direction;
		}

		/**
		 * Heuristic that picks the typing direction for this cell, 1 for horizontal or 2 for
		 * vertical, and never 0. The first matching rule wins and its result is stored in the
		 * shared lastDirection. The rules weigh word lengths, grid edges, which neighbours are
		 * fillable and whether they already hold input.
		 */
		public int resolveDirection() {
			// read current strings
			final Cell[] wh = this.getHorizontalWord();
			final Cell[] wv = this.getVerticalWord();

			// some special cases where we can tell
			if (wh.length <= 2 && wv.length > 2) {
				// word it not long enough, but we have a vertical one, so pick that if we are on first or last row
				if (this.row == 0 || this.row == puzzle.verticalCount - 1) {
					lastDirection = 2;
					return lastDirection;
				}
			}
			// Chooses horizontal when the horizontal word is long, the vertical one is short, and
			// the vertical word's first cell is in column 0 or its last cell is on the bottom row.
			if (wh.length > 2 && wv.length <= 2 && (wv[0].column == 0 || wv[wv.length - 1].row == puzzle.verticalCount - 1)) {
				// same vice verca
				lastDirection = 1;
			}

			else if (!this.hasFillableRight() && this.hasFillableLeft() && this.left.isFilled() && this.hasFillableDown() && this.down.isFilled()) {
				lastDirection = 1;
			}

			else if (this.hasFillableDown() && this.down.isEmpty() && this.hasFillableUp() && this.up.isFilled() && this.hasFillableRight() && this.right.isFilled()) {
				lastDirection = 2;
			}
			else if (this.hasFillableDown() && this.down.isEmpty() && this.hasFillableUp() && this.up.isEmpty() && this.hasFillableLeft() && this.left.isFilled() && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (this.hasFillableRight() && this.right.isEmpty() && this.hasFillableLeft() && this.left.isEmpty() && this.hasFillableUp() && this.up.isFilled() && this.hasFillableDown()) {
				lastDirection = 2;
			}
			else if (this.hasFillableDown() && this.down.isFilled() && this.hasFillableUp() && this.hasFillableLeft() && this.left.isFilled() && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (this.hasFillableRight() && this.right.isEmpty() && !this.hasFillableLeft() && this.hasFillableUp() && this.up.isFilled() && this.hasFillableDown()) {
				lastDirection = 2;
			}
			else if (this.row == 0 && this.column == 0 && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (this.row == 0 && this.hasFillableDown()) {
				lastDirection = 2;
			}
			else if (this.column == 0 && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (!this.hasFillableLeft() && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (!this.hasFillableUp() && this.hasFillableDown()) {
				lastDirection = 2;
			}
			else if (!this.hasFillableDown() && this.hasFillableRight()) {
				lastDirection = 1;
			}
			else if (!this.hasFillableRight() && this.hasFillableDown()) {
				lastDirection = 2;
			}
			else if (!this.hasFillableRight() && !this.hasFillableDown() && this.hasFillableLeft() && !this.hasFillableUp()) {
				lastDirection = 1;
			}
			else if (!this.hasFillableRight() && !this.hasFillableDown() && !this.hasFillableLeft() && this.hasFillableUp()) {
				lastDirection = 2;
			}
			else if (!this.hasFillableRight() && !this.hasFillableDown() && this.hasFillableUp() && this.up.isEmpty() && this.hasFillableLeft() && this.left.isFilled()) {
				lastDirection = 1;
			}
			else if (!this.hasFillableRight() && !this.hasFillableDown() && this.hasFillableUp() && this.up.isFilled() && this.hasFillableLeft() && this.left.isEmpty()) {
				lastDirection = 2;
			}
			else if (!this.hasFillableRight() && !this.hasFillableDown() && this.hasFillableUp() && this.up.isFilled() && this.hasFillableLeft() && this.left.isFilled()) {
				lastDirection = 1;
			}
			else {
				// default
				if (this.hasFillableRight()) {
					lastDirection = 1;
				}
				else if (this.hasFillableDown()) {
					lastDirection = 2;
				}
				else {
					lastDirection = 1;
				}
			}

			return lastDirection;
		}

		/**
		 * Chooses the direction whose preceding cell already holds input, or 0 when neither does,
		 * and stores the choice in lastDirection. If a word does not contain this cell,
		 * indexInWord gives -1 and the index tests simply fail.
		 */
		public int resolveAlternateDirection() {
			// read current strings
			final Cell[] wh = this.getHorizontalWord();
			final Cell[] wv = this.getVerticalWord();
			final int i = this.indexInWord(this, wh);
			final int j = this.indexInWord(this, wv);

			if (wh[wh.length - 1] == this && this.hasFillableLeft() && this.left.isFilled()) {
				// the last cell of a horizontal word with a filled left neighbour
				lastDirection = 1;
			}
			else if (wv[wv.length - 1] == this && this.hasFillableUp() && this.up.isFilled()) {
				// the last cell of a vertical word with a filled upper neighbour
				lastDirection = 2;
			}
			else if (i > 0 && wh[i - 1].isFilled() && (j == 0 || wv[j - 1].isEmpty())) {
				// by default, if the softer previous cell is filled and the stronger previous is not, move back there
				lastDirection = 1;
			}
			else if (j > 0 && wv[j - 1].isFilled() && (i == 0 || wh[i - 1].isEmpty())){
				// same same but go in the vertical direction in priority
				lastDirection = 2;
			}
			else {
				// fall back to none
				lastDirection = 0;
			}

			return lastDirection;
		}

		public Cell getDown() {
			return down;
		}

		/**
		 * True only for an existing type-3 neighbour, so cells of type 1 or 2 act as walls for
		 * words and heuristics.
		 */
		public boolean hasFillableDown() {
			return down != null && down.type == 3;
		}

		public Cell getLeft() {
			return left;
		}

		public boolean hasFillableLeft() {
			return left != null && left.type == 3;
		}

		public Cell getRight() {
			return right;
		}

		public boolean hasFillableRight() {
			return right != null && right.type == 3;
		}

		public Cell getUp() {
			return up;
		}

		public boolean hasFillableUp() {
			return up != null && up.type == 3;
		}

		public String getUserInput() {
			return userInput;
		}

		public int getDirection() {
			return lastDirection;
		}

		/**
		 * Walks left over fillable cells to the start of the word, then right to count its length,
		 * and builds the array from left to right. If any visited cell already has a cache, that
		 * array is adopted instead. Example: for fillable cells A, B and C, calling on C stores
		 * [A,B,C] in C only; a later call on B rewinds to A, scans right, finds C's cache and
		 * shares it.
		 */
		public Cell[] getHorizontalWord() {
			// cached ?
			if (horizontalWordCache != null) {
				return horizontalWordCache;
			}

			// rewind
			Cell c = this, c2;
			while (c.left != null && c.left.type == 3) {
				c = c.left;
				if (c.horizontalWordCache != null) {
					horizontalWordCache = c.horizontalWordCache;
					return c.horizontalWordCache;
				}
			}

			// scan forward to create array
			c2 = c;
			int len = 1;
			while (c2.right != null && c2.right.type == 3) {
				len++;
				c2 = c2.right;
				if (c2.horizontalWordCache != null) {
					horizontalWordCache = c2.horizontalWordCache;
					return c2.horizontalWordCache;
				}
			}

			// not cache hit, store and return
			horizontalWordCache = new Cell[len];
			for (int i = 0; i < horizontalWordCache.length; i++) {
				horizontalWordCache[i] = c;
				c = c.right;
			}

			return horizontalWordCache;
		}

		public CrosswordPuzzle getPuzzle() {
			return puzzle;
		}

		public int getType( ) {
			return type;
		}

		/**
		 * Same algorithm as getHorizontalWord, but walking up and then down, so the array runs
		 * from top to bottom.
		 */
		public Cell[] getVerticalWord() {
			// cached ?
			if (verticalWordCache != null) {
				return verticalWordCache;
			}

			// rewind
			Cell c = this, c2;
			while (c.up != null && c.up.type == 3) {
				c = c.up;
				if (c.verticalWordCache != null) {
					verticalWordCache = c.verticalWordCache;
					return c.verticalWordCache;
				}
			}

			// scan forward to create array
			c2 = c;
			int len = 1;
			while (c2.down != null && c2.down.type == 3) {
				len++;
				c2 = c2.down;
				if (c2.verticalWordCache != null) {
					verticalWordCache = c2.verticalWordCache;
					return c2.verticalWordCache;
				}
			}

			// not cache hit, store and return
			verticalWordCache = new Cell[len];
			for (int i = 0; i < verticalWordCache.length; i++) {
				verticalWordCache[i] = c;
				c = c.down;
			}

			return verticalWordCache;
		}

		/**
		 * Looks the cell up in the word along the shared lastDirection; direction 0 passes a null
		 * word and yields -1.
		 */
		public int indexInCurrentWord(Cell c) {
			return this.indexInWord(c, (lastDirection == 1) ? getHorizontalWord() : ((lastDirection == 2) ? getVerticalWord() : null));
		}

		/**
		 * Compares by identity, returns the first match, and gives -1 for a null word or an absent
		 * cell.
		 */
		public int indexInWord(Cell c, Cell[] word) {
			if (word == null) return -1;
			for (int i = 0; i < word.length; i++) {
				if (word[i] == c) {
					return i;
				}
			}
			return -1;
		}

		public boolean isEmpty() {
			return userInput == null;
		}

		public boolean isFilled() {
			return userInput != null;
		}

		public int getScreenBottom() {
			return (int)Math.round(puzzle.scaleY * boxY2);
		}

		/**
		 * Averages with a shift, for example left 10 and right 31 give 20.
		 */
		public int getScreenCenterX() {
			return (getScreenLeft() + getScreenRight()) >> 1;
		}

		public int getScreenCenterY() {
			return (getScreenTop() + getScreenBottom()) >> 1;
		}

		public int getScreenHeight() {
			return getScreenBottom() - getScreenTop();
		}

		public int getScreenLeft() {
			return (int)Math.round(puzzle.scaleX * boxX1);
		}

		public int getScreenRight() {
			return (int)Math.round(puzzle.scaleX * boxX2);
		}
	}


	/**
	 * verticalCount is the number of rows, the first index of cells; horizontalCount is the number
	 * of columns.
	 */
	protected int verticalCount;
	protected int horizontalCount;

	/**
	 * Puzzle kind, kept apart from the InteractiveObject type that getType() returns and that
	 * p_computeId uses.
	 */
	protected PuzzleType type2;

	/**
	 * Requires specData with "type", both counts, and a "cells" array holding at least
	 * verticalCount rows of horizontalCount objects each; missing keys or short arrays raise
	 * JSONException.
	 */
	public CrosswordPuzzle(JSONObject obj) throws JSONException {
		super(obj);

		// read type and dimensions from the spec
		final JSONObject spec = obj.optJSONObject("specData");
		final String t = spec.getString("type");
		this.type2 = t.equals("GENERIC") ? PuzzleType.GENERIC
				: (t.equals("SOLUTION_WORD") ? PuzzleType.SOLUTION_WORD
				: (t.equals("SUDOKU") ? PuzzleType.SUDOKU : PuzzleType.INVALID));
		this.verticalCount = spec.getInt("verticalCellsCount");
		this.horizontalCount = spec.getInt("horizontalCellsCount");

		// create the cells, empty objects stand for missing cells
		final JSONArray ar = spec.getJSONArray("cells");
		this.cells = new Cell[verticalCount][horizontalCount];
		for (int iy = 0; iy < verticalCount; iy++) {
			JSONArray row = ar.getJSONArray(iy);
			for (int ix = 0; ix < horizontalCount; ix++) {
				JSONObject cellObj = row.getJSONObject(ix);
				// An empty object leaves the slot null, and neighbours then treat it as a wall.
				if (cellObj.length() > 0) {
					Cell c = new Cell(cellObj, ix, iy);
					c.puzzle = this;
					cells[iy][ix] = c;
				}
			}
		}

		// link the cells
		for (int iy = 0; iy < verticalCount; iy++) {
			for (int ix = 0; ix < horizontalCount; ix++) {
				final Cell c = cells[iy][ix];
				if (c == null) {
					continue;
				}
				if (iy > 0) c.up = cells[iy - 1][ix];
				if (iy < verticalCount - 1) c.down = cells[iy + 1][ix];
				if (ix > 0) c.left = cells[iy][ix - 1];
				if (ix < horizontalCount - 1) c.right = cells[iy][ix + 1];
			}
		}
	}

	/**
	 * Takes the caller's grid array without copying it. horizontalCount comes from src[0], so the
	 * rows are expected to be at least that long.
	 */
	public CrosswordPuzzle(int x, int y, Cell[][] src) {
		super(InteractiveObject.ObjectType.CROSSWORD);

		// horizontal length is easy
		this.horizontalCount = src[0].length;

		// determine type by amount of rows
		if ((this.verticalCount = src.length) == 1) {
			this.type2 = PuzzleType.SOLUTION_WORD;
		} else {
			this.type2 = PuzzleType.GENERIC;
		}

		// scan for dimensions and link cells, let the outer frame pad
		this.cells = src;
		// The minimum starts at the given point, so the left and top never exceed x and y.
		// Example: with x=100 and boxes starting at 120, ox1 stays 100. The maximum starts at 0.
		int ox1 = x, ox2 = 0, oy1 = y, oy2 = 0;
		for (int iy = 0; iy < src.length; iy++) {
			for (int ix = 0; ix < src[iy].length; ix++) {
				final Cell c = src[iy][ix];
				if (c == null) {
					continue;
				}
				c.puzzle = this;
				if (c.boxX1 < ox1) ox1 = c.boxX1;
				if (c.boxY1 < oy1) oy1 = c.boxY1;
				if (c.boxX2 > ox2) ox2 = c.boxX2;
				if (c.boxY2 > oy2) oy2 = c.boxY2;

				// check for linking up
				if (iy > 0) c.up = cells[iy - 1][ix];
				if (iy < verticalCount - 1) c.down = cells[iy + 1][ix];
				if (ix > 0) c.left = cells[iy][ix - 1];
				if (ix < horizontalCount - 1) c.right = cells[iy][ix + 1];
			}
		}

		// set the bounds
		setBounds(x, y, ox1, oy1, ox2, oy2);
	}

	/**
	 * Indexed [row][column], with null for slots that have no cell.
	 */
	protected Cell[][] cells;

	public Cell[][] getCells() {
		return cells;
	}

	@Override
	protected JSONObject buildSpecData() throws JSONException {
		JSONObject spec = new JSONObject();
		spec.put("type", type2);
		spec.put("horizontalCellsCount", horizontalCount);
		spec.put("verticalCellsCount", verticalCount);
		JSONArray ar = new JSONArray();
		for (int iy = 0; iy < cells.length; iy++) {
			JSONArray row = new JSONArray();
			for (int ix = 0; ix < cells[iy].length; ix++) {
				Cell c = cells[iy][ix];
				if (c == null) {
					row.put(new JSONObject());
					continue;
				}
				JSONObject cellObj = null;
				try {
					cellObj = new JSONObject();
					String type = "";
					switch (c.type) {
						case 3: {
							type = "e";
						}
						break;
						case 2: {
							type = "n";
						}
						break;
					}
					cellObj.put("t", type);

					if (c.userInput != null) cellObj.put("c", c.userInput);

					JSONArray box = new JSONArray();
					box.put(c.boxX1);
					box.put(c.boxY1);
					box.put(c.boxX2);
					box.put(c.boxY2);

					cellObj.put("b", box);
				}
				catch (Throwable tt) {
					cellObj = null;
				}
				row.put(cellObj);
			}
			ar.put(row);
		}
		spec.put("cells", ar);
		return spec;
	}

	@Override
	public String p_computeId() {
		final StringBuilder sb = new StringBuilder("io").append('_')
				.append(InteractiveObject.typeName(getType())).append('_')
				.append(horizontalCount).append('_')
				.append(verticalCount).append('_')
				.append(getLeft() >> 5).append('_')
				.append(getTop() >> 5).append('_')
				.append(getRight() >> 5).append('_')
				.append(getBottom() >> 5);

		// compute a CRC over the distribution of fillable cells
		final CRC32 crc = new CRC32();
		int cnt = 0, n = 0;
		for (int iy = 0; iy < cells.length; iy++) {
			for (int ix = 0; ix < cells[iy].length; ix++) {
				if (cnt == 8) {
					// push CRC data
					crc.update(n);
					cnt = 0;
				}
				Cell c = cells[iy][ix];
				boolean sq = c != null && c.type == 3;
				if (sq) n |= 0x01;
				n <<= 1;
				cnt++;
			}
		}
		if (cnt > 0) {
			crc.update(n);
		}
		long l = crc.getValue();
		sb.append('_').append(Long.toHexString(l));

		return sb.toString();
	}

	@Override
	public boolean acceptsSpec(JSONObject spec) {
		if (spec == null) {
			return true;
		}
		try {
			final JSONArray ar = spec.getJSONArray("cellsContent");
			for (int iy = 0; iy < cells.length; iy++) {
				JSONArray row = ar.getJSONArray(iy);
				for (int ix = 0; ix < cells[iy].length; ix++) {
					if (cells[iy][ix] == null) {
						continue;
					}
					JSONObject cellObj = row.getJSONObject(ix);
					String uinput = cellObj.optString("c", null);
					cells[iy][ix].setUserInput(uinput);
				}
			}
			return true;
		}
		catch (Throwable tt) {
			tt.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject getSpecData() throws JSONException {
		JSONObject spec = new JSONObject();
		spec.put("ts", System.currentTimeMillis() / 1000);
		JSONArray ar = new JSONArray();
		for (int iy = 0; iy < cells.length; iy++) {
			JSONArray row = new JSONArray();
			for (int ix = 0; ix < cells[iy].length; ix++) {
				Cell c = cells[iy][ix];
				String uinput = (c == null) ? null : c.userInput;
				JSONObject cellObj = new JSONObject();
				if (uinput != null) cellObj.put("c", uinput);
				row.put(cellObj);
			}
			ar.put(row);
		}
		spec.put("cellsContent", ar);
		return spec;
	}

	/**
	 * Scans in row-major order for the first cell whose screen rectangle, edges included, contains
	 * the point, and returns null if none does. The break leaves a row early when the point is
	 * more than one cell height above or below a cell, for example top 100 and height 20 with
	 * y=50.
	 */
	public Cell cellAt(float x, float y) {
		for (int iy = 0; iy < verticalCount; iy++) {
			for (int ix = 0; ix < horizontalCount; ix++) {
				Cell c = cells[iy][ix];
				if (c == null) continue;
				if (y < c.getScreenTop() - c.getScreenHeight()) break;
				if (y > c.getScreenBottom() + c.getScreenHeight()) break;

				if (y < c.getScreenTop() || y > c.getScreenBottom()) continue;
				if (x < c.getScreenLeft() || x > c.getScreenRight()) continue;
				return c;
			}
		}
		return null;
	}
}
