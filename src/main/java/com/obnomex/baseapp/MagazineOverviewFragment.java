/*
 * Shows one magazine group inside a nested scroll view. The group's latest issue goes into a
 * dedicated view holder, and its other issues go into a grid below. groupIndex picks the group: it
 * is read from the GROUP_IDX argument and replaced by magazineOverviewChanged events. refreshGroup
 * looks the group up in KioskModel and rebinds both parts together. onResume registers for that
 * event and for KIOSK_MODEL_UPDATED, then refreshes once both the app state and the model exist.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.kiosk.IssueGroup;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.view.GridSpacingItemDecoration;
import com.obnomex.baseapp.view.IssueViewHolder;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class MagazineOverviewFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = MagazineOverviewFragment.class.getSimpleName();

    private NestedScrollView scrollView;
    private RecyclerView otherIssuesRecycler;
    private IssueViewHolder newestIssueView;

    private IssueGroup magazineGroup;
    private LayoutItemAdapter overviewAdapter;

    private int groupIndex;

    /**
     * Returns early when the model or the group is missing, and the views keep their previous
     * content. For example, an index that is no longer in the model leaves the old group on
     * screen.
     */
    private void refreshGroup() {
        if(KioskModel.getInstance() == null) {
            return;
        }
        magazineGroup = KioskModel.getInstance().findGroupById(groupIndex);
        if(magazineGroup == null) {
            return;
        }
        newestIssueView.bindIssue(magazineGroup.getLatestIssue());
        overviewAdapter.setItems(magazineGroup.getOtherIssues());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Without arguments, groupIndex stays at its default of 0.
        if (getArguments() != null)
            groupIndex = getArguments().getInt("GROUP_IDX");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_magazine_overview, container, false);

        root.findViewById(R.id.back_button).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.back_button)).setText(isSmartphoneUi() ? "" : getResources().getString(R.string.proper_back));
        scrollView = root.findViewById(R.id.magazines_nested_scroll);

        newestIssueView = new IssueViewHolder(root.findViewById(R.id.magazine_newest_issue), this);

        otherIssuesRecycler = root.findViewById(R.id.other_issues_recycler_view);
        // The same column-count resource feeds both the layout manager and the spacing decoration,
        // which keeps the two in step.
        otherIssuesRecycler.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.archive_columns_count)));
        overviewAdapter = new LayoutItemAdapter(this, R.layout.holder_other_issue, 0, 0);
        otherIssuesRecycler.addItemDecoration(new GridSpacingItemDecoration(getActivity(), getResources().getInteger(R.integer.archive_columns_count), 20, true));
        otherIssuesRecycler.setAdapter(overviewAdapter);

        return root;
    }

    @Override
    public boolean onEvent(String key, Object data) {
        if (!isActive())
            return false;
        if (key.equals("KIOSK_MODEL_UPDATED")){
            refreshGroup();
            return true;
        }
        else if (key.equals("magazineOverviewChanged")){
            // Scrolling to the top before the swap makes the new group's latest issue visible
            // first.
            scrollView.smoothScrollTo(0,0);
            // The payload has to be an Integer. A null payload throws NullPointerException on
            // unboxing.
            groupIndex = (Integer) data;
            refreshGroup();
            return true;
        }
        return super.onEvent(key, data);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_button){
            // Hands back navigation to the activity's onBackPressed instead of handling it in this
            // fragment.
            getMainActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("KIOSK_MODEL_UPDATED", this);
        EventPoster.register("magazineOverviewChanged", this);

        if (App.getInstance().getCurrentAppState() != null && KioskModel.getInstance() != null) {
            refreshGroup();
        }
    }
}
