package lib.core.res;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Attribute sets read by the app's custom layout classes.
 */
public final class StyleableAttrs {

	/**
	 * GridAutofitLayoutManager: horizontal and vertical spacing, stretch mode, and the column
	 * width at index 3.
	 */
	public static final int[] autofitGrid = R.styleable.autofitGrid;

	private StyleableAttrs() {
	}
}
