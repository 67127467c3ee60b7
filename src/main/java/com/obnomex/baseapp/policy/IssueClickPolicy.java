/*
 * Reader launcher that decides what happens when an issue is opened for a product.
 */
package com.obnomex.baseapp.policy;

import android.os.Bundle;

import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.reader.ReaderLauncher;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.BuyFragment;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

public class IssueClickPolicy extends ReaderLauncher {

    @Override
    public boolean openIssueForProduct(P4PBaseActivity activity, Issue issue, AboProduct mainProduct, Object openedFromClass, Object widgetPayload) {
        // If the issue has an available product, a purchase starts through the session store.
        // Otherwise BuyFragment opens with the issue's group and document ids as arguments.
        if (issue.hasAvailableProduct()) {
            App.getInstance().getSessionStore().startPurchase(issue, mainProduct);
        } else {
            BuyFragment tmpFragment = new BuyFragment();

            Bundle tmpBundle = new Bundle();
            tmpBundle.putInt("EXTRA_GROUP_ID", issue.getGroupId());
            tmpBundle.putInt("EXTRA_DOCUMENT_ID", issue.getId());

            tmpFragment.setArguments(tmpBundle);
            // The cast assumes the caller is a MainActivity.
            MainActivity mainActivity = (MainActivity) activity;
            // Arguments: refreshFragment true, so back closes the buy screen; animate false, so
            // the 0 animation ids are not applied.
            mainActivity.addFragment(tmpFragment, mainActivity.getCurrentContainerId(), true, false, 0, 0);
        }
        // True on both paths: the purchase has started or the buy screen is open.
        return true;
    }
}
