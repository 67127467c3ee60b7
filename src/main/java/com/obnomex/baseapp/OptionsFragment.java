/*
 * Shows the same filter list as the options dialog, but as a fragment with inset dividers and a
 * close button. The FRAGMENT_NAME argument chooses between the archive and bookmarks keys and
 * their preferences file. Closing goes through the activity's back handling.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseFragment;

import de.motorpresse.ams.digimagkiosk.R;

public class OptionsFragment extends BaseFragment implements View.OnClickListener {

    private String fragmentName;
    private OptionsAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            fragmentName = getArguments().getString("FRAGMENT_NAME");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_options, container, false);

        closeButton = root.findViewById(R.id.options_close_button);
        closeButton.setOnClickListener(this);

        recyclerView = root.findViewById(R.id.dialog_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new OptionsAdapter(getActivity());

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new OptionsAdapter.DividerDecoration(getResources().getDrawable(R.drawable.divider_options_with_inset)));

        // A null FRAGMENT_NAME throws NullPointerException here. An unmatched name leaves the
        // adapter with no items.
        if (fragmentName.equals(ArchiveFragment.TAG)){
            adapter.loadOptions(ArchiveFragment.getFilterKeys(), "PREFS_ARCHIVE_FILTER");
        }
        else if (fragmentName.equals(BookmarksFragment.TAG)){
            adapter.loadOptions(BookmarksFragment.getStoredFilterKeys(), "PREFS_BOOKMARKS_FILTER");
        }

        return root;
    }

    @Override
    public String getFragmentTag() {
        // The tag is derived from the class's simple name instead of a stored constant.
        return OptionsFragment.class.getSimpleName();
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton){
            // The fragment is not placed on the back stack, so closing relies on the activity's
            // back handling.
            getMainActivity().onBackPressed();
        }
    }
}
