/*
 * Shows a small dialog with two text buttons that act on the hosting reader activity. One button
 * toggles a bookmark for the page, and the other opens the overlay of the activity's cut mode.
 * onCreateView connects both buttons to this fragment's onClick. Each time, onClick casts
 * getActivity() to MPReaderActivity, so the dialog has to be shown from that activity. Every
 * handled button tap ends in dismiss(), and so does a tap on the surrounding layout.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.obnomex.uilib.PositionableDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

public class BookmarkOptionsDialog extends PositionableDialogFragment implements View.OnClickListener {

    private TextView wholePageButton;
    private TextView cropButton;

    /**
     * The cast is unchecked, so a host of any other activity type throws ClassCastException. A
     * detached fragment yields null, and onClick checks for that.
     */
    private MPReaderActivity getReaderActivity() {
        return (MPReaderActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_dialog_options_bookmarks, container, false);

        // Clipping to the outline keeps the buttons' content inside the container's background
        // shape.
        root.findViewById(R.id.buttons_container).setClipToOutline(true);

        wholePageButton = root.findViewById(R.id.bookmark_page_button);
        wholePageButton.setText(getResources().getString(R.string.bookmark_whole_page));
        wholePageButton.setOnClickListener(this);

        cropButton = root.findViewById(R.id.bookmark_crop_button);
        cropButton.setText(getResources().getString(R.string.bookmark_croped_screen));
        cropButton.setOnClickListener(this);

        ConstraintLayout constraintLayout = root.findViewById(R.id.dialog_constraint_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        // The set is cloned from the inflated layout, so only the arrow's bias changes and every
        // other XML constraint stays as it is. applyTo then writes the set back to the layout.
        constraintSet.clone(constraintLayout);
        // place the content up arrow at a fixed bias
        constraintSet.setHorizontalBias(R.id.content_up_arrow, 0.585f);
        constraintSet.applyTo(constraintLayout);

        // A tap on the surrounding layout calls dismiss(), just as each button does after its action.
        root.findViewById(R.id.dialog_constraint_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return root;
    }

    @Override
    public boolean isCancelHandled() {
        // Returns the isSmartphoneUi boolean resource, so the answer depends on the device
        // configuration.
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    @Override
    public void onClick(View v) {
        // If the activity is null, neither branch runs, and a tap after detachment leaves the
        // dialog open. A click from any other view is ignored.
        if (v == wholePageButton && getReaderActivity() != null)
        {
            getReaderActivity().toggleBookmark();
            dismiss();
        }
        else if (v == cropButton && getReaderActivity() != null) {

            // The crop button adds no bookmark; it enters cut mode, whose menu bookmarks the cut-out.
            getReaderActivity().getCutMode().showOverlay();
            dismiss();
        }
    }
}
