/*
 * Shows a dialog with two buttons that act on the hosting MPReaderActivity. One button shares the
 * pages, and the other opens cut mode's overlay. Each button, and any tap on the surrounding
 * layout, dismisses the dialog.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnomex.uilib.PositionableDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

public class ShareOptionsDialog extends PositionableDialogFragment implements View.OnClickListener {

    private TextView sharePageButton;
    private TextView shareCropButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_dialog_options_share, container, false);

        root.findViewById(R.id.buttons_container).setClipToOutline(true);

        sharePageButton = root.findViewById(R.id.share_page_button);
        sharePageButton.setText(getResources().getString(R.string.share_via_email));
        sharePageButton.setOnClickListener(this);

        shareCropButton = root.findViewById(R.id.share_crop_button);
        shareCropButton.setText(getResources().getString(R.string.share_cropped_screen));
        shareCropButton.setOnClickListener(this);

        // A tap outside the buttons on the layout calls dismiss().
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
        // Returns the isSmartphoneUi boolean resource.
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    @Override
    public void onClick(View v) {
        // Unlike the bookmark dialog, neither branch checks the activity for null, so a tap after
        // detachment throws NullPointerException before dismiss runs.
        if (v == sharePageButton){
            ((MPReaderActivity) getActivity()).sharePages();
            dismiss();
        } else if (v == shareCropButton){
            // Enters cut mode, whose menu shares the cut-out.
            ((MPReaderActivity) getActivity()).getCutMode().showOverlay();
            dismiss();
        }
    }
}
