/*
 * Hosts the archive tab, which shows the user's issues in a grid, a horizontal strip of unowned
 * recommended issues and a delete mode for removing selected issues. Issue lists come from the
 * stats manager's state and pass through showIssues, which filters them by per-group switches in
 * the "PREFS_ARCHIVE_FILTER" preferences, sorts them and hands them to the base class. Events
 * posted through EventPoster trigger reloads and keep the recommendations and the delete controls
 * current. Delete mode is shared between the base class's edit state and the header views swapped
 * by enterDeleteMode and exitDeleteMode, so both must be changed together.
 */
package com.obnomex.baseapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.magazine.group.Issue;
import app.magazine.group.ReadingOrder;
import app.edit.DialogFactory;
import app.edit.EditModeState;
import app.edit.SelectionAdapter;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.baseapp.view.GridSpacingItemDecoration;
import com.obnomex.baseapp.view.MainSection;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ArchiveFragment extends BaseFragment implements View.OnClickListener {


    public static final String TAG = ArchiveFragment.class.getSimpleName();

    private AppBarLayout appBar;
    private RecyclerView recommendationsRecycler;
    private RecyclerView archiveRecycler;
    private LayoutItemAdapter recommendationsAdapter;
    private ViewGroup recommendationsSection;
    private ViewGroup myIssuesHintContainer;
    private ViewGroup buttonsContainer;
    /**
     * Set by showIssues when any shown issue's preview item has state 3; it decides whether the
     * delete button appears.
     */
    private boolean hasDeletableIssue = false;

    private TextView optionsButton;
    private TextView deleteButton;
    private TextView deleteConfirmButton;
    private TextView deleteCancelButton;

    /**
     * Does nothing while the stats manager has no state, so calls made before that state exists
     * leave the current list unchanged.
     */
    private void reloadIssues() {

        if (App.getInstance().getStatsManager().getState() != null) {

            showIssues(App.getInstance().getStatsManager().getState().listIssues(null));
        }
    }

    /**
     * Collapses the app bar, hides the bottom navigation and swaps the title texts and button row
     * for the selection text and cancel button. The confirm button is left to
     * DELETE_BUTTON_STATE_CHANGED.
     */
    private void enterDeleteMode() {

        appBar.setExpanded(false);
        getMainActivity().hideBottomNavigation();

        final View guideline = getView();
        hideViews(guideline, R.id.archive_my_text, R.id.archive_archive_text, R.id.archive_buttons_container);
        showViews(guideline, R.id.delete_selection_text, R.id.delete_cancel_button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the edit state across configuration changes, which is why
        // onResume checks isEditMode and restores the delete-mode layout.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_archive, container, false);

        appBar = (AppBarLayout) v.findViewById(R.id.archive_appbar);
        myIssuesHintContainer = v.findViewById(R.id.archive_my_issues_hint_container);

        recommendationsRecycler = (RecyclerView) v.findViewById(R.id.archive_recommendations_recycler_view);
        recommendationsSection = v.findViewById(R.id.archive_recommendations_section);
        // Recommendations scroll horizontally with a spacing decoration, while the archive below
        // uses a grid whose column count comes from a resource.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayout.HORIZONTAL, false);
        recommendationsRecycler.setLayoutManager(llm);
        recommendationsRecycler.addItemDecoration(new GridSpacingItemDecoration(getActivity(), -1, (int) getResources().getDimension(R.dimen.recommendations_spacing), false));
        recommendationsAdapter = new LayoutItemAdapter(this, R.layout.holder_recommendation, 0, 0);
        recommendationsRecycler.setAdapter(recommendationsAdapter);

        archiveRecycler = (RecyclerView) v.findViewById(R.id.archive_recycler_view);
        GridLayoutManager glm = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.archive_columns_count));
        archiveRecycler.setLayoutManager(glm);
        // The archive grid uses the adapter inherited from the base class, not the recommendations
        // adapter created above.
        archiveRecycler.setAdapter(adapter);

        buttonsContainer = v.findViewById(R.id.archive_buttons_container);
        optionsButton = v.findViewById(R.id.archive_options_button);
        optionsButton.setOnClickListener(this);
        // On the smartphone UI the label is blank; on other layouts it shows the options text.
        optionsButton.setText(isSmartphoneUi() ? "" : getResources().getString(R.string.archive_options));

        deleteButton = (TextView) v.findViewById(R.id.archive_delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setText(isSmartphoneUi() ? "" : getResources().getString(R.string.archive_delete));

        deleteCancelButton = (TextView) v.findViewById(R.id.delete_cancel_button);
        deleteCancelButton.setOnClickListener(this);
        deleteConfirmButton = (TextView) v.findViewById(R.id.delete_confirm_button_tablet);
        deleteConfirmButton.setOnClickListener(this);

        return v;
    }

    @Override
    public boolean onEvent(String event, Object args) {

        // When isActive() is false every event goes unhandled, including ones super would take.
        if (!isActive())
            return false;

        if (event.equals("KIOSK_MODEL_UPDATED")) {

            KioskModel kiosk = (KioskModel) args;

            // The strip is hidden completely when no unowned recommendations remain, so an empty
            // section takes no space.
            recommendationsAdapter.setItems(kiosk.getUnownedRecommended());
            recommendationsSection.setVisibility(kiosk.getUnownedRecommended().size() == 0 ? View.GONE : View.VISIBLE);

            return true;

        } else if (event.equals("evEditModeDeleteInProgress") && getMainActivity().isCurrentTab(MainSection.ARCHIVE)) {

            if (!(boolean) args) {
                reloadIssues();
            }
            return true;

        } else if (event.equals("evEditModeStateChanged") && getMainActivity().isCurrentTab(MainSection.ARCHIVE)) {

            if (!getEditState().isEditMode()) {
                reloadIssues();
            }
            return true;

        } else if (event.equals("evUserIssuesUpdated")) {

            // Without a kiosk model the event is still consumed, but neither recommendations nor
            // issues are refreshed.
            if (KioskModel.getInstance() == null)
                return true;

            recommendationsAdapter.setItems(KioskModel.getInstance().getUnownedRecommended());
            recommendationsSection.setVisibility(KioskModel.getInstance().getUnownedRecommended().size() == 0 ? View.GONE : View.VISIBLE);

            reloadIssues();
            return true;

        } else if (event.equals("ARCHIVE_FILTER_CHANGED")) {

            reloadIssues();
            return true;

        } else if (event.equals("DELETE_BUTTON_STATE_CHANGED") && !isSmartphoneUi()) {
            boolean exists = (boolean) args;

            deleteConfirmButton.setVisibility(exists ? View.VISIBLE : View.GONE);
            return true;
        }

        return super.onEvent(event, args);
    }

    @Override
    protected SelectionAdapter createAdapter() {
        return new LayoutItemAdapter(this, R.layout.holder_archive, 0, 0);
    }

    @Override
    protected EditModeState createEditState() {
        return new EditModeState(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Reloads only when the tab is shown again, i.e. hidden is false.
        if (!hidden && App.getInstance().getStatsManager().getState() != null) {
            reloadIssues();
        }
    }

    @Override
    protected void showIssues(List<?> issues) {

        if (issues == null)
            return;
        hasDeletableIssue = false;
        // Each group id is a boolean key in this preferences file: true shows that group's issues,
        // false hides them. savedKeys starts as every stored key and loses each group seen below,
        // so what remains are groups no longer in the list.
        SharedPreferences prefs = App.getInstance().getSharedPreferences("PREFS_ARCHIVE_FILTER", 0);
        List<String> savedKeys = getFilterKeys();

        List<Issue> showIssues = new ArrayList<>();

        for (int i = 0; i < issues.size(); i++) {

            if (issues.get(i) instanceof Issue) {

                Issue issue = (Issue) issues.get(i);
                String groupId = String.valueOf(issue.getGroupId());
                // A group seen for the first time is stored as visible. For example, with issues
                // from groups 7 and 9 and stored keys 7=false and 12=true, group 9 is added as
                // true and shown, group 7 stays hidden, and key 12 is deleted afterwards.
                if (!prefs.contains(groupId)) {

                    prefs.edit().putBoolean(groupId, true).apply();
                }
                savedKeys.remove(groupId);
                if (prefs.getBoolean(groupId, false)) {

                    showIssues.add(issue);
                    if (issue.getPreviewItem().getState() == 3) {
                        hasDeletableIssue = true;
                    }
                }
            }
        }

        // Stale keys are removed only when the incoming list has entries, so an empty load does
        // not wipe the user's filter choices.
        if (issues.size() > 0) {
            for (String remove : savedKeys) {

                prefs.edit().remove(remove).apply();
            }
        }

        Collections.sort(showIssues, ReadingOrder.BY_NAME);

        // The flag is true when the unfiltered list has entries, so the hint and grid follow the
        // full list size, not the filtered one. The buttons are also hidden during edit mode.
        boolean isIssuesEmpty = issues.size() > 0;
        myIssuesHintContainer.setVisibility(isIssuesEmpty ? View.GONE : View.VISIBLE);
        archiveRecycler.setVisibility(isIssuesEmpty ? View.VISIBLE : View.GONE);

        buttonsContainer.setVisibility(isIssuesEmpty && !getEditState().isEditMode() ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(hasDeletableIssue ? View.VISIBLE : View.GONE);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) recommendationsSection.getLayoutParams();
        // With issues present, the recommendations section scrolls away with the app bar; with
        // none it stays fixed.
        params.setScrollFlags(isIssuesEmpty ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL : 0);
        recommendationsSection.setLayoutParams(params);

        super.showIssues(showIssues);
    }

    @Override
    protected void loadIssues() {

        // These registrations happen on every load, while onResume registers the remaining events.
        EventPoster.register("evUserIssuesUpdated", this);
        EventPoster.register("evEditModeStateChanged", this);
        EventPoster.register("evUserDownloadedIssuesUpdated", this);

        reloadIssues();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {

        if (v == optionsButton) {

            // The smartphone UI opens options as an overlay fragment animated from the bottom.
            // Other layouts show a dialog anchored to the options button, told whether the delete
            // button is currently hidden.
            if (isSmartphoneUi()) {

                String fragmentName = TAG;

                OptionsFragment optionsFragment = new OptionsFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_NAME", fragmentName);
                optionsFragment.setArguments(args);

                getMainActivity().addFragment(optionsFragment, R.id.overlay_container, true, true,
                        R.anim.enter_from_bottom, R.anim.exit_to_bottom);
            } else {
                final String fragmentName = TAG;

                boolean isDeleteButtonHidden = deleteButton.getVisibility() == View.GONE;

                OptionsDialog dialog = new OptionsDialog();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_NAME", fragmentName);
                args.putBoolean("deleteButtonHidden", isDeleteButtonHidden);
                dialog.setArguments(args);
                dialog.showPositioned(optionsButton);
                dialog.show(getMainActivity().getSupportFragmentManager(), "TAGINI");
            }
        } else if (v == deleteButton) {

            // Delete mode starts only when the grid has items.
            if (adapter.getItemCount() > 0) {

                super.startEditMode();
                enterDeleteMode();
            }
        } else if (v == deleteCancelButton) {

            // The edit state is ended before the views are restored; the resulting
            // evEditModeStateChanged event reloads the list.
            getEditState().endEditMode();
            exitDeleteMode();

        } else if (v == deleteConfirmButton) {

            confirmDelete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventPoster.register("KIOSK_MODEL_UPDATED", this);
        EventPoster.register("evEditModeDeleteInProgress", this);
        EventPoster.register("ARCHIVE_FILTER_CHANGED", this);
        EventPoster.register("DELETE_BUTTON_STATE_CHANGED", this);

        // Recommendations are filled here only once both the app state and the stats state exist.
        if (App.getInstance().getCurrentAppState() != null && App.getInstance().getStatsManager().getState() != null) {

            KioskModel kiosk = KioskModel.getInstance();

            recommendationsAdapter.setItems(kiosk.getUnownedRecommended());
            recommendationsSection.setVisibility(kiosk.getUnownedRecommended().size() == 0 ? View.GONE : View.VISIBLE);
        }

        // Restores the delete-mode layout when edit mode survived a pause or a configuration
        // change.
        if (getEditState().isEditMode())

            enterDeleteMode();
    }

    public void confirmDelete() {

        // The yes button deletes the selected issues and leaves delete mode. The no button passes
        // a null callback, so it only closes the dialog.
        DialogFactory.DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.archive_delete_confirm_popup);
        b.setPositiveButton(R.string.yes, new ConfirmCallback() {
            @Override
            public void onClick() {
                getEditState().deleteSelected();
                exitDeleteMode();
            }
        });
        b.setNeutralButton(R.string.no, null);
        b.show();
    }

    public void exitDeleteMode() {

        getMainActivity().showNavigationHideDeleteButton();

        final View guideline = getView();
        showViews(guideline, R.id.archive_my_text, R.id.archive_archive_text, R.id.archive_buttons_container);
        // Unlike enterDeleteMode, this also hides the tablet confirm button, so it cannot stay
        // visible after leaving delete mode.
        hideViews(guideline, R.id.delete_selection_text, R.id.delete_cancel_button, R.id.delete_confirm_button_tablet);
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    /**
     * Returns a new, modifiable list of every key in the archive filter preferences, which
     * showIssues shortens in place as groups are found.
     */
    public static List<String> getFilterKeys() {

        List<String> keys = new ArrayList<>();

        SharedPreferences prefs = App.getInstance().getSharedPreferences("PREFS_ARCHIVE_FILTER", 0);

        Map<String, ?> allEntries = prefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

            keys.add(entry.getKey());
        }

        return keys;
    }
}
