package peldalin.qsolink.pmr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Android's part of launching the app under Robolectric, with QtSide for
 * the Qt side. Run by `mvn test -Dtest=StartApp`; the test command leaves it out.
 */
public class StartApp extends RunningApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> activity = startApp();
        idle(4000);
        Robolectric.buildService(QsoLinkService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        Notification notification = shadowOf(QsoLinkService.getInstance()).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("Audio route: " + MainActivity.getAndroidAudioRoute()
                + ", audio engine running: " + audioEngine().isRunning());
        System.out.println("Calls that reached the Qt side: " + QtSide.calls);
        activity.pause().stop().destroy();
    }
}
