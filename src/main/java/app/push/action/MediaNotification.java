/*
 * Posts a notification whose expanded view can show an image named by the "media-url" extra.
 * show() builds the notification the same way as its parent, then, when the URL is present and
 * non-empty, passes it to the app's image loader together with an ObjectCache callback. Posting
 * then happens inside that callback: plain from contains2, or with the bitmap as big picture and
 * large icon from putBitmap, whichever the loader calls. The callback's put and get keep one image
 * in the inherited cachedImage field, matching ids to the URL case-insensitively. Without a URL
 * the notification is posted at once.
 */
package app.push.action;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

import app.storage.ObjectCache;

public class MediaNotification extends BasicNotification {
    public MediaNotification(NotificationChannelHandler.ChannelPolicy policy, Intent intent) {
        super(policy, intent);
    }

    @Override
    public boolean show() {
        int notificationId = policy.nextNotificationId();    //inkrementieren
        final NotificationCompat.Builder builder = createBuilder(notificationId);
        // extras is only filled through setExtras, so a request whose extras were never set loads
        // no image.
        String url = extras != null ? extras.get("media-url") : null;
        if (url != null && url.length() > 0) {
            final String fUrl = url;
            // The id is taken before loading starts, so the later post inside the callback still
            // uses this request's id.
            final int fNotificationId = notificationId;
            App.getInstance().getImageLoader().load(url, url, new ObjectCache() {
                @Override
                public boolean contains2(final String imageId) {
                    postNotification(builder, fNotificationId);
                    return false;
                }

                @Override
                public boolean putBitmap(final String imageId, final Bitmap bitmap) {
                    (builder).setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null)
                    );
                    builder.setLargeIcon(bitmap);
                    postNotification(builder, fNotificationId);
                    return true;


                }

                @Override
                public void put(final String imageId, final Object cache) {
                    // Only an id equal to the requested URL, ignoring case, is stored; other ids
                    // are dropped, and get returns null for them.
                    if (imageId != null && imageId.equalsIgnoreCase(fUrl)) {
                        cachedImage = cache;
                    }
                }

                @Override
                public Object get(final String imageId) {
                    if (imageId != null && imageId.equalsIgnoreCase(fUrl)) {
                        return cachedImage;
                    } else {
                        return null;
                    }
                }
            });
        } else {
            postNotification(builder, notificationId);
        }
        return false;
    }
}
