package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for folder (cover) images; the base of DSFitFolderImageView, which adds the
 * dimension scaling.
 */
public class FitFolderImageView extends AppCompatImageView {

    public FitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
