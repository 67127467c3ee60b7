/*
 * Lets the user type crossword answers through an invisible editor laid over the selected cell.
 * showObject makes a cell current, decides which cell typing moves to and positions the editor.
 * onTextChanged writes each typed letter into the current cell and advances, or on deletion clears
 * a cell and steps back. These two methods share current, next, mode and direction, which clear
 * resets, and setPages must be called before the page-loaded event arrives.
 */
package com.obnomex.pdf.interactive2;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.crossword.CrosswordPuzzle;

public class InteractiveEditOverlay implements TextWatcher, EventListener {
    TransparentEditText editor;
    /**
     * Cell whose input the editor currently edits; null means no editing session is active.
     */
    private CrosswordPuzzle.Cell current;
    /**
     * Cell that the next typed letter moves to; null makes the next letter end the session.
     */
    private CrosswordPuzzle.Cell next;

    private float offsetX, offsetY;
    private ViewGroup parent;
    private InteractiveObjectManager.PageObjects pageObjects;
    private int[] pages;
    private FrameLayout.LayoutParams params;

    /**
     * Other axis offered for the current cell by the last showObject call; a later tap on the
     * matching neighbour switches to it.
     */
    private int direction = 0;

    // 1 = across, 2 = down, 0 = none
    private int mode;

    public InteractiveEditOverlay(ViewGroup parent) {
        this.parent = parent;
        this.params = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        this.editor = new TransparentEditText(parent.getContext());
        this.editor.setGravity(Gravity.BOTTOM);
        this.editor.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        this.editor.setLayoutParams(this.params);
        this.editor.setFocusable(true);
        this.editor.setFocusableInTouchMode(true);
        parent.addView(this.editor);
        this.editor.addTextChangedListener(this);

        EventPoster.register("interactiveObjsLoadedForPage", this);
    }

    public void showObject(CrosswordPuzzle.Cell obj, boolean showSoftKb, int mode) {
        int targetDirection = 0;

        if (showSoftKb && this.current != null && current.getDown() == obj && this.direction == 2) {
            // Tapping the cell below switches the current cell to the down direction
            showObject(this.current, showSoftKb, 2);
            return;
        }
        if (showSoftKb && this.current != null && current.getRight() == obj && this.direction == 1) {
            // Tapping the cell to the right switches the current cell to the across direction
            showObject(this.current, showSoftKb, 1);
            return;
        }

        current = obj;

        if (showSoftKb) {
            if (mode == 0) {
                // Mode 0 lets the cell pick its own direction.
                mode = obj.resolveDirection();
            }

            this.mode = mode;

            if (this.mode == 1) {
                this.current.getHorizontalWord();
                this.current.setDirection(this.mode);
            } else if (this.mode == 2) {
                this.current.getVerticalWord();
                this.current.setDirection(this.mode);
            } else {
                this.current.setDirection(0);
            }

            // Offers the other axis when right and down are fillable and empty, both words have
            // length above 2, and up and left are both unfillable, both empty or both filled. For
            // example, in mode 1 a corner cell with empty right and down cells and words of 5 and
            // 4 gets targetDirection 2.
            if (!((this.current.hasFillableUp() || this.current.hasFillableLeft()) &&
                    (!this.current.hasFillableLeft() || !this.current.getLeft().isEmpty() || !this.current.hasFillableUp() || !this.current.getUp().isEmpty()) &&
                    (!this.current.hasFillableLeft() || !this.current.getLeft().isFilled() || !this.current.hasFillableUp() || !this.current.getUp().isFilled())) &&
                    this.current.hasFillableRight() && this.current.getRight().isEmpty() &&
                    this.current.hasFillableDown() && this.current.getDown().isEmpty() &&
                    this.current.getHorizontalWord().length > 2 && this.current.getVerticalWord().length > 2
                    ) {
                if (this.mode == 1) {
                    targetDirection = 2;
                } else if (this.mode == 2) {
                    targetDirection = 1;
                }
            }
        }

        // When showSoftKb is false the mode argument is ignored and the previous mode decides
        // where next points, so typing keeps moving along the same axis.
        if (this.current != null) {
            // Skip cells of type 3 that are already filled
            if (this.mode == 1) {
                this.next = this.current.hasFillableRight() ? this.current.getRight() : null;

                // If the line runs out of fillable cells, next ends as null and the next letter
                // ends editing.
                while (this.next != null && this.next.getType() == 3 && this.next.isFilled()) {
                    this.next = this.next.hasFillableRight() ? this.next.getRight() : null;
                }
            } else if (this.mode == 2) {
                this.next = this.current.hasFillableDown() ? this.current.getDown() : null;

                while (this.next != null && this.next.getType() == 3 && this.next.isFilled()) {
                    this.next = this.next.hasFillableDown() ? this.next.getDown() : null;
                }
            }
        }

        // Calls that don't show the keyboard always store 0, so the tap-to-switch checks apply
        // only right after a keyboard-showing call.
        this.direction = targetDirection;

        InteractiveObjectManager.getInstance().setSelection(current, targetDirection);

        // The listener is detached so that appending the cell's saved input does not count as
        // typing. append keeps earlier text, and onTextChanged reads only the final character.
        this.editor.removeTextChangedListener(this);

        if (obj.getUserInput() != null) {
            this.editor.append(obj.getUserInput());
        }

        this.editor.addTextChangedListener(this);

        this.params.setMargins(
                Math.round(obj.getScreenLeft() + this.offsetX),
                Math.round(obj.getScreenTop() + this.offsetY),
                0,
                0
        );

        this.params.width = obj.getScreenRight() - obj.getScreenLeft();

        // Twice the cell height, capped at the space left below the top margin: a 40-pixel cell at
        // top margin 950 in a 1000-pixel parent gets min(80, 50) = 50.
        this.params.height = Math.min(obj.getScreenHeight() * 2, this.parent.getHeight() - this.params.topMargin);

        this.editor.setLayoutParams(this.params);

        // This runs even when showSoftKb is false; the flag only controls direction handling.
        this.editor.postDelayed(new ShowKeyboardTask(this), 200);
    }

    public void clear() {
        PdfReaderActivity act = PdfReaderActivity.getInstance();

        act.hideKeyboard(this.editor);

        this.current = null;
        this.mode = 0;
        this.next = null;

        InteractiveObjectManager.getInstance().setSelection(null, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        // Nothing
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int len) {
        if (this.current == null) {
            return;
        }

        // len counts inserted characters; only the last character of the whole text is used,
        // uppercased, so each cell holds one letter.
        if (len > 0) {
            String last = String.valueOf(sequence.charAt(sequence.length() - 1)).toUpperCase();

            current.setUserInput(last);

            // With no next cell editing ends; otherwise the next cell becomes current without the
            // direction checks.
            if (this.next == null) {
                clear();
            } else {
                showObject(this.next, false, 0);
            }

            this.parent.postInvalidate();
        } else {
            // Deleting on an empty cell steps back along the cell's direction, left for across and
            // up for down, then clears that cell and edits it instead.
            if (current.isEmpty()) {
                CrosswordPuzzle.Cell prev = null;

                if (this.current.getDirection() == 1) {
                    prev = this.current.getLeft();
                } else if (this.current.getDirection() == 2) {
                    prev = this.current.getUp();
                }

                if (prev != null) {
                    prev.setUserInput(null);

                    showObject(prev, false, 0);
                } else {
                    // With no previous cell, a nonzero result from resolveAlternateDirection
                    // allows a second lookup; a zero result or a still-missing neighbour ends
                    // editing.
                    int nextDirection = this.current.resolveAlternateDirection();

                    if (nextDirection != 0) {
                        if (this.current.getDirection() == 1) {
                            prev = this.current.getLeft();
                        } else if (this.current.getDirection() == 2) {
                            prev = this.current.getUp();
                        }

                        if (prev == null) {
                            clear();
                        } else {
                            prev.setUserInput(null);

                            showObject(prev, false, 0);
                        }
                    } else {
                        clear();
                    }
                }
            } else {
                // Deleting from a filled cell only clears its input and keeps it current.
                this.current.resolveAlternateDirection();
                this.current.setUserInput(null);
            }
        }

        this.parent.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Nothing
    }

    @Override
    public boolean onEvent(String eventName, Object data) {
        if (eventName.equals("interactiveObjsLoadedForPage")) {
            this.pageObjects = (InteractiveObjectManager.PageObjects)data;

            // A load for a page that is not shown is stored but not redrawn; the second index is
            // checked only when pages has more than one entry.
            if (this.pageObjects.pageIndex != pages[0] && (pages.length == 1 || this.pageObjects.pageIndex != pages[1])) {
                return true;
            }

            this.parent.postInvalidate();

            return true;
        }

        return false;
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setPages(int[] pages) {
        this.pages = pages;
    }
}
