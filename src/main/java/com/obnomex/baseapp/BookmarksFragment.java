/*
 * Shows bookmarked issues as date header rows, each followed by the issues released on that date,
 * newest first. Issues come from the cloud bookmark manager through reloadBookmarks and pass
 * through showIssues, which keeps a per-group on/off filter in the PREFS_BOOKMARKS_FILTER
 * preferences, adds new groups as shown and drops groups with no bookmarks left. Resume, unhiding
 * and several events redraw the list. The delete button enters edit mode, where the title and
 * button bar give way to selection text and a cancel button. The confirm dialog then deletes the
 * selection through CloudBookmarkSaver.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.BookmarkEditor;
import app.bookmarks.IssueItem;
import app.edit.DialogFactory;
import app.edit.EditModeState;

import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.view.MainSection;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fragment showing the bookmarked issues, grouped by release date.
 */

public class BookmarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Header buttons: the options and delete labels are empty on the smartphone UI and come from
     * string resources otherwise.
     */
    private TextView optionsButton;
    private TextView deleteButton;
    /**
     * Tablet confirm button; only DELETE_BUTTON_STATE_CHANGED shows it, and exitEditMode hides it.
     */
    private TextView deleteConfirmButton;
    private TextView cancelButton;
    /**
     * Adapter of the date header and issue rows; showIssues replaces its items on each redraw.
     */
    private BookmarkAdapter adapter2;
    private RecyclerView recyclerView2;
    /**
     * Button bar and empty-list hint; showIssues sets their visibility from the unfiltered
     * bookmark count.
     */
    private ViewGroup buttonsContainer;
    private ViewGroup hintContainer;


    public static final String TAG = BookmarksFragment.class.getSimpleName();



    /**
     * Orders issues newest first by comparing the second release date to the first; e.g. issues of
     * 1 March and 1 May sort as May, then March. Both release dates must be non-null.
     */
    public static Comparator<IssueItem> BY_DATE_DESC = new Comparator<IssueItem>() {
        @Override
        public int compare(IssueItem issueItem1, IssueItem issueItem2) {
            return issueItem2.getReleaseDate().compareTo(issueItem1.getReleaseDate());
        }
    };



    /**
     * Returns every key in PREFS_BOOKMARKS_FILTER, whether its value is true or false, in a new
     * list the caller may change; showIssues removes from it the groups it still sees. An empty
     * preferences file gives an empty list.
     */
    public static List<String> getStoredFilterKeys() {
        ArrayList<String> keys = new ArrayList<>();
        final Map<String, ?> issues = App.getInstance().getSharedPreferences("PREFS_BOOKMARKS_FILTER", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : issues.entrySet()) {
            final String key = entry.getKey();
            keys.add(key);
        }
        return keys;
    }



    /**
     * Fetches the current cloud bookmarks and redraws the list; the event handlers, resume and
     * unhiding all go through here.
     */
    private void reloadBookmarks() {
        final List<CloudBookmark> bookmarks = CloudBookmarkManager.getInstance().getBookmarks(true);
        showIssues(bookmarks);
    }



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, while the views and adapter
        // are still rebuilt in onCreateView.
        setRetainInstance(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.frag_bookmarks, container, false);

        recyclerView2 = result.findViewById(R.id.bookmarks_recycler_view);
        recyclerView2.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter2 = new BookmarkAdapter(this, getActivity());
        recyclerView2.setAdapter(adapter2);

        optionsButton = result.findViewById(R.id.bookmarks_options_button);
        optionsButton.setOnClickListener(this);
        // Options and delete follow the same rule: empty text on the smartphone UI, the label
        // string otherwise.
        optionsButton.setText(isSmartphoneUi()? "" : getResources().getString(R.string.archive_options));

        deleteButton = result.findViewById(R.id.bookmarks_delete_button);
        deleteButton.setOnClickListener(this);
        deleteButton.setText(!isSmartphoneUi()? getResources().getString(R.string.archive_delete) : "");

        cancelButton = result.findViewById(R.id.delete_cancel_button);
        cancelButton.setOnClickListener(this);

        deleteConfirmButton = result.findViewById(R.id.delete_confirm_button_tablet);
        deleteConfirmButton.setOnClickListener(this);

        buttonsContainer = result.findViewById(R.id.bookmarks_buttons_container);
        hintContainer = result.findViewById(R.id.bookmarks_hint_container);

        // Starts a cloud sync on every view creation; the list itself is drawn in onResume, and
        // evCloudBookmarksUpdated redraws it.
        CloudBookmarkManager.getInstance().syncCloud();

        return result;
    }



    @Override
    public boolean onEvent(String event, Object anObject) {
        // An inactive fragment reports every event as unhandled; handled events return true, and
        // anything else returns false without reaching a base handler.
        if (!isActive())
            return false;
        MainSection bookmarks = MainSection.BOOKMARKS;
        boolean result = false;

        if (event.equals("evCloudBookmarksUpdated")) {
            reloadBookmarks();
            result = true;
        } else if (event.equals("evEditModeDeleteInProgress")  &&  getMainActivity().isCurrentTab(bookmarks)) {
            // The payload is a Boolean meaning deletion is still in progress; false marks the end,
            // so the cloud is synced and the list rebuilt. Like the edit-mode branch, this runs
            // only while the bookmarks tab is current.
            boolean deleteComplete = !(boolean)anObject;
            if (deleteComplete) {
                CloudBookmarkManager.getInstance().syncCloud();
                reloadBookmarks();
            }
            result = true;
        } else if (event.equals("evEditModeStateChanged")  &&  getMainActivity().isCurrentTab(bookmarks)) {
            // Rebuilds only when the state has left edit mode; entering edit mode leaves the rows
            // as they are.
            if (!getEditState().isEditMode()) {
                reloadBookmarks();
            }
            result = true;
        } else if (event.equals("BOOKMARKS_FILTER_CHANGED")) {
            reloadBookmarks();
            result = true;
        } else if (event.equals("DELETE_BUTTON_STATE_CHANGED")  &&  !isSmartphoneUi()) {
            // Only the tablet UI reacts; the Boolean payload shows or hides the confirm button.
            boolean boolobj = (boolean) anObject;
            deleteConfirmButton.setVisibility(boolobj? View.VISIBLE : View.GONE);
            result = true;
        } else if (event.equals("evBookmarksUpdated")) {
            reloadBookmarks();
            result = true;
        }

        return result;
    }



    @Override
    protected EditModeState createEditState() {
        // Edit state for this screen, constructed with false for deleteWithoutConfirmation.
        return new CloudBookmarkSaver(false);
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        // Redraws when the fragment becomes visible again, but only once the bookmark store has
        // its bookmarks; hiding, or a null store list, leaves the current rows.
        if (hidden  ||  App.getInstance().getBookmarkStore().getBookmarks() == null) {
            return;
        }
        reloadBookmarks();
    }



    @Override
    protected void showIssues(List<?> issues) {
        final ArrayList<IssueItem> requestedIssues = new ArrayList<>();
        // Group filter: the key is the group id as a string, and the value is true when the group
        // is shown.
        final SharedPreferences issuesFilter = App.getInstance().getSharedPreferences("PREFS_BOOKMARKS_FILTER", Context.MODE_PRIVATE);
        // Keys stored before this pass. Each group met below is removed, so what remains are
        // groups with no bookmark left.
        final List<String> shownGroups = BookmarksFragment.getStoredFilterKeys();
        final ArrayList<Date> dates = new ArrayList<>();

        if (issues != null) {
            for (int i = 0; i < issues.size(); i++) {
                // Items that are not IssueItem are skipped and count toward no group.
                if (issues.get(i) instanceof IssueItem) {
                    final IssueItem issue = (IssueItem) issues.get(i);
                    final String filterKey = String.valueOf(issue.getGroupId());
                    // An unseen group is shown by default; apply updates the in-memory preferences
                    // at once, so the getBoolean below already reads true.
                    if (!issuesFilter.contains(filterKey)) {
                        issuesFilter.edit()
                                .putBoolean(filterKey, true)
                                .apply();
                    }
                    shownGroups.remove(filterKey);
                    // Only issues of shown groups are kept, and each distinct release date is
                    // collected once for a header.
                    if (issuesFilter.getBoolean(filterKey, false)) {
                        if (!dates.contains(issue.getReleaseDate())) {
                            dates.add(issue.getReleaseDate());
                        }
                        requestedIssues.add(issue);
                    }
                }
            }
            // Stale groups are pruned only when the input list is non-empty, so an empty list
            // keeps the saved filter. Example: stored keys 5 (false) and 9 (true), bookmarks in
            // groups 5 and 7: 7 is added as true, 9 is removed, and only the group 7 issues are
            // listed.
            if (issues.size() > 0) {
                for (String filterKey: shownGroups) {
                    issuesFilter.edit()
                            .remove(filterKey)
                            .apply();
                }
            }
            Collections.sort(requestedIssues, BY_DATE_DESC);
            // Dates newest first, matching BY_DATE_DESC, so headers and rows come out in the same
            // order.
            Collections.sort(dates, Collections.reverseOrder());
        }

        ArrayList<BookmarkAdapter.BookmarkItem> bookmarkItems = new ArrayList<>();

        // Each date gets a header row followed by every kept issue with exactly that date; the
        // inner loop scans all kept issues once per date. E.g. dates May and March give: May
        // header, May issues, March header, March issues.
        for (Date date : dates) {
            bookmarkItems.add(new BookmarkAdapter.BookmarkItem(R.layout.item_bookmark_date, date));
            for (IssueItem issue : requestedIssues) {
                if (issue.getReleaseDate().equals(date)) {
                    bookmarkItems.add(new BookmarkAdapter.BookmarkItem(R.layout.item_bookmark, issue));
                }
            }
        }
        adapter2.setItems(bookmarkItems);

        // The hint depends on the unfiltered input and the list on the filtered one: if every
        // group is switched off, both are hidden while the button bar stays visible.
        hintContainer.setVisibility((issues == null  ||  issues.size() == 0)? View.VISIBLE : View.GONE);
        recyclerView2.setVisibility(requestedIssues.size() > 0? View.VISIBLE : View.GONE);
        // In edit mode startEditMode has hidden the button bar, and setting it here would show it
        // again, so it is left alone.
        if (!getEditState().isEditMode()) {
            buttonsContainer.setVisibility((issues != null  &&  issues.size() > 0)? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(requestedIssues.size() > 0 ? View.VISIBLE : View.GONE);
        }

        // The base class receives only the filtered issues.
        super.showIssues(requestedIssues);
    }



    @Override
    protected void loadIssues() {
        // Loading only registers for edit-mode changes; the rows come from reloadBookmarks on
        // resume and on events.
        EventPoster.register("evEditModeStateChanged", this);
    }



    @Override
    public void startEditMode() {
        // Does nothing while adapter has no items.
        if (adapter.getItemCount() > 0) {
            super.startEditMode();
            // Entering edit mode hides the bottom navigation, title and button bar and shows the
            // selection text and cancel button; exitEditMode reverses this.
            getMainActivity().hideBottomNavigation();
            hideViews(getView(), R.id.bookmarks_title, R.id.bookmarks_buttons_container);
            showViews(getView(), R.id.delete_selection_text, R.id.delete_cancel_button);
        }
    }



    @Override
    public String getFragmentTag() {
        return TAG;
    }



    @Override
    public void onClick(View view) {
        // Clicks are ignored unless the bookmarks tab is current.
        if (getMainActivity().isCurrentTab(MainSection.BOOKMARKS)) {
            if (view == optionsButton) {
                if (isSmartphoneUi()) {
                    // Smartphone UI: options open as an overlay fragment sliding in from the
                    // bottom, told through FRAGMENT_NAME which screen opened it.
                    OptionsFragment fragment = new OptionsFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_NAME",TAG);
                    fragment.setArguments(args);
                    getMainActivity().addFragment(fragment, R.id.overlay_container, true, true, R.anim.enter_from_bottom, R.anim.exit_to_bottom);

                } else {
                    // Tablet UI: options open as a dialog anchored to the options button and are
                    // told whether the delete button is hidden, which showIssues does when no
                    // issue passes the filter.
                    boolean isDeleteButtonHidden = deleteButton.getVisibility() == View.GONE;
                    OptionsDialog fragment = new OptionsDialog();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_NAME",TAG);
                    args.putBoolean("deleteButtonHidden",isDeleteButtonHidden);
                    fragment.setArguments(args);

                    fragment.showPositioned(optionsButton);
                    fragment.show(getMainActivity().getSupportFragmentManager(),"TAGINI");


                }

            } else if (view == deleteButton) {
                startEditMode();

            } else if (view == cancelButton) {
                // Cancel ends the edit state first, then restores the normal views.
                getEditState().endEditMode();
                exitEditMode();
            } else if (view == deleteConfirmButton) {
                confirmDelete();
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume; evEditModeStateChanged is registered in loadIssues instead.
        EventPoster.register("evCloudBookmarksUpdated", this);
        EventPoster.register("BOOKMARKS_FILTER_CHANGED", this);
        EventPoster.register("DELETE_BUTTON_STATE_CHANGED", this);
        EventPoster.register("evBookmarksUpdated", this);

        // Without loaded bookmarks the empty state is drawn: null input shows the hint and hides
        // the list, and outside edit mode also the button bar.
        if (App.getInstance().getBookmarkStore().getBookmarks() != null) {
            reloadBookmarks();
        } else {
            showIssues(null);
        }

        // Re-applies the edit-mode layout after the redraw when the edit state is still in edit
        // mode; startEditMode still skips it while the adapter is empty.
        if (getEditState().isEditMode()) {
            startEditMode();
        }
    }



    public void confirmDelete() {
        // Asks for confirmation: Yes deletes the selected items through the edit state and
        // restores the normal views, and No has no callback.
        DialogFactory.DialogBuilder builder = App.getInstance().getJsonParser().createBuilder(R.string.bookmarks_delete_confirm_popup);
        builder.setPositiveButton(R.string.yes, new ConfirmCallback() {

            @Override
            public void onClick() {
                getEditState().deleteSelected();
                exitEditMode();
            }
        });
        builder.setNeutralButton(R.string.no, null);
        builder.show();
    }



    public void exitEditMode() {
        // Restores the bottom navigation and normal header, and also hides the tablet confirm
        // button, which startEditMode does not show.
        getMainActivity().showNavigationHideDeleteButton();
        showViews(getView(), R.id.bookmarks_title, R.id.bookmarks_buttons_container);
        hideViews(getView(), R.id.delete_selection_text, R.id.delete_cancel_button, R.id.delete_confirm_button_tablet);
    }



    @Override
    public boolean isBackStackEnabled() {
        return false;
    }



    /**
     * Edit state whose deletion removes each selected bookmark from the cloud manager and then
     * from the editor.
     */
    public static class CloudBookmarkSaver extends EditModeState {

        public CloudBookmarkSaver(boolean deleteWithoutConfirmation) {
            super(deleteWithoutConfirmation);
        }



        @Override
        protected long deleteItem(BookmarkEditor editor, IssueItem iss) {
            // Each item must be a CloudBookmark or the cast fails; this method always returns 0.
            CloudBookmarkManager.getInstance().deleteBookmark((CloudBookmark) iss);
            editor.remove(iss);
            return 0;
        }
    }
}
