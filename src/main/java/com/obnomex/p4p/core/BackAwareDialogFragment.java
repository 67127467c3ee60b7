package com.obnomex.p4p.core;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class BackAwareDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go through interceptBack first. Only a false result lets the default back
        // handling run.
        final Dialog dialog = new Dialog(this.getActivity(), this.getTheme()) {
            @Override
            public void onBackPressed() {
                if (interceptBack()) {
                    // back press consumed
                } else {
                    super.onBackPressed();
                }
            }

        };
        return dialog;
    }

    /**
     * Subclasses override this to consume back presses. The base version lets the default back
     * handling run.
     */
    public boolean interceptBack() {
        return false;
    }
}
