/*
 * Finds interactive objects such as crosswords on PDF pages, keeps them per page, draws them and
 * persists both their layout and the user's state. A LoadObjectsTask either reads a page's cached
 * JSON or runs detection on the grayscale form of a page bitmap. It then publishes a PageObjects,
 * which tags each object with its page, writes the caches after fresh detection, restores saved
 * user state and posts an event. PageObjects.draw renders the crossword selection, highlights,
 * entered letters and an activation badge with the shared InteractivePaints. Selection changes and
 * clearSelection queue save tasks, and all loads and saves run on one single-thread executor in
 * submission order.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import util.enums.support.EnumUtils;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.ReaderState.PageEvent;
import com.obnomex.pdf.interactive.DetectionConfig;
import com.obnomex.pdf.interactive.DetectorChain;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crossword.CrosswordPuzzle;
import com.obnomex.pdf.palette.ObjectStoreSource;

import text.util.TextUtils2;
import util.json.io.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveObjectManager implements PageListener {
	/**
	 * Runs on the manager's executor. A readable cached page file takes precedence over detection,
	 * and detection needs the bitmap given to the constructor.
	 */
	public class LoadObjectsTask implements Runnable {
		protected int pageIndex;
		protected Bitmap pageBitmap = null;

		public LoadObjectsTask(Bitmap pg, int idx) {
			this.pageIndex = idx;
			this.pageBitmap = pg;
		}

		/**
		 * fresh is true only for objects that were just detected, so parsed cache contents are
		 * never written back. Building PageObjects tags every object, which objectFile needs for
		 * the state lookup below.
		 */
		private void publishObjects(List<InteractiveObject> objs, boolean fresh) {
			PageObjects pageObjects = new PageObjects(pageCount, pageIndex, objs);
			// Both maps are written under the pageObjects lock. pageObjects is keyed by the
			// 0-based index and objectsByPage by the 1-based page number, so index 4 is stored
			// under 4 and 5.
			synchronized (InteractiveObjectManager.this.pageObjects) {
				InteractiveObjectManager.this.pageObjects.put(pageIndex, pageObjects);
				InteractiveObjectManager.this.objectsByPage.put(pageIndex + 1, objs);
			}

			if (fresh) {
				File out = pageFile(pageIndex);
				try {
					JSONArray arr = DateUtils.toJsonArray(objs);
					PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(out)));
					log.print(arr.toString());
					log.flush();
					log.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// After each fresh detection, rewrites the combined file holding one JSON array
				// per page number for every page loaded so far.
				File jsonDef = new File(objectsDir, "interactiveObjects.json");
				HashMap<Integer, List<InteractiveObject>> mapCpy = InteractiveObjectManager.this.objectsByPage;
				try {
					ArrayList<Integer> keys = new ArrayList<>(mapCpy.keySet());
					Collections.sort(keys);

					JSONObject root = new JSONObject();
					for (int i = 0; i < keys.size(); i++) {
						Integer key = keys.get(i);
						JSONArray arr = DateUtils.toJsonArray(mapCpy.get(key));
						root.put(key.toString(), arr);
					}
					String str = root.toString();
					PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(jsonDef)));
					log.print(str);
					log.flush();
					log.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// restore the saved state of every object on this page
			for (int i = 0; i < objs.size(); i++) {
				InteractiveObject obj = objs.get(i);
				File saved = objectFile(InteractiveObjectManager.this, obj);
				if (saved.exists() && saved.canRead()) {
					JSONObject serialised = null;
					try {
						String str = DateUtils.readFile(saved, "utf-8");
						serialised = new JSONObject(str);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// If reading or parsing failed, acceptsSpec receives null.
					obj.acceptsSpec(serialised);
				}
			}

			// Also cleared on the cached path, where the bitmap given to the constructor was never
			// used.
			pageBitmap = null;
			EventPoster.post("interactiveObjsLoadedForPage", pageObjects);
		}

		@Override
		public void run() {
			try {
				File cache = pageFile(pageIndex);
				if (cache.exists()) {
					DetectorChain objDetector = InteractiveObjectManager.this.objectFactory;
					List<InteractiveObject> objects = null;

					try {
						String str = DateUtils.readFile(cache, "utf-8");
						objects = objDetector.parseObjects(new JSONArray(str));
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// A parse failure leaves objects null; the broken cache is then deleted and
					// control falls through to detection.
					if (objects != null) {
						publishObjects(objects, false);
						return;
					} else {
						cache.delete();
					}
				}

				// Without a bitmap nothing is published, so getPage, which passes null, can only
				// load pages that already have a cache file.
				if (pageBitmap == null) {
					return;
				}

				int[][] grayscale = InteractiveObjectManager.toGrayscale(pageBitmap);
				// Cleared before detection, so the task no longer holds the bitmap while detection
				// runs.
				pageBitmap = null;
				List<InteractiveObject> objects = InteractiveObjectManager.this.objectFactory.detect(grayscale);
				publishObjects(objects, true);
			} catch (Throwable e) {
				Log.e("Interactive", "InteractiveObjectsLoadTask.run()", e);
			}
		}
	}

	/**
	 * Objects of one page, together with the page count and 0-based index that objectFile uses to
	 * name state files.
	 */
	public class PageObjects {
		public final List<InteractiveObject> objects;
		public final int pageCount;
		public final int pageIndex;

		protected PageObjects(int pageCount, int pageIdx, List<InteractiveObject> objs) {
			this.pageCount = pageCount;
			this.pageIndex = pageIdx;
			this.objects = objs;

			for (InteractiveObject obj : this.objects) {
				obj.setTag(this);
			}
		}

		public void draw(Canvas canvas) {
			InteractivePaints p = InteractiveObjectManager.this.paints;
			List<InteractiveObject> objects = this.objects;

			int typeIdx = 0;
			for (InteractiveObject obj : objects) {
				// Objects with ordinal 0 are only counted. Ordinal 1 must be CROSSWORD, otherwise
				// IllegalArgumentException is thrown.
				switch (obj.getType().ordinal()) {
					case 0:
						Integer.toString(typeIdx);
						typeIdx++;
						break;
					case 1: {
						InteractiveObject.ObjectType targetType = InteractiveObject.ObjectType.CROSSWORD;
						if (obj.getType() != targetType) {
							throw new IllegalArgumentException();
						}

						canvas.save();
						CrosswordPuzzle.Cell[][] cells = ((CrosswordPuzzle)obj).getCells();
						int totalWidth = 0;
						int cellCount = 0;

						for (int rowIdx = 0; rowIdx < cells.length; rowIdx++) {
							for (int colIdx = 0; colIdx < cells[rowIdx].length; colIdx++) {
								InteractiveObjectManager mgr = InteractiveObjectManager.getInstance();
								boolean suppressSelection = false;
								// A true entry for CROSSWORD in visibilityByType hides both the
								// selection and the word highlight; a missing entry counts as
								// false.
								if (mgr.visibilityByType.containsKey(targetType)) {
									suppressSelection = mgr.visibilityByType.get(targetType).booleanValue();
								}

								CrosswordPuzzle.Cell cell = cells[rowIdx][colIdx];
								if (cell != null) {
									// The summed width and the count of non-null cells set the
									// badge size below.
									totalWidth += cell.getScreenRight() - cell.getScreenLeft();
									cellCount++;
									CrosswordPuzzle.Cell selected = p.selectedCell;
									if (cell == selected && !suppressSelection) {
										canvas.drawRect(cell.getScreenLeft(), cell.getScreenTop(), cell.getScreenRight(), cell.getScreenBottom(), p.selectionPaint);
										// Direction 1 draws an arrow glyph in the cell to the
										// right and direction 2 in the cell below, each only if
										// that neighbour is fillable. The text size is 80% of that
										// neighbour's screen height.
										if (p.selectionDirection == 1 && cell.hasFillableRight()) {
											p.arrowPaint.setTextSize(cell.getRight().getScreenHeight() * 0.8F);
											float ax = cell.getRight().getScreenCenterX();
											float ay = cell.getRight().getScreenCenterY();
											// drawText takes the baseline y, so shifting down by a
											// fraction of the text size places the glyph near the
											// cell's vertical centre.
											canvas.drawText("\u21e8", ax, ay + p.arrowPaint.getTextSize() * 0.16F, p.arrowPaint);
										} else if (p.selectionDirection == 2 && cell.hasFillableDown()) {
											p.arrowPaint.setTextSize(cell.getDown().getScreenHeight() * 0.8F);
											float ax = cell.getDown().getScreenCenterX();
											float ay = cell.getDown().getScreenCenterY();
											canvas.drawText("\u21e9", ax, ay + p.arrowPaint.getTextSize() * 0.3F, p.arrowPaint);
										}
									} else if (selected != null && !suppressSelection && selected.indexInCurrentWord(cell) >= 0) {
										canvas.drawRect(cell.getScreenLeft(), cell.getScreenTop(), cell.getScreenRight(), cell.getScreenBottom(), p.highlightPaint);
									}

									// Cases 0 and 1 only recolour numberPaint and draw nothing.
									// Case 2 draws the user's letter in black at 80% of the cell
									// height. numberPaint keeps whichever colour was set last.
									switch (EnumUtils.ordinal(cell.getType())) {
										case 0:
											p.numberPaint.setColor(-1711341568);
											break;
										case 1:
											p.numberPaint.setColor(-1711276288);
											break;
										case 2:
											p.numberPaint.setColor(-16777216);
											p.numberPaint.setTextSize(cell.getScreenHeight() * 0.8F);
											if (cell.getUserInput() != null) {
												String label = cell.getUserInput();
												float cx = cell.getScreenCenterX();
												float cy = cell.getScreenCenterY();
												canvas.drawText(label, cx, cy + p.numberPaint.getTextSize() * 0.4F, p.numberPaint);
											}
									}
								}
							}
						}

						// badge with the activation hint, sized from the average cell width
						if (!obj.isSelected()) {
							// Example: 20 cells totalling 400 px give cellWidth 20. That yields a
							// 120 x 40 badge centred on the object, a text size of 10 + 5 = 15 and
							// a corner radius of 20.
							int cellWidth = totalWidth / cellCount;
							int badgeW = cellWidth * 6;
							int badgeH = cellWidth * 2;
							int bx = obj.getCenterX() - (badgeW >> 1);
							int by = obj.getCenterY() - (badgeH >> 1);
							p.tempRect.set(bx, by, bx + badgeW, by + badgeH);
							p.badgeTextPaint.setTextSize((cellWidth >> 1) + (cellWidth >> 2));
							RectF rr = p.tempRect;
							float radius = cellWidth;
							canvas.drawRoundRect(rr, radius, radius, p.badgePaint);
							String hint = p.activationHint;
							float tx = obj.getCenterX();
							float ty = obj.getCenterY();
							canvas.drawText(hint, tx, ty + p.badgeTextPaint.getTextSize() * 0.4F, p.badgeTextPaint);
						}

						canvas.restore();
						break;
					}
				}
			}
		}

		/**
		 * Returns every CROSSWORD object whose contains(x, y) is true, or an empty list if there
		 * is none.
		 */
		public List<InteractiveObject> crosswordsAt(float x, float y) {
			ArrayList<InteractiveObject> ret = new ArrayList<>();

			for (InteractiveObject obj : this.objects) {
				if (obj.contains(x, y) && obj.getType() == InteractiveObject.ObjectType.CROSSWORD) {
					ret.add(obj);
				}
			}

			return ret;
		}

		public void setSize(int pageWidth, int pageHeight) {
			for (InteractiveObject obj : this.objects) {
				obj.scaleTo(pageWidth, pageHeight);
			}
		}
	}

	/**
	 * Writes each given object's state to its objectFile. An exception ends the loop and skips the
	 * objects after it.
	 */
	public class SaveObjectsTask implements Runnable {
		protected InteractiveObject[] objects;

		public SaveObjectsTask(InteractiveObject... objs) {
			this.objects = objs;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < this.objects.length; ++i) {
					InteractiveObject cword = this.objects[i];
					File out = objectFile(InteractiveObjectManager.this, cword);
					DateUtils.writeState(out, cword);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as SaveObjectsTask, but for every object on one page.
	 */
	public class SavePageTask implements Runnable {
		protected PageObjects page;

		public SavePageTask(PageObjects objs, boolean teardown) {
			this.page = objs;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < this.page.objects.size(); i++) {
					InteractiveObject cword = this.page.objects.get(i);
					File out = objectFile(InteractiveObjectManager.this, cword);
					DateUtils.writeState(out, cword);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private static InteractiveObjectManager instance;
	protected ExecutorService executor = null;
	protected int pageCount;
	protected File objectsDir;
	protected File stateDir;
	protected DetectorChain objectFactory;
	protected SparseArray<PageObjects> pageObjects;
	/**
	 * Holds the same lists as pageObjects, keyed by 1-based page number, and is the source for
	 * interactiveObjects.json.
	 */
	protected HashMap<Integer, List<InteractiveObject>> objectsByPage;
	protected PaintSet objectRegistry;
	protected InteractivePaints paints;
	protected CrosswordPuzzle.Cell selectedCell;
	protected int selectionDirection;

	protected HashMap<InteractiveObject.ObjectType, Boolean> visibilityByType = new HashMap<>();

	/**
	 * The state file is named id-pageCount-pageNumber.json; for example, id cw1, pageCount 42 and
	 * pageIndex 4 give cw1-42-5.json. The object's tag must be a PageObjects, which holds only
	 * after publishing. stateDir is created on demand.
	 */
	static File objectFile(InteractiveObjectManager obm, InteractiveObject obj) {
		PageObjects pagg = (PageObjects)obj.getTag();
		StringBuilder filename = new StringBuilder(obj.getId()).append('-').append(pagg.pageCount).append('-').append(pagg.pageIndex + 1).append(".json");
		if (!obm.stateDir.exists() || !obm.stateDir.isDirectory()) {
			obm.stateDir.mkdirs();
		}

		return new File(obm.stateDir, filename.toString());
	}

	// average of the three color channels per pixel, indexed [y][x]
	public static int[][] toGrayscale(Bitmap bmp) {
		int h = bmp.getHeight();
		int w = bmp.getWidth();
		int[][] darr = new int[h][w];

		for (int y = 0; y < darr.length; y++) {
			for (int x = 0; x < darr[y].length; x++) {
				// Example: 0xFF336699 yields channel values 153, 102 and 51, which average to 102;
				// the alpha byte is ignored.
				int p = bmp.getPixel(x, y);
				int r = p & 255;
				int g = p >> 8 & 255;
				int b = p >> 16 & 255;
				int l = (r + g + b) / 3;
				darr[y][x] = l & 255;
			}
		}

		return darr;
	}

	/**
	 * Built on the first call from the current PdfReaderActivity's directory and getIssueId(). The
	 * id is stored as pageCount and appears in state file names. The objects directory is made
	 * with mkdir, so its parent must already exist.
	 */
	public static InteractiveObjectManager getInstance() {
		if (instance == null) {
			instance = new InteractiveObjectManager();
			instance.executor = Executors.newSingleThreadExecutor();
			File capPath = PdfReaderActivity.getInstance().getDirectory();
			instance.pageCount = PdfReaderActivity.getInstance().getIssueId();
			instance.objectsDir = new File(capPath, "interactiveObjects");
			instance.stateDir = new File(App.getInstance().getDownloadStore().getDataDirectory(), "interactiveObjectsState");
			if (!instance.objectsDir.exists()) {
				instance.objectsDir.mkdir();
			}

			DetectionConfig cfg = DetectionConfig.defaults();
			instance.objectFactory = new DetectorChain(new ObjectStoreSource(cfg));
			instance.pageObjects = new SparseArray<>();
			instance.objectsByPage = new HashMap<>();
			instance.objectRegistry = new PaintSet();
			instance.paints = new InteractivePaints(App.getInstance());
		}

		return instance;
	}

	/**
	 * Returns null when the page is not loaded yet and queues a load; a successful load is
	 * announced later by the interactiveObjsLoadedForPage event.
	 */
	public PageObjects getPage(int idx) {
		PageObjects p;
		synchronized (this.pageObjects) {
			p = this.pageObjects.get(idx);
		}
		if (p == null) {
			LoadObjectsTask t = new LoadObjectsTask(null, idx);
			this.executor.execute(t);
		}

		return p;
	}

	protected File pageFile(int pageIndex) {
		// Page cache files are named by the 1-based page number; for example, index 4 gives
		// 5.json.
		StringBuilder filename = TextUtils2.startBuilder("").append(pageIndex + 1).append(".json");
		return new File(this.objectsDir, filename.toString());
	}

	@Override
	public void onPageChanged(PageEvent evt, boolean force) {
	}

	public void setSelection(CrosswordPuzzle.Cell cell, int direction) {
		// Leaving a puzzle, either by selecting a cell in another puzzle or by passing null,
		// queues a save of the previous puzzle's state.
		if (this.selectedCell != null && (cell == null || this.selectedCell.getPuzzle() != cell.getPuzzle())) {
			CrosswordPuzzle p = this.selectedCell.getPuzzle();
			SaveObjectsTask o = new SaveObjectsTask(p);
			this.executor.execute(o);
		}

		this.selectedCell = cell;
		this.selectionDirection = direction;
		// Mirrored into paints because PageObjects.draw reads the selection from there.
		this.paints.selectedCell = cell;
		this.paints.selectionDirection = direction;
	}

	// also drops the singleton, so the next getInstance() builds a fresh manager
	public boolean clearSelection() {
		instance = null;
		// Returns false when nothing is selected. Otherwise it resets the selection and queues a
		// save of the whole page holding the selected puzzle on this instance's executor.
		if (this.selectedCell == null) {
			return false;
		}
		else {
			PageObjects p = (PageObjects)this.selectedCell.getPuzzle().getTag();
			SavePageTask t = new SavePageTask(p, true);
			this.selectedCell = null;
			this.selectionDirection = 0;
			this.paints.selectedCell = null;
			this.paints.selectionDirection = 0;
			this.executor.execute(t);
			return true;
		}
	}
}
