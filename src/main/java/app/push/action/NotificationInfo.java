/*
 * Holds the title, description and parsed action of a notification the app was opened from. The
 * action string is parsed as a JSON object. Strings of length one or less, and strings that fail
 * to parse, leave actionJson null. The intent argument is not stored.
 */
package app.push.action;

import android.content.Intent;

import org.json.JSONObject;

public class NotificationInfo {
    NotificationInfo(Intent intent, String title, String description, String action) {
        this.title = title;
        this.description = description;
        JSONObject act = null;
        if (action != null && action.length() > 1) {
            try {
                act = new JSONObject(action);
            } catch (Throwable e) {

            }
        }
        this.actionJson = act;
    }

    public final String title;
    public final String description;
    public final JSONObject actionJson;


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotificationInfo{");
        sb.append("title='").append(title).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", actionJson=").append(actionJson);
        sb.append('}');
        return sb.toString();
    }
}
