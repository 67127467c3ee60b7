/*
 * Helpers that swap or stack fragments in a container and can first empty the back stack.
 * replaceFragment and replaceFragmentByTag may call clearBackStack2 before they begin their own
 * transaction. They differ in the tag they use, whether they always add a back-stack entry, and
 * whether separate pop animations are passed. addFragment layers a fragment over the current one
 * instead of replacing it. The tags come from BaseFragment.getFragmentTag, so each fragment passed
 * in supplies its own lookup key.
 */
package com.obnomex.baseapp.base;

import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.baseapp.account.MenuFragment;
import com.obnomex.p4p.core.P4PBaseActivity;

/**
 * Base host activity for BaseFragment screens.
 */
public class BaseActivity extends P4PBaseActivity {
    public static final String TAG = BaseActivity.class.getSimpleName();

    public void replaceFragment(BaseFragment fragment, int container, boolean animate, boolean stackClearRequired, int animIn, int animOut, int popAnimIn, int popAnimOut) {
        if (stackClearRequired) {
            // The stack is emptied before the new transaction begins, so the pops cannot undo the
            // fragment being added here.
            clearBackStack2();
        }

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        if (animate) {
            tr.setCustomAnimations(animIn, animOut, popAnimIn, popAnimOut);
        }

        tr.replace(container, fragment, fragment.getFragmentTag());
        // The entry is pushed under the fragment's own tag, so a back press restores whatever the
        // container held before.
        tr.addToBackStack(fragment.getFragmentTag());
        tr.commit();
    }

    /**
     * Every fragment placed here gets MenuFragment.TAG, whatever its own getFragmentTag()
     * returns. Pop animations reuse the enter and exit animations.
     */
    public void replaceFragmentByTag(BaseFragment fragment, int container, boolean refreshFragment, boolean animate, boolean stackClearRequired, int animIn, int animOut) {

        if (stackClearRequired) {
            clearBackStack2();
        }

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        if (animate) {
            tr.setCustomAnimations(animIn, animOut, animIn, animOut);
        }

        tr.replace(container, fragment, MenuFragment.TAG);
        if (refreshFragment)
            tr.addToBackStack(MenuFragment.TAG);
        tr.commit();
    }

    public void addFragment(BaseFragment fragment, int container, boolean refreshFragment, boolean animate, int animIn, int animOut) {
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        if (animate) {
            tr.setCustomAnimations(animIn, animOut, animIn, animOut);
        }

        // add leaves the current fragment in the container, with the new one drawn on top of it.
        tr.add(container, fragment, fragment.getFragmentTag());

        if (refreshFragment)
            tr.addToBackStack(fragment.getFragmentTag());
        tr.commit();
    }

    /**
     * Pops entries one at a time until the count reaches zero.
     */
    protected void clearBackStack2() {
        Log.d(TAG, "clearBackStack()");

        FragmentManager manager = getSupportFragmentManager();
        while (manager.getBackStackEntryCount() > 0) {
            // The immediate variant runs the pop synchronously, so the count shrinks on each pass
            // and the loop ends; a queued pop would leave the count unchanged.
            manager.popBackStackImmediate();
        }
    }
}
