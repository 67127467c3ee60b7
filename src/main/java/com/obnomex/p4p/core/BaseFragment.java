/*
 * Fragment base with helpers that toggle child view visibility by id and that query the hosting
 * P4PBaseActivity for layout type, plus a check for whether the fragment is resumed and not being
 * removed.
 */
package com.obnomex.p4p.core;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Returns false without changes for a null parent or an empty id list; ids not found are
     * skipped. INVISIBLE keeps each view's layout space.
     */
    public final boolean hideViews(View parent, int... ids) {
        if (parent == null || ids.length == 0) return false;
        for (int i = 0; i < ids.length; i++) {
            View child = parent.findViewById(ids[i]);
            if (child != null) {
                child.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }

    public final boolean showViews(View parent, int... ids) {
        if (parent == null || ids.length == 0) return false;
        for (int i = 0; i < ids.length; i++) {
            View child = parent.findViewById(ids[i]);
            if (child != null) {
                child.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    public boolean isActive() {
        return (this.isResumed() && !this.isRemoving());
    }

    /**
     * Throws ClassCastException if the host activity is not a P4PBaseActivity; isSmartphoneUi and
     * isTabletUi rely on this.
     */
    public P4PBaseActivity getBaseActivity() {
        return (P4PBaseActivity) this.getActivity();
    }

    public boolean isSmartphoneUi() {
        return this.getBaseActivity().isSmartphone();
    }

    public boolean isTabletUi() {
        return !this.getBaseActivity().isSmartphone();
    }
}
