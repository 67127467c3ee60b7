/*
 * An AppCompatEditText that applies a typeface named in its XML attributes. Both constructors call
 * loadTypeface, which reads a font file name from the CustomFont styleable and asks FontLoader for
 * that typeface. If there are no attributes, no name, or no typeface comes back, the inherited
 * typeface is kept.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import de.motorpresse.ams.digimagkiosk.R;

import com.obnomex.util.FontLoader;

public class CustomFontEditText extends AppCompatEditText
{

  public CustomFontEditText(Context context, AttributeSet attrs) {
    super(context, attrs);

    Typeface typeface = loadTypeface( context, attrs );

    if( typeface != null ) {
      setTypeface( typeface );
    }
  }

  /**
   * Reads the font file name at index 2 of R.styleable.CustomFont; returns null when there are
   * no attributes or no font is set, leaving the default typeface.
   */
  private Typeface loadTypeface(Context context, AttributeSet attributeSet)
  {
    String fontFile = null ;

    if( attributeSet != null ) {
      TypedArray typedArray = context.getTheme().obtainStyledAttributes(
          attributeSet,
          R.styleable.CustomFont,
          0, 0);

      // Index 2 is a position in the R.styleable.CustomFont array, so reordering that styleable
      // changes which attribute is read here.
      fontFile = typedArray.getString(2);
      // recycle hands the TypedArray back for reuse, so it must come after the last read from it.
      typedArray.recycle();
    }


    return fontFile == null ? null : FontLoader.getTypeface( context , fontFile ) ;
  }

  public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    Typeface typeface = loadTypeface( context, attrs );

    if( typeface != null ) {
      setTypeface( typeface );
    }
  }

}
