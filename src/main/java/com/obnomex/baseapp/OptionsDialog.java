/*
 * Shows the archive or bookmarks filter options as a positioned dialog that holds an
 * OptionsAdapter list. The FRAGMENT_NAME argument picks the key list and the preferences file. The
 * deleteButtonHidden argument moves the up arrow's horizontal bias depending on orientation.
 * showPositioned anchors the dialog to a given view: horizontally centred with a fixed width, and
 * placed by Gravity.BOTTOM vertically. A tap on the surrounding layout dismisses the dialog.
 */
package com.obnomex.baseapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.uilib.PositionableDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

public class OptionsDialog extends PositionableDialogFragment {

    private RecyclerView recyclerView;
    private String fragmentName;
    private OptionsAdapter adapter;
    private boolean deleteButtonHidden;

    public void showPositioned(View relTo) {
        // The dialog width comes from the options_dialog_width dimension resource.
        positionHorizontally(relTo, Gravity.CENTER, 0, (int) relTo.getResources().getDimension(R.dimen.options_dialog_width));
        positionVertically(relTo, Gravity.BOTTOM, 0, Integer.MIN_VALUE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            fragmentName = getArguments().getString("FRAGMENT_NAME");
            deleteButtonHidden = getArguments().getBoolean("deleteButtonHidden");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_dialog, container, false);

        recyclerView = root.findViewById(R.id.dialog_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new OptionsAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToOutline(true);
        recyclerView.addItemDecoration(new OptionsAdapter.DividerDecoration(getResources().getDrawable(R.drawable.divider_options_full_width)));

        if (deleteButtonHidden && getActivity() != null){ // with the delete button hidden the content up arrow gets another bias
            int currentOrientation = getActivity().getResources().getConfiguration().orientation;
            ConstraintLayout constraintLayout = root.findViewById(R.id.dialog_constraint_layout);

            ConstraintSet contentUpArrow = new ConstraintSet();
            contentUpArrow.clone(constraintLayout);
            // Portrait uses a bias of 0.745. Any other orientation, landscape or undefined, uses
            // 0.69.
            contentUpArrow.setHorizontalBias(R.id.content_up_arrow,
                    (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? 0.745f : 0.69f));
            contentUpArrow.applyTo(constraintLayout);
        }

        root.findViewById(R.id.dialog_constraint_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // FRAGMENT_NAME is required, because a null name throws NullPointerException here. A name
        // matching neither screen skips loadOptions and leaves the list empty.
        if (fragmentName.equals(ArchiveFragment.TAG)){
            adapter.loadOptions(ArchiveFragment.getFilterKeys(), "PREFS_ARCHIVE_FILTER");
        }
        else if (fragmentName.equals(BookmarksFragment.TAG)){
            adapter.loadOptions(BookmarksFragment.getStoredFilterKeys(), "PREFS_BOOKMARKS_FILTER");
        }

        return root;
    }

    @Override
    public boolean isCancelHandled() {
        // Returns the isSmartphoneUi boolean resource.
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

}
