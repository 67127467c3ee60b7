/*
 * Posted with a delay by the edit overlay, it focuses the hidden editor, performs a click on it
 * and asks the reader activity to show the soft keyboard.
 */
package com.obnomex.pdf.interactive2;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.Objects;

class ShowKeyboardTask implements Runnable {
    final InteractiveEditOverlay overlay;

    ShowKeyboardTask(InteractiveEditOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        overlay.editor.requestFocus();
        overlay.editor.performClick();

        PdfReaderActivity.getInstance().showKeyboard(overlay.editor);
        Objects.requireNonNull(PdfReaderActivity.getInstance());
    }
}
