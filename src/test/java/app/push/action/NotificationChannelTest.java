/*
 * Asks the app's NotificationRegistry for single, multiple and silent policies and checks their
 * channel ids, their notification id sequences, and the channels the system NotificationManager
 * holds. A custom sound on the single policy gives it a channel of its own, and the silent
 * channels carry no sound even when one is asked for.
 */
package app.push.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import com.obnomex.p4p.core.App;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which channel and notification ids the push policies use. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {

    @BeforeClass
    public static void newApp() throws Exception {
        // The app is forgotten once before the class, so channels and id counters start from a new
        // app.
        AppHost.forgetLastApp();
    }

    @Test
    public void singleMultipleAndSilentPoliciesUseTheirChannels() {
        NotificationRegistry registry = App.getInstance().getNotificationConfig();
        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Single: one id, so each notification replaces the last; a sound of its own gets its own channel.
        NotificationPolicy single = registry.getSinglePolicy(defaultSound);
        assertEquals("mainSingleNotificationChannel", single.getChannelId());
        // The single policy always returns 1, so each new notification replaces the one before it.
        assertEquals(1, single.nextNotificationId());
        assertEquals(1, single.nextNotificationId());
        Uri bell = Uri.parse("content://media/internal/audio/media/42");
        // The sound URI ends in 42, and that number becomes the channel suffix "_SOUND_42"; the
        // channel holds exactly that URI as its sound.
        assertEquals("mainSingleNotificationChannel_SOUND_42", registry.getSinglePolicy(bell).getChannelId());
        assertEquals(bell, manager.getNotificationChannel("mainSingleNotificationChannel_SOUND_42").getSound());
        // Asking for the single policy with the default sound has not registered the plain single
        // channel with the system by this point.
        assertNull(manager.getNotificationChannel("mainSingleNotificationChannel"));

        // Multiple: ids run from 100, so notifications stand side by side.
        NotificationPolicy multiple = registry.getPolicy("NO_MAIN_MULTIPLE", defaultSound);
        assertEquals("mainMultipleNotificationChannel", multiple.getChannelId());
        // The multiple policy counts up from 100, one id per call: 100, then 101.
        assertEquals(100, multiple.nextNotificationId());
        assertEquals(101, multiple.nextNotificationId());

        // Silent: channels without sound, whatever sound is asked for.
        assertEquals("mainSilentNotificationChannel", registry.getSilentPolicy().getChannelId());
        assertNull(manager.getNotificationChannel("mainSilentNotificationChannel").getSound());
        // Even though the bell sound is passed in, the multiple-silent policy's channel has no
        // sound.
        assertEquals("mainMultipleSilentNotificationChannel", registry.getPolicy("NO_MAIN_MULTIPLE_SILENT", bell).getChannelId());
        assertNull(manager.getNotificationChannel("mainMultipleSilentNotificationChannel").getSound());
    }
}
