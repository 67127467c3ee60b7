package app.push.action;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.util.Map;

/**
 * a NotificationRequest R is created by a NotificationPolicy NP, giving a Intent I
 * Its the the NotificationPolicys response to determine which
 * type of Builder is used,
 * which channel is used and
 * how the notification ID is created
 */
public abstract class NotificationRequest {
    protected NotificationPolicy policy;
    protected Intent intent;
    protected String title;
    protected String description;
    protected Uri sound;
    /**
     * Null leaves the builder's color unset.
     */
    protected Integer color;
    protected Map<String,String> extras;


    /**
     * Package-private, so only classes in this package can subclass it.
     */
    NotificationRequest(NotificationPolicy policy, Intent intent) {
        this.policy = policy;
        this.intent = intent;

    }


    public NotificationRequest setColor(int color) {
        // Takes a color resource id and resolves it now to a color value; an unknown id throws.
        this.color = ContextCompat.getColor(App.getInstance(), color);
        return this;
    }
    public NotificationRequest setDescription(String description) {
        this.description = description;
        return this;
    }
    /**
     * Stored by reference. MediaNotification reads its image URL from this field, not from the map
     * given to createRequest.
     */
    public NotificationRequest setExtras(Map<String, String> extras) {
        this.extras = extras;
        return this;
    }

    public NotificationRequest setSound(Uri sound) {
        this.sound = sound;
        return this;
    }
    public NotificationRequest setTitle(String title) {
        this.title = title;
        return this;
    }



    /**
     * posts the notification
     */
    abstract public boolean show();
}
