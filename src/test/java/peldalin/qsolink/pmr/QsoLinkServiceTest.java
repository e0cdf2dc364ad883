/*
 * Robolectric tests of QsoLinkService's lifecycle. On create the service registers itself as the
 * instance, holds a Wi-Fi lock and a wake lock that times out, and goes foreground with
 * notification 3000. That notification's text follows each status update. On destroy the service
 * releases both locks, clears the instance and stops posting the notification.
 */
package peldalin.qsolink.pmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class QsoLinkServiceTest extends RunningApp {

    @Test
    public void runsInForegroundWithLocksAndStatus() {
        // create() runs onCreate alone, which already goes foreground and takes both locks.
        QsoLinkService service = Robolectric.buildService(QsoLinkService.class).create().get();
        assertSame(service, QsoLinkService.getInstance());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());

        assertEquals(3000, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("QSOLink Lite", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Statut: Disconnected", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // START_STICKY asks the system to recreate the service after it is killed; the start is
        // also reported once to the native side.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertEquals("[notifyServiceStarted()]", QtSide.calls.toString());

        // The static forceStatusUpdate and the instance updateConnectionStatus both rewrite the
        // text of the same notification.
        QsoLinkService.forceStatusUpdate("Connected");
        assertEquals("Statut: Connected", statusText());
        service.updateConnectionStatus("Error", true);
        assertEquals("Statut: Error", statusText());
    }

    @Test
    public void wakeLockLastsTenMinutes() {
        Robolectric.buildService(QsoLinkService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Still held at 599 s and released by 601 s, which places the wake lock's timeout between
        // the two, consistent with ten minutes.
        idle(599_000);
        assertTrue(wakeLock.isHeld());
        idle(2_000);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void stoppingReleasesLocksAndEndsStatusUpdates() {
        ServiceController<QsoLinkService> controller = Robolectric.buildService(QsoLinkService.class).create();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        controller.destroy();

        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        assertNull(QsoLinkService.getInstance());
        // With no instance, a status update must not post notification 3000 again.
        QsoLinkService.forceStatusUpdate("Connected");
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3000));
    }

    private String statusText() {
        // Reads the notification text through NotificationManager to see the latest update.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3000)
                .extras.getString(Notification.EXTRA_TEXT);
    }
}
