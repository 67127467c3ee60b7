/*
 * Caches one NotificationPolicy per name and carries notification text through the launch intent.
 * getPolicy builds a policy the first time a name is asked for, choosing it by name prefix; on
 * later calls it only passes the new sound to the cached policy. createIntent stores title,
 * description and action as extras on a copy of the launch intent, and consumeNotificationExtras
 * reads them back into a NotificationInfo and strips them. The casts to NotificationChannelHandler
 * require the concrete object to be such a handler.
 */
package app.push.action;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.util.AppUtil;

import java.util.HashMap;

public abstract class NotificationRegistry {
    /**
     * Keyed by the policy name given to getPolicy, not by channel id.
     */
    protected HashMap<String, NotificationPolicy> policies = new HashMap<>();

    protected NotificationRegistry() {

    }

    /**
     * @param title        the title of the notification, can be null
     * @param description  the description of the notification, can be null
     * @param actionString actionstring, can be null
     * @return the launch intent carrying the given notification extras
     */
    public Intent createIntent(String title, String description, String actionString) {
        // The copy leaves the shared launch intent unchanged. FLAG_ACTIVITY_CLEAR_TOP makes
        // opening the notification clear any activities above an existing instance of the launched
        // activity.
        Intent intent = new Intent(AppUtil.getLaunchInfo().getIntent());
        if (title != null) {
            intent.putExtra("extraNotificationTitle", title);
        }
        if (description != null) {
            intent.putExtra("extraNotificationDescription", description);
        }
        if (actionString != null) {
            intent.putExtra("extraNotificationAction", actionString);
        }

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public final NotificationPolicy getSilentPolicy() {
        return getPolicy("NO_MAIN_SILENT", null);
    }

    public final NotificationPolicy getSinglePolicy(Uri sound) {
        return getPolicy("NO_MAIN_SINGLE", sound);
    }

    /**
     * Prefix order matters: NO_MAIN_MULTIPLE_SILENT must be tested before NO_MAIN_MULTIPLE,
     * because it also starts with that prefix. Names that match none get a NoopNotificationPolicy,
     * which is cached like the rest.
     */
    protected NotificationPolicy getPolicy(String policyName, Uri sound) {
        NotificationPolicy no = policies.get(policyName);
        if (no == null) {
            if (policyName.startsWith("NO_MAIN_SINGLE")) {
                // The single and silent policies both use notification id 1, so a post from either
                // replaces the other's notification.
                no = ((NotificationChannelHandler) this).new SingleChannelPolicy("mainSingleNotificationChannel", 1, sound);
            } else if ((policyName.startsWith("NO_MAIN_SILENT"))) {
                no = ((NotificationChannelHandler) this).new SingleChannelPolicy("mainSilentNotificationChannel", 1, null);
            } else if ((policyName.startsWith("NO_MAIN_MULTIPLE_SILENT"))) {
                // Both multiple policies use ids 100 to 199.
                no = ((NotificationChannelHandler) this).new MultipleChannelPolicy("mainMultipleSilentNotificationChannel", 100, 100, null);
            } else if ((policyName.startsWith("NO_MAIN_MULTIPLE"))) {
                no = ((NotificationChannelHandler) this).new MultipleChannelPolicy("mainMultipleNotificationChannel", 100, 100, sound);
            } else {
                no = new NoopNotificationPolicy(((NotificationChannelHandler) this));
            }
            policies.put(policyName, no);
        } else {
            // A cached policy keeps its id range but takes the new sound, which may swap its
            // channel on Android O and later.
            no.updateSound(sound);

        }
        return no;
    }

    public void consumeNotificationExtras(Intent i) {
        // A null intent, or one without any of the three notification keys, is left untouched.
        if (i == null) return;
        boolean isNotificationIntent = i.hasExtra("extraNotificationTitle") ||
                i.hasExtra("extraNotificationDescription") ||
                i.hasExtra("extraNotificationAction");
        if (isNotificationIntent) {
            String newTitle = null;
            if (i.hasExtra("extraNotificationTitle")) {
                newTitle = i.getStringExtra("extraNotificationTitle");
            }
            String newDescription = null;
            if (i.hasExtra("extraNotificationDescription")) {
                newDescription = i.getStringExtra("extraNotificationDescription");
            }
            String newAction = null;
            if (i.hasExtra("extraNotificationAction")) {
                newAction = i.getStringExtra("extraNotificationAction");
            }
            NotificationInfo currentNotificationInfo = null;
            if (newTitle != null || newDescription != null || newAction != null) {
                currentNotificationInfo = new NotificationInfo(i, newTitle, newDescription, newAction);
            }

            // Once read, the extras are removed, so the same intent is not handled again. Keys
            // whose values all read as null, e.g. a non-string value, stay on the intent.
            if (currentNotificationInfo != null) {
                i.removeExtra("extraNotificationTitle");
                i.removeExtra("extraNotificationDescription");
                i.removeExtra("extraNotificationAction");
            }
        }
    }
}
