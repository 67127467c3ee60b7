/*
 * Loads a JSON object of region selections from the app preferences under "selectedRegions" and
 * decides whether an issue may be shown. A missing, empty or unparsable value leaves an empty
 * object, under which every issue that has a group is visible.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedRegions {


    private JSONObject selectedRegions;


     public SelectedRegions() {
        try {
            String json = App.getInstance().getPrefs().getString("selectedRegions", null);
            if (json != null && json.length() > 0) {
                selectedRegions = new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (selectedRegions == null) {
            selectedRegions = new JSONObject();
        }
    }


    public boolean isVisibleInRegions(Issue issue) {
        IssueGroup group = issue.getGroup();

        if (group != null) {
            // The key is "g" plus the group's resolved id, and the issue is hidden when that array
            // lists the group's own groupId. For example, {"g7":[12]} hides issues of group 12
            // when its resolved id is 7. Issues without a group are never visible.
            JSONArray regionIds = selectedRegions.optJSONArray("g" + group.getResolvedId());
            if (regionIds != null) {
                for (int i = 0; i < regionIds.length(); i++) {
                    // a listed group id hides the issue
                    if (regionIds.optInt(i) == group.groupId) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }



}
