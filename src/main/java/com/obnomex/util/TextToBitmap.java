/*
 * Renders a string into a bitmap through a TextView that is inflated from a given layout into an
 * off-screen FrameLayout. forLayout records the layout and returns a Builder. build creates the
 * container, inflates the layout into it and finds the view with id textView, which every later
 * render needs. renderText sets the text, measures and lays out the container, then draws the
 * TextView onto a new ARGB_8888 bitmap of the same size. setWidth fixes the width, and a negative
 * width leaves it unconstrained.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * A utility class for rendering text with a layout into a Bitmap.
 */
public class TextToBitmap
{

	protected FrameLayout container ;
	protected TextView textView ;
	protected int heightSpec ;
	protected int widthSpec ;
	protected int width = -1 ;
	int layoutRes ;

	public static Builder forLayout( @LayoutRes int layout )
	{
		Builder builder = new Builder() ;
		builder.renderer = new TextToBitmap() ;
		builder.renderer.layoutRes = layout ;
		return builder ;
	}

	protected void measureAndLayout()
	{
		// measure:
		widthSpec = View.MeasureSpec.makeMeasureSpec( width >= 0 ? width : 0 , width >= 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED ) ;
		// The height is always unspecified, so the container grows to fit every line of the
		// wrapped text.
		heightSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED ) ;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				width >= 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);

		container.setLayoutParams( params );

		container.measure( widthSpec ,heightSpec ) ;
		container.layout( 0, 0, container.getMeasuredWidth(), container.getMeasuredHeight() ) ;
	}

	public Bitmap renderText( String text ) {
		// prepare the textView for this text:
		textView.setText( text ) ;

		// Layout must run after setText so the TextView's width and height match this text, and a
		// zero width or height would make Bitmap.createBitmap throw.
		measureAndLayout() ;

		// do the actual rendering:
		Bitmap b = Bitmap.createBitmap( textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888) ;
		Canvas c = new Canvas( b );
		textView.draw( c );

		return b ;
	}

	public void setWidth(int value) {
		if( width != value ) {
			width = value;

			measureAndLayout() ;
		} else {
			width = value;
		}
	}

	public static class Builder
	{
		TextToBitmap renderer ;

		public TextToBitmap build() {

			renderer.container = new FrameLayout( App.getInstance() ) ;

			renderer.measureAndLayout() ;

			LayoutInflater inflater = LayoutInflater.from( PdfReaderActivity.getInstance() );
			View v = inflater.inflate( renderer.layoutRes , renderer.container ) ;

			// find the textview in there:
			renderer.textView = (TextView) v.findViewById( R.id.textView );

			return renderer ;
		}
	}
}
