/*
 * Shows the user's issues in a RecyclerView and switches between live data and an edit-mode list.
 * Each onResume registers for three events and fills the adapter. While editing it uses the edit
 * state's current items, and otherwise the stats manager's snapshot. startEditMode seeds the edit
 * state from the adapter's list and posts evEditModeStateChanged, which comes back through onEvent
 * and shows the edit items.
 */
package app.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.document.state.IssueSnapshot;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MyIssuesFragment extends BaseFragment implements EventListener {

    private EditModeState editState = null;

    protected RecyclerView recyclerView;
    protected SelectionAdapter adapter;


    /**
     * Adapter and edit state are created before any view exists, so onCreateView can attach the
     * adapter and onEvent can read the edit state.
     */
    public MyIssuesFragment() {
        super();

        adapter = createAdapter();

        editState = createEditState();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.test_myissues_fragment, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.grid);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public boolean onEvent(String eventName, Object eventData) {

        // Events that arrive while isActive() is false are ignored and reported as not handled.
        if (!isActive()) return false;

        if (eventName.equals("evEditModeStateChanged")) {

            if (editState.inEditMode) {
                showIssues(editState.getCurrentItems());
            }

        }
        else if (eventName.equals("evUserIssuesUpdated")) {

            List<?> userIssuesData = (List<?>) eventData;

            try {
                // Incoming issue lists are ignored in edit mode, so they do not replace the list
                // being edited. Errors while showing them are swallowed.
                if (!editState.inEditMode) {
                    showIssues(userIssuesData);
                }
            } catch (Throwable err) {
            }

        }
        else if (eventName.equals("evUserDownloadedIssuesUpdated")) {

            if (recyclerView.getAdapter() != null) {
                // Only rebinds the items already shown; the list itself is not replaced.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

        }

        return true;
    }

    protected SelectionAdapter createAdapter() {
        return new SelectionAdapter(this,
                R.layout.test_myissues_item,
                R.layout.test_myissues_stack_item,
                R.layout.test_myissues_bookmark_item);
    }

    protected EditModeState createEditState() {
        return new EditModeState(true);
    }
    public EditModeState getEditState() {
        return editState;
    }

    /**
     * Does nothing while no adapter exists.
     */
    protected void showIssues(List<?> issuesData) {

        if (adapter != null) {

            adapter.setItems(issuesData);

        }
    }

    protected void loadIssues() {

        EventPoster.register("evUserIssuesUpdated", this);
        EventPoster.register("evEditModeStateChanged", this);
        EventPoster.register("evUserDownloadedIssuesUpdated", this);


        if (editState.inEditMode) {

            showIssues(editState.getCurrentItems());
        }
        else {

            IssueSnapshot snapshot = App.getInstance().getStatsManager().getState();
            if (snapshot == null) {
                // Passes an empty list rather than nothing, so issues shown earlier are cleared
                // when no snapshot is available.
                showIssues(new ArrayList<>());
            }
            else {

                List<?> combinedIssueData = snapshot.getExtraData();

                showIssues(combinedIssueData);
            }

        }

    }

    public void startEditMode() {

        // When the adapter has a list, this shares that list object, so edits to items also change
        // what the adapter holds.
        this.editState.items = this.adapter.items != null ? this.adapter.items : new ArrayList<>();
        // Each call starts new history and selection stacks, discarding those from an earlier edit
        // session.
        this.editState.historyStack = new Stack<>();
        this.editState.selection = new Stack<>();

        // the first history entry is a copy of the current items
        List zFABCopy = new ArrayList<>(this.editState.items);
        // The copy is pushed instead of the shared list, so later edits through items do not
        // change this first history entry.
        this.editState.historyStack.push(zFABCopy);

        this.editState.inEditMode = true;

        // This fragment receives the event itself and then shows editState's current items.
        EventPoster.post("evEditModeStateChanged", this.editState);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadIssues();
    }
}
