/*
 * Base fragment that records its host BaseActivity on attach and reads a fragmentOpenedImmediate
 * flag from its arguments. Subclasses must give the tag and back-stack setting that BaseActivity's
 * fragment helpers rely on.
 */
package com.obnomex.baseapp.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.edit.MyIssuesFragment;

import com.obnomex.baseapp.MainActivity;

public abstract class BaseFragment extends MyIssuesFragment {

    /**
     * Set in onAttach and stays null until then.
     */
    private BaseActivity hostActivity;

    protected boolean fragmentOpenedImmediate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity) {
            this.hostActivity = (BaseActivity) activity;
        } else {
            // Only the Activity overload rejects other hosts; the Context overload below silently
            // leaves the field unset.
            throw new ClassCastException("Hosting activity must inherit from BaseActivity");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseActivity) {
            this.hostActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The flag stays false when there are no arguments or the key is absent.
            fragmentOpenedImmediate = getArguments().getBoolean("fragmentOpenedImmediate", false);
        }
    }

    public abstract String getFragmentTag();

    public abstract boolean isBackStackEnabled();

    /**
     * Returns null before attach or when the host is some other BaseActivity, so callers must
     * check.
     */
    public MainActivity getMainActivity() {
        if (hostActivity instanceof MainActivity) {
            return (MainActivity) hostActivity;
        } else {
            return null;
        }
    }
}
