/*
 * Manages Android notification channels and the channel-backed policies that post into them.
 * getOrCreateChannel finds or builds a channel for a base id; when a non-default sound is asked
 * for, it appends a suffix derived from that sound and deletes any same-prefix channels whose
 * sound differs. Each ChannelPolicy holds a base channel id, the channel it resolved on Android O
 * and later, and a rotating range of notification ids kept in SharedPreferences.
 * SingleChannelPolicy has a range of one, so each new notification replaces the previous one;
 * MultipleChannelPolicy cycles through idRange ids. Subclasses supply the small icon and the
 * default title.
 */
package app.push.action;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class NotificationChannelHandler extends NotificationRegistry {
    /**
     * Looked up once and cached by getNotificationManager().
     */
    private NotificationManager notificationManager;

    public abstract int getSmallIconRes();

    public abstract String getDefaultTitle();


    /**
     * returns the notification channel for the given id, creating it if needed;
     * channels whose sound does not match are deleted and recreated
     * @param channelId the channel id, null returns null
     * @param sound     optional, null if none
     * @return the channel
     */
    @TargetApi(Build.VERSION_CODES.O)
    final protected NotificationChannel getOrCreateChannel(String channelId, Uri sound) {
        // Keeps the unsuffixed id, because channelId may get a sound suffix further down; only the
        // no-sound lookup uses it.
        final String CHANNEL_ID = channelId;
        if (channelId == null) return null;

        NotificationChannel channel = null;
        // With no sound, only a channel with exactly this id is reused. With a sound, every
        // channel whose id starts with the base id is checked: one whose sound equals the
        // requested Uri is kept, and all the others are deleted, so channels made for earlier
        // sounds do not pile up.
        if (sound == null) {
            channel = getNotificationManager().getNotificationChannel(CHANNEL_ID);
        } else {
            // The loop runs over a copy, so deleting channels inside it cannot disturb the
            // iteration.
            Collection<NotificationChannel> channels = new ArrayList<>(getNotificationManager().getNotificationChannels());
            for (NotificationChannel c : channels) {
                if (c.getId().startsWith(channelId)) {
                    if (c.getSound() != null && c.getSound().equals(sound)) {
                        //channellexistiert && sound ist korrekt
                        channel = c;
                    } else {
                        //channel löschen - wird neu createt
                        getNotificationManager().deleteNotificationChannel(c.getId());
                    }
                }
            }
        }
        if (channel == null) {

            // A channel's sound cannot be changed after creation, so each non-default sound gets
            // its own id from the Uri's last path segment. For example, base
            // "mainSingleNotificationChannel" and a sound Uri ending in "/42" give
            // "mainSingleNotificationChannel_SOUND_42". The default sound, or a Uri with no usable
            // last segment, keeps the base id.
            Uri sound2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null && !sound.equals(sound2)) {
                List<String> x = sound.getPathSegments();
                if (x != null && x.size() > 0) {
                    String id = x.get(x.size() - 1);
                    if (id != null && id.length() > 0)
                        channelId = channelId + "_SOUND_" + id;
                }
            }

            // Single and multiple ids are matched by prefix, so suffixed ids still land in these
            // branches. The silent ids are matched exactly, so a silent id that got a sound suffix
            // falls through to the last branch.
            if (channelId.startsWith("mainSingleNotificationChannel")) {
                CharSequence name = App.getInstance().getString(R.string.mainSingleNotificationChannelName);
                String description = App.getInstance().getString(R.string.mainSingleNotificationChannelDescription);
                // High importance lets the single channel's notifications appear as heads-up
                // notifications.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);
                if (sound != null) {
                    // The default sound is not set explicitly because a new channel already uses
                    // the default notification sound.
                    if (!RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound))
                    channel.setSound(sound, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }
                getNotificationManager().createNotificationChannel(channel);
            } else if (channelId.startsWith("mainMultipleNotificationChannel")) {
                CharSequence name = App.getInstance().getString(R.string.mainMultipleNotificationChannelName);
                String description = App.getInstance().getString(R.string.mainMultipleNotificationChannelDescription);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(true);
                if (sound != null) {
                    if (!RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(sound))

                    channel.setSound(sound, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }
                getNotificationManager().createNotificationChannel(channel);
            } else if (channelId.equals("mainSilentNotificationChannel")) {
                CharSequence name = App.getInstance().getString(R.string.mainSilentNotificationChannelName);
                String description = App.getInstance().getString(R.string.mainSilentNotificationChannelDescription);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel("mainSilentNotificationChannel", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(false);
                // A null sound with vibration off makes this channel silent, whatever sound the
                // request carries.
                channel.setSound(null, null);
                getNotificationManager().createNotificationChannel(channel);
            } else if (channelId.equals("mainMultipleSilentNotificationChannel")) {
                CharSequence name = App.getInstance().getString(R.string.mainMultipleSilentNotificationChannelName);
                String description = App.getInstance().getString(R.string.mainMultipleSilentNotificationChannelDescription);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel("mainMultipleSilentNotificationChannel", name, importance);
                channel.setDescription(description);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setSound(null, null);
                getNotificationManager().createNotificationChannel(channel);
            } else {
                // Unknown ids reuse the system "miscellaneous" channel if it exists. Otherwise a
                // channel named after the default channel name is created under the id
                // "mainSingleNotificationChannel", not under the requested id.
                channel = getNotificationManager().getNotificationChannel("miscellaneous");
                if (channel == null) {
                    CharSequence name = App.getInstance().getString(R.string.default_notification_channel_name);
                    String description = App.getInstance().getString(R.string.default_notification_channel_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel("mainSingleNotificationChannel", name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    getNotificationManager().createNotificationChannel(channel);
                }
            }
        }

        // Non-null for any non-null channelId, because every branch above either finds or creates
        // a channel.
        return channel;
    }

    /**
     * Resolved lazily, so policies can be built before any notification is posted.
     */
    protected NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * A policy bound to one channel and to the id range idStart up to idStart + idRange,
     * exclusive. As an inner class, it needs the enclosing handler to build channels and to supply
     * the title and icon.
     */
    public class ChannelPolicy implements NotificationPolicy {
        protected String channelId;
        protected int idRange;
        protected int idStart;

        /**
         * Set only on Android O and later; below that it stays null and getChannelId falls back to
         * channelId.
         */
        protected NotificationChannel channel;

        // the enclosing handler, used by notifications to post themselves
        final NotificationChannelHandler channelHandler = NotificationChannelHandler.this;

        protected ChannelPolicy(String channelId, int idRange, int idStart, Uri sound) {
            this.channelId = channelId;
            this.idRange = idRange;
            this.idStart = idStart;
            // Notification channels exist only from Android O on, so older devices skip channel
            // setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = getOrCreateChannel(channelId, sound);
            }
        }

        @Override
        public NotificationRequest createRequest(Intent intent, Map<String, String> extras) {
            // A non-empty "media-url" extra chooses MediaNotification. The extras are not stored
            // on the request here, so the caller must also pass them through setExtras for the
            // image to load.
            String url = extras != null ? extras.get("media-url") : null;
            if (url != null && url.length() > 0)
                return new MediaNotification(this, intent);
            return new BasicNotification(this, intent);
        }

        @Override
        public int nextNotificationId() {
            // Synchronized on the policy so that two callers cannot read the same stored value and
            // return the same id. The counter is stored per base channelId, survives restarts and
            // wraps around: idStart 100 with idRange 100 gives 100 to 199, then 100 again. With
            // idRange 1 the method always returns idStart. apply() updates the in-memory
            // preferences at once, so the next call sees the new value before it reaches disk.
            synchronized (this) {
                int from = idStart;
                int toExclusive = idStart + idRange; //nächste nicht mehr dabei
                SharedPreferences sharedPref = App.getInstance().getSharedPreferences("BaseNotificationPolicyChannelNextNotificationId", Context.MODE_PRIVATE);
                int current = sharedPref.getInt(channelId, from);
                int ret = current;
                int nextNotification = (current + 1);
                if (nextNotification >= toExclusive) nextNotification = from;
                sharedPref.edit().putInt(channelId, nextNotification).apply();
                return ret;
            }
        }

        @Override
        public String getChannelId() {
            // The resolved channel's id may carry a sound suffix, so notifications reach the
            // channel that has the right sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                return channel.getId();
            } else {
                return channelId; //fallback
            }
        }


        @Override
        public void updateSound(Uri sound) {
            // Re-resolves the channel for the new sound; this may delete the old sound's channel
            // and switch to one with a different id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = getOrCreateChannel(channelId, sound);
            }
        }

        @Override
        public String getDefaultTitle() {
            return NotificationChannelHandler.this.getDefaultTitle();
        }

        @Override
        public int getSmallIcon() {
            return NotificationChannelHandler.this.getSmallIconRes();
        }
    }

    /**
     * An id range of one: every notification from this policy reuses idStart and replaces the
     * previous one.
     */
    protected class SingleChannelPolicy extends ChannelPolicy {
        protected SingleChannelPolicy(String defaultNotificationChannelName, int idStart, Uri sound) {
            super(defaultNotificationChannelName, 1, idStart, sound);
        }
    }

    /**
     * Cycles through idRange ids starting at idStart, so up to idRange notifications can be shown
     * side by side.
     */
    protected class MultipleChannelPolicy extends ChannelPolicy {
        protected MultipleChannelPolicy(String defaultNotificationChannelName, int idRange, int idStart, Uri sound) {
            super(defaultNotificationChannelName, idRange, idStart, sound);
        }
    }
}
