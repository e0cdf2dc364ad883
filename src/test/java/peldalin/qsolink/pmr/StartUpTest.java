/*
 * Tests MainActivity's start-up under Robolectric, using RunningApp's reset app and the QtSide
 * call recorder. Time passes only when idle() runs the main looper, so each pair such as idle(499)
 * then idle(1) pins a delay to the millisecond. Covered are the window and receiver set-up at
 * create, the delayed starts of QsoLinkService and the audio engine, the permission paths, bottom
 * padding from the navigation bar, and teardown on destroy.
 */
package peldalin.qsolink.pmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class StartUpTest extends RunningApp {
    private static final String[] AUDIO_PERMISSIONS =
            {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void grantedStartUpStartsServiceThenAudioEngine() throws Exception {
        // Granted before create, so the activity takes the path that needs no permission request.
        shadowOf(app).grantPermissions(AUDIO_PERMISSIONS);
        // Only create(), not setup(); the looper clock for the delay checks below runs from here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Each of these three actions must be in some registered receiver's filter; one receiver
        // may hold several of them.
        for (String action : new String[]{"com.zello.ptt.down", "com.hytera.intent.action.PTT_DOWN",
                "com.hytera.intent.action.SHORTCUT_KEY"}) {
            assertTrue(action, shadowOf(app).getRegisteredReceivers().stream()
                    .anyMatch(wrapper -> wrapper.intentFilter.hasAction(action)));
        }
        // Reads the private field mediaSession by reflection, so renaming it breaks this line.
        assertTrue(((MediaSession) QtSide.field(MainActivity.class, "mediaSession").get(activity)).isActive());

        // With 499 ms nothing has started, and one more ms starts the service: the start is due at
        // exactly 500 ms. peek leaves the intent queued; getNextStartedService below takes it.
        idle(499);
        assertNull(shadowOf(app).peekNextStartedService());
        idle(1);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(QsoLinkService.class.getName(), service.getComponent().getClassName());
        // At 500 ms the engine is still off and by 1100 ms it runs, the same wait startApp() uses.
        assertFalse(audioEngine().isRunning());
        idle(600);
        assertTrue(audioEngine().isRunning());
    }

    @Test
    public void permissionsAskedThenGrantedStartServices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(AUDIO_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // 2000 ms pass with no service, so the start waits for the permission result.
        idle(2000);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(AUDIO_PERMISSIONS);
        // 1001 is passed by hand and must match the request code MainActivity checks.
        activity.onRequestPermissionsResult(1001, AUDIO_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(500);
        assertEquals(QsoLinkService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsStartNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1001, AUDIO_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The exact French log text is matched, so rewording the message breaks this test.
        idle(2000);

        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(audioEngine().isRunning());
        assertTrue(ShadowLog.getLogsForTag("QSOLink_Lite_Core").stream()
                .anyMatch(log -> log.msg.equals("Permissions audio refusées.")));
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void tallScreenPadsContentByNavigationBar() {
        assertEquals(48, bottomPaddingFor(launch().get(), 48));
    }

    @Test
    public void shortScreenIsNotPadded() {
        assertEquals(0, bottomPaddingFor(launch().get(), 48));
    }

    /**
     * Dispatches made-up insets holding only a bottom navigation bar inset to the content view,
     * then reads whatever padding the view has after that pass.
     */
    private static int bottomPaddingFor(MainActivity activity, int navigationBarHeight) {
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, navigationBarHeight))
                .build());
        return content.getPaddingBottom();
    }

    @Test
    public void destroyStopsAudioEngineAndRestoresNormalMode() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        AudioManager audioManager = MainActivity.audioManager;
        // Set by the test so that the return to MODE_NORMAL on destroy can be seen.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertTrue(audioEngine().isRunning());

        controller.pause().stop().destroy();

        assertFalse(audioEngine().isRunning());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }
}
