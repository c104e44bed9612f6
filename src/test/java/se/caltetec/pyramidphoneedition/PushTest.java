/*
 * Checks the push service against a started activity. A new token reaches the page's credentials
 * as NotificationId, and a missing token is fetched and kept for later calls. Each received
 * message is posted as a single notification that opens WebViewActivity. It uses id 0 while the
 * activity is in front and id 1010 once the activity has been paused and stopped.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

public class PushTest extends AppTestSupport {
    /**
     * setupService creates the service and runs onCreate, so the test can call its callbacks
     * directly.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    @Test
    public void newTokenIsStoredAndGivenToThePage() throws Exception {
        start("https://host.example/portal/");
        service.onNewToken("token-1");
        assertEquals("token-1", new JSONObject(main.new NativeInterface().getCredentials()).getString("NotificationId"));
    }

    @Test
    public void missingTokenIsFetchedForLaterCalls() {
        start("https://host.example/portal/");
        // Right after start the id is still empty. It appears only after the queued fetch runs on
        // idle, and later calls return the same value.
        assertEquals("", activity.getFireBaseId());
        idle();
        String token = activity.getFireBaseId();
        assertFalse(token.isEmpty());
        assertEquals(token, activity.getFireBaseId());
    }

    private Notification receive(RemoteMessage.Notification notification, int id) {
        // Each message carries an order data entry, and a null notification makes it data-only.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("order", "7"), notification));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every message must post exactly one notification.
        assertEquals(1, notifications.size());
        return notifications.getNotification(id);
    }

    private static void assertShows(Notification shown, String title, String text, Intent opens) {
        assertEquals(title, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void notificationWhileTheAppShowsUsesIdZero() {
        start("https://host.example/portal/");
        Notification shown = receive(new RemoteMessage.Notification("Ny order", "Order 7", "default"), 0);
        assertShows(shown, "Ny order", "Order 7", shadowOf(shown.contentIntent).getSavedIntent());
    }

    @Test
    public void dataOnlyMessageInTheBackgroundUsesId1010() {
        start("https://host.example/portal/");
        controller.pause().stop();
        // A data-only message in the background falls back to the fixed title and body and carries
        // no sound.
        Notification shown = receive(null, 1010);
        assertShows(shown, "Title", "Body", shadowOf(shown.contentIntent).getSavedIntent());
        assertNull(shown.sound);
    }
}
