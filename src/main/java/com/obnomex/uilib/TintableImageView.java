/*
 * An image view that reads a color state list from its attributes and, whenever its drawable state
 * changes, applies the color for the current state as a color filter.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import de.motorpresse.ams.digimagkiosk.R;

public class TintableImageView extends AppCompatImageView{
	private ColorStateList tintList;
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//read colorstate from attribs
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
		tintList = ta.getColorStateList(0);
		ta.recycle();
	}
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView);
		tintList = ta.getColorStateList(0);
		ta.recycle();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only a stateful list is applied, so a single-color list never tints here. A state with
		// no match uses color 0.
		if(tintList != null && tintList.isStateful()){
			setColorFilter(tintList.getColorForState(getDrawableState(), 0));
		}
	}
}
