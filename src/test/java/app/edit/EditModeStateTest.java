/*
 * Runs delete mode of MyIssuesFragment against the app state that is loaded once the server is up.
 * The test waits for the app state and the stats state, registers three issues with the stats
 * manager, and shows them in a fragment whose edit state is built with false. It then selects,
 * deselects and deletes through the one EditModeState reference. The second part shows a group and
 * a single issue again, restarts edit mode, and keeps using that same reference.
 */
package app.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.p4p.core.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.magazine.group.Issue;
import app.magazine.group.IssueSelection;

/** Delete mode: selecting hides an item from the list shown, deselecting brings it back, deleting removes the rest. */
@RunWith(RobolectricTestRunner.class)
public class EditModeStateTest {

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private static String ids(List<Object> items) {
        List<Integer> ids = new ArrayList<>();
        for (Object o : items) ids.add(((Issue) o).getId());
        return ids.toString();
    }

    @Test
    public void selectDeselectAndDelete() throws Exception {
        // Waits up to 30000 ms for both states; without them, getSession or updateItems would be
        // called on null.
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getStatsManager().getState() != null, 30000));
        Issue a = App.getInstance().getCurrentAppState().getSession().getDocumentById(1001);
        Issue b = App.getInstance().getCurrentAppState().getSession().getDocumentById(1002);
        Issue c = App.getInstance().getCurrentAppState().getSession().getDocumentById(2001);
        // Puts all three issues into the stats state, so that after the delete the removal of 1002
        // can be seen through getState().getIssue.
        App.getInstance().getStatsManager().updateItems(true, a, b, c);

        // The override makes startEditMode use an EditModeState created with false instead of the
        // fragment's own choice.
        MyIssuesFragment grid = new MyIssuesFragment() {
            @Override
            protected EditModeState createEditState() {
                return new EditModeState(false);
            }
        };
        grid.showIssues(Arrays.asList(a, b, c));
        grid.startEditMode();
        EditModeState edit = grid.getEditState();

        // Selecting hides an item, so once a and b are selected only 2001 is left in the current
        // items.
        edit.select(a);
        edit.select(b);
        assertEquals("[2001]", ids(edit.getCurrentItems()));
        // After deselecting, 1001 reappears ahead of 2001, in the order showIssues gave, while b
        // stays hidden.
        edit.deselect(a);
        assertEquals("[1001, 2001]", ids(edit.getCurrentItems()));
        assertEquals(1, edit.getSelectionCount());
        assertTrue(edit.isSelected(b));

        // deleteSelected leaves edit mode at once, but 1002 leaves the stats state later, hence
        // the 5000 ms poll; the unselected 1001 and 2001 remain.
        edit.deleteSelected();
        assertFalse(edit.isEditMode());
        assertTrue(AppHost.runUntil(() -> App.getInstance().getStatsManager().getState().getIssue(1002) == null, 5000));
        assertNotNull(App.getInstance().getStatsManager().getState().getIssue(1001));
        assertNotNull(App.getInstance().getStatsManager().getState().getIssue(2001));

        // An issue still selected stays out of its group when another item is deselected.
        IssueSelection group = new IssueSelection(a);
        // The group holds a (1001) and b (1002), shown as one item before c.
        group.addIssue(b, false);
        grid.showIssues(Arrays.asList(group, c));
        grid.startEditMode();
        // Trace: b is hidden inside the group, c is hidden and then shown again, so the group
        // lists only 1001 and c returns as 2001.
        edit.select(b);
        edit.select(c);
        edit.deselect(c);
        List<Object> shown = edit.getCurrentItems();
        assertEquals(2, shown.size());
        // The group's issues are copied into an ArrayList because ids takes a List<Object>.
        assertEquals("[1001]", ids(new ArrayList<>(((IssueSelection) shown.get(0)).getIssues())));
        assertEquals("[2001]", ids(shown.subList(1, 2)));
        assertTrue(edit.isSelected(b));
    }
}
