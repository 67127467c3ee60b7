/*
 * Holds the paints and small drawing state shared by every PageObjects.draw call: selection and
 * word-highlight fills, centred paints for letters and arrow glyphs, the badge and its text, a
 * reusable rectangle, and the activation hint read from string resources. The manager creates one
 * instance and writes selectedCell and selectionDirection into it on each selection change.
 */
package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.pdf.interactive.crossword.CrosswordPuzzle;

import de.motorpresse.ams.digimagkiosk.R;

public class InteractivePaints {
	protected Paint numberPaint;
	protected Paint selectionPaint;
	protected Paint highlightPaint;
	protected Paint arrowPaint;
	protected CrosswordPuzzle.Cell selectedCell;
	protected int selectionDirection;
	protected Paint badgePaint;
	protected Paint badgeTextPaint;
	/**
	 * Reused for every badge so that drawing allocates no rectangle.
	 */
	protected RectF tempRect;
	protected String activationHint;

	public InteractivePaints(Context ctx) {
		tempRect = new RectF();
		selectionPaint = new Paint();
		selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		selectionPaint.setColor(1291911167);
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highlightPaint.setColor(436207616);
		numberPaint = new Paint();
		numberPaint.setColor(-16777216);
		numberPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Centre alignment makes the x given to drawText the text's centre, which is why draw
		// passes cell centres.
		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setAntiAlias(true);
		arrowPaint = new Paint();
		arrowPaint.setColor(-16777216);
		arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arrowPaint.setTextAlign(Paint.Align.CENTER);
		arrowPaint.setAntiAlias(true);
		final Typeface monospace = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		arrowPaint.setTypeface(monospace);
		badgePaint = new Paint();
		badgePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		badgePaint.setColor(-2147483648);
		badgePaint.setAntiAlias(true);
		badgeTextPaint = new Paint();
		badgeTextPaint.setColor(-1);
		badgeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		badgeTextPaint.setTextAlign(Paint.Align.CENTER);
		badgeTextPaint.setAntiAlias(true);
		activationHint = ctx.getText(R.string.interactiveObjectActivationHint).toString();
	}
}
