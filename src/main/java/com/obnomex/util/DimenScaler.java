/*
 * Scales a view's pixel dimensions from a source device size to the current display. A view builds
 * it with create, calls scalePadding and scaleTextSize once, calls the measure and margin methods
 * on every measure, and calls setDisplay after configuration changes. Each dimension has a bit
 * flag: set in the height flags it scales by screen height over source height, else set in the
 * width flags by screen width over source width, else it stays.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.motorpresse.ams.digimagkiosk.R;

public class DimenScaler {

    /**
     * Both stay null when no source size was found; scaleValue and scaleTextSize then return
     * values unchanged.
     */
    protected DisplayMetrics displayMetrics;
    protected Configuration configuration;

    /**
     * Source device sizes in pixels, read from array indexes 0-3 as portrait width, portrait
     * height, landscape width, landscape height.
     */
    protected int srcWidthPort;
    protected int srcHeightPort;
    protected int srcWidthLand;
    protected int srcHeightLand;

    /**
     * Bit sets of dimensions to scale; a bit in the height flags wins over the same bit in the
     * width flags.
     */
    protected int scaleWidthFlags;
    protected int scaleHeightFlags;

    /**
     * Margins as first read, so repeated measure passes scale from them instead of compounding;
     * this ties a scaler to one view.
     */
    int[] originalMargins;

    public static DimenScaler create(Context context, AttributeSet attrs) {
        DimenScaler s = new DimenScaler();
        Resources res = context.getResources();
        int[] sizeDef = res.getIntArray(R.array.dsSourceDeviceDef);
        // An empty array counts as no definition.
        if(sizeDef.length == 0) sizeDef = null;
        int[] sizeDefSrc = null;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DimenScaler, 0, 0);
            // index 5: source device definition, 4: scale-by-width flags, 3: scale-by-height flags
            int tempId = a.getResourceId(5, 0);
            // A per-view array from attribute 5 overrides the default; if it is empty no source
            // size is used, with no fallback to the default.
            if (tempId != 0) {
                sizeDefSrc = res.getIntArray(tempId);
                if (sizeDefSrc.length == 0) sizeDefSrc = null;
            } else sizeDefSrc = sizeDef;
            // Default width flags set the low 24 bits, so every dimension scales by width unless
            // the height flags claim it.
            s.scaleWidthFlags = a.getInteger(4, 0x00ffffff);
            s.scaleHeightFlags = a.getInteger(3, 0x00000000);
            a.recycle();
        } else sizeDefSrc = sizeDef;

        // Without source sizes the metrics stay null, which turns every scaling call into a no-op.
        if (sizeDefSrc != null) {
            s.displayMetrics = res.getDisplayMetrics();
            s.configuration = res.getConfiguration();
            s.srcWidthPort = sizeDefSrc[0];
            s.srcHeightPort = sizeDefSrc[1];
            s.srcWidthLand = sizeDefSrc[2];
            s.srcHeightLand = sizeDefSrc[3];
        }
        return  s;
    }

    // padding flags: left 4, top 8, right 16, bottom 32
    public void scalePadding(View v) {
        int podL = scaleValue(v.getPaddingLeft(), 4);
        int podT = scaleValue(v.getPaddingTop(), 8);
        int podR = scaleValue(v.getPaddingRight(), 16);
        int podB = scaleValue(v.getPaddingBottom(), 32);
        // Relative padding takes the left flag for start and the right flag for end.
        if (v.isPaddingRelative()) {
            int start = scaleValue(v.getPaddingStart(), 4);
            int end = scaleValue(v.getPaddingEnd(), 16);
            v.setPaddingRelative(start, podT, end, podB);
        } else v.setPadding(podL, podT, podR, podB);
    }

    // text size flag: 1024
    public void scaleTextSize(TextView v) {
        float size = v.getTextSize();
        // Float math, so no truncation: 42 px text with 1920 px screen height over 1280 source
        // height becomes 63 px.
        if ((scaleHeightFlags & 1024) == 1024) {
            if (configuration != null && displayMetrics != null) {
                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    size = size * displayMetrics.heightPixels / srcHeightPort;
                } else size = size * displayMetrics.heightPixels / srcHeightLand;
            }
        } else if ((scaleWidthFlags & 1024) == 1024) {
            if (configuration != null && displayMetrics != null) {
                if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    size = size * displayMetrics.widthPixels / srcWidthPort;
                } else size = size * displayMetrics.widthPixels / srcWidthLand;
            }
        }
        // Set in pixels, since the size came from getTextSize in pixels and the default unit would
        // convert it again.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    // margin flags: left 64, top 128, right 256, bottom 512
    public void scaleMargins(View v) {
        // Views whose layout params carry no margins are left unchanged.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            if (originalMargins == null) {
                originalMargins = new int[] {lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
            }
            int leftMargin = scaleValue(originalMargins[0], 64);
            int topMargin = scaleValue(originalMargins[1], 128);
            int rightMargin = scaleValue(originalMargins[2], 256);
            int bottomMargin = scaleValue(originalMargins[3], 512);
            lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }

    // height flag: 2
    public int scaleMeasureHeight(View v, int measureSpec) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only an exact layout height is scaled; match_parent and wrap_content specs come back
        // unchanged, mode included.
        if(lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            int mode = View.MeasureSpec.getMode(measureSpec);
            int size = View.MeasureSpec.getSize(measureSpec);
            int sz = scaleValue(size, 2);
            if(sz != size) {
                measureSpec = View.MeasureSpec.makeMeasureSpec(sz, mode);
            }
        }
        return measureSpec;
    }

    // width flag: 1
    public int scaleMeasureWidth(View v, int measureSpec) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if(lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            int mode = View.MeasureSpec.getMode(measureSpec);
            int size = View.MeasureSpec.getSize(measureSpec);
            int sz = scaleValue(size, 1);
            if(sz != size) {
                measureSpec = View.MeasureSpec.makeMeasureSpec(sz, mode);
            }
        }
        return measureSpec;
    }

    public int scaleValue(int value, int mode) {
        if((scaleHeightFlags & mode) == mode) {
            if (configuration != null && displayMetrics != null) {
                // Any orientation other than landscape, including undefined, uses the portrait
                // source sizes.
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    value = value * displayMetrics.heightPixels / srcHeightLand;
                } else value = value * displayMetrics.heightPixels / srcHeightPort;
            }
        } else if((scaleWidthFlags & mode) == mode) {
            // Integer math multiplies before dividing, so results truncate: 20 with 1080 px screen
            // width over 720 source width gives 30, and 25 gives 37.
            if (configuration != null && displayMetrics != null) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    value = value * displayMetrics.widthPixels / srcWidthLand;
                } else value = value * displayMetrics.widthPixels / srcWidthPort;
            }
        }
        return value;
    }

    /**
     * Only the metrics change; source sizes, flags and already scaled padding and text size stay
     * as they are.
     */
    public void setDisplay(DisplayMetrics metrics, Configuration configuration) {
        this.displayMetrics = metrics;
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "DimenScaler{" +
                "mSrcDevWidthPort=" + srcWidthPort +
                ", mSrcDevHeightPort=" + srcHeightPort +
                ", mSrcDevWidthLand=" + srcWidthLand +
                ", mSrcDevHeightLand=" + srcHeightLand +
                ", mDisplayMetrics=" + displayMetrics +
                ", mConfiguration=" + configuration +
                ", mScaleByWidthFlags=" + scaleWidthFlags +
                ", mScaleByHeightFlags=" + scaleHeightFlags +
                '}';
    }
}
