/*
 * Confirm callback that, when clicked, opens AutoDeleteFragment in the side panel of the current
 * MainActivity.
 */
package com.obnomex.baseapp;

import android.os.Bundle;

import com.obnomex.baseapp.account.AutoDeleteFragment;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;

import ui.menu.entries.EnumUtils;

class OpenFragmentAction extends ConfirmCallback {

    final int position;

    OpenFragmentAction(int position) {
        this.position = position;
    }

    @Override
    public void onClick() {

        EnumUtils.fromPosition(position);

        // With no current activity the click does nothing.
        if ((MainActivity) App.getInstance().getCurrentActivity() == null)
            return;

        EnumUtils.fromPosition(position);

        MainActivity act = (MainActivity) App.getInstance().getCurrentActivity();

        AutoDeleteFragment adFragment = new AutoDeleteFragment();
        Bundle args = new Bundle();
        // Passes fragmentOpenedImmediate as true to the fragment before it replaces the side
        // panel.
        args.putBoolean("fragmentOpenedImmediate", true);
        adFragment.setArguments(args);
        act.replaceSideFragment(adFragment);
    }
}
