/*
 * Shows load progress on up to two bound sets of panel, bar and text. update writes the same value
 * and max to both bars and a "current / max" label, then decides which panel is visible. hide
 * closes both. Any part that was not bound is skipped by the null checks.
 */
package com.obnomex.pdf.tools;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PageProgressOverlay {

	private View primaryView;
	private View secondaryView;
	private ProgressBar primaryProgress;
	private ProgressBar secondaryProgress;
	private TextView primaryPctgTextView;
	private TextView secondaryPctgTextView;
	private boolean loading = false;
	
	/**
	 * Either set may be bound at any time, and null parts are allowed.
	 */
	public void bindSecondary(View secondaryView, ProgressBar secondaryProgress, TextView secondaryPctgTextView) {
		this.secondaryView = secondaryView;
		this.secondaryProgress = secondaryProgress;
		this.secondaryPctgTextView = secondaryPctgTextView;
	}

	public void bindPrimary(View primaryView, ProgressBar primaryProgress, TextView primaryPctgTextView) {
		this.primaryView = primaryView;
		this.primaryProgress = primaryProgress;
		this.primaryPctgTextView = primaryPctgTextView;
	}

	public void hide() {
		loading = false;
		if (primaryView != null) primaryView.setVisibility(View.GONE);
		if (secondaryView != null) secondaryView.setVisibility(View.GONE);
	}
		
	public void update(boolean isLayouting, int max, int current, int customProgress)  {

		int progressPct;
		// A customProgress of -1 or below means the current value is shown instead.
		if (customProgress > -1) {
			progressPct = customProgress;
		} else {
			progressPct = current;
		}
				
		// Loading lasts while the shown value is below max. Example: max 10 with customProgress -1
		// and current 10 is done.
		loading = progressPct < max ? true : false; 
		
		if (primaryProgress != null) primaryProgress.setMax(max);
		if (primaryProgress != null) primaryProgress.setProgress(progressPct);
		
		if (secondaryProgress != null) secondaryProgress.setMax(max);
		if (secondaryProgress != null) secondaryProgress.setProgress(progressPct);
		
		// Example: progress 3 of 10 reads "3 / 10".
		String pctg = progressPct + " / " + max;
		if (primaryPctgTextView != null) primaryPctgTextView.setText(pctg);
		if (secondaryPctgTextView != null) secondaryPctgTextView.setText(pctg);
		
		if (!loading) {
			
			if (primaryView != null) primaryView.setVisibility(View.GONE);
			if (secondaryView != null) secondaryView.setVisibility(View.GONE);
			
		} else {

			// With both panels bound, layouting shows the secondary panel and anything else shows
			// the primary one. With only one bound, that one is shown.
			if (primaryView != null && secondaryView != null) {
				// both views present -> display only 1 of both
				if (isLayouting) {
					primaryView.setVisibility(View.GONE);
					if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
				} else {
					primaryView.setVisibility(View.VISIBLE);
					if (secondaryView != null) secondaryView.setVisibility(View.GONE);
				}
				
			} else {
				if (primaryView != null) primaryView.setVisibility(View.VISIBLE);
				if (secondaryView != null) secondaryView.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
