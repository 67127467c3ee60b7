package com.obnomex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.Formatter;

import com.obnomex.p4p.core.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts and text files, and formats sizes for display.
 */
public class FontLoader {

    private static final Map<String, Typeface> typefaces = new HashMap<>();
    private static Comparator<String> comparator;

    /**
     * The font file from the app's assets, created once per name. Returns null when the asset
     * cannot be loaded.
     */
    public static synchronized Typeface getTypeface(Context context, String fontFile) {
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontFile);
            } catch (RuntimeException e) {
                return null;
            }
            typefaces.put(fontFile, typeface);
        }
        return typeface;
    }

    /**
     * The whole file read as UTF-8 text. A read failure is thrown as a RuntimeException.
     */
    public static String readText(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A byte count for display, e.g. "12.3 MB".
     */
    public static String formatSize(long bytes) {
        return Formatter.formatFileSize(App.getInstance(), bytes);
    }

    /**
     * part as a whole-number percentage of total, e.g. "42%".
     */
    public static String formatPercent(int part, int total) {
        return (total == 0 ? 0 : part * 100 / total) + "%";
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * Compares names in the order of the current locale; created on first use.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Comparator<String> getComparator() {
        if (comparator == null) {
            comparator = (Comparator<String>) (Comparator<?>) Collator.getInstance();
        }
        return comparator;
    }
}
