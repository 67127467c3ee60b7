/*
 * A plain TextView that applies a typeface named in its XML attributes. Both constructors call
 * loadTypeface, which reads a font file name from the CustomFont styleable and asks FontLoader for
 * that typeface. If there are no attributes or no name, the inherited typeface is kept.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.motorpresse.ams.digimagkiosk.R;

import com.obnomex.util.FontLoader;

public class CustomFontTextView extends TextView
{

  public CustomFontTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    Typeface typeface = loadTypeface( context, attrs );

    if( typeface != null )
      setTypeface( typeface );
  }

  /**
   * Returns null without attributes or without a font name at index 2 of
   * R.styleable.CustomFont, so the view keeps its default typeface.
   */
  private Typeface loadTypeface(Context context, AttributeSet attributeSet)
  {
    String fontFile = null ;

    if( attributeSet != null ) {
      TypedArray typedArray = context.getTheme().obtainStyledAttributes(
          attributeSet,
          R.styleable.CustomFont,
          0, 0);

      fontFile = typedArray.getString(2);
      typedArray.recycle();
    }


    // FontLoader is only asked when a name was found, and a null result from it also keeps the
    // default typeface, because both constructors check for null.
    return fontFile == null ? null : FontLoader.getTypeface( context , fontFile ) ;

  }

  public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    Typeface typeface = loadTypeface( context, attrs );

    if( typeface != null )
      setTypeface( typeface );
  }



}
