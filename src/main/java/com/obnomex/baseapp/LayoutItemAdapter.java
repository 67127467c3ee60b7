/*
 * Selection adapter that inflates each item from the layout resource passed as its view type and
 * wraps it in the view-package IssueViewHolder bound to the host.
 */
package com.obnomex.baseapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.edit.MyIssuesFragment;
import app.edit.SelectionAdapter;

import com.obnomex.baseapp.view.IssueViewHolder;

public class LayoutItemAdapter extends SelectionAdapter {


    public LayoutItemAdapter(MyIssuesFragment host, int selectionId, int stateId, int postbox) {
        super(host, selectionId, stateId, postbox);
    }

    @Override
    public app.edit.IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // the view type is the layout resource of the item
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // This holder must extend app.edit.IssueViewHolder to be returned here.
        return new IssueViewHolder(view, host);
    }
}
