/*
 * A SwitchCompat that applies the bundled bold italic Source Sans Pro font in both of its
 * constructors; if looking up or applying the font throws, the switch keeps its default typeface.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import de.motorpresse.ams.digimagkiosk.R;

public class CustomSwitchCompat extends SwitchCompat {

    /**
     * This constructor runs when a style attribute is given and sets the font the same way as the
     * two-argument one.
     */
    public CustomSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        try {
            // Because Throwable is caught, no error from the font lookup stops the view from being
            // inflated.
            Typeface customTypeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold_italic);
            this.setTypeface(customTypeface);
        } catch (Throwable ignored) {
            // Skip font if resource is missing or invalid
        }
    }

    public CustomSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            Typeface customTypeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold_italic);
            this.setTypeface(customTypeface);
        } catch (Throwable ignored) {
            // Skip font if resource is missing or invalid
        }
    }
}
