/*
 * Robolectric tests of how MainActivity turns key events, media-button broadcasts, media-session
 * keys and radio PTT broadcasts into notifyKeyDetected calls, compared as strings against
 * QtSide.calls. The tests cover which keys are forwarded and which are dropped (auto-repeats, the
 * phone's own volume keys unless volumeAsPtt is set, everything while isHardwareBusy is set). They
 * also check whether each event is consumed or, for broadcasts, aborted before lower-priority
 * receivers. isInternalHardware decides origin from the device's name and vendor id.
 */
package peldalin.qsolink.pmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;

public class KeyEventsTest extends RunningApp {

    private static InputDevice device(String name, int vendorId) {
        // A nonzero vendor id also marks the device external; the id is fixed at 5 for all
        // devices.
        return new InputDevice.Builder().setId(5).setName(name).setVendorId(vendorId).setProductId(1)
                .setExternal(vendorId != 0).build();
    }

    /**
     * Named, external and with vendor id 0x1234, so isInternalHardware is expected to return false
     * for it.
     */
    private static final InputDevice PTT_REMOTE = device("BT PTT Remote", 0x1234);

    /** A key from the given device; null stands for the phone's own buttons. */
    private static KeyEvent key(int action, int keyCode, int repeat, InputDevice device) {
        // Down time and event time are 0; the last argument is the repeat count, which separates
        // first presses from auto-repeats.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, repeat);
        shadowOf(event).setDevice(device);
        return event;
    }

    /**
     * Formats a call exactly as QtSide.record does, so expected lists compare as plain strings.
     */
    private static String keyCall(int keyCode, int state, int source) {
        return "notifyKeyDetected(" + keyCode + ", " + state + ", " + source + ")";
    }

    @Test
    public void mediaKeysReachQtWithoutRepeats() {
        MainActivity activity = launch().get();
        QtSide.calls.clear();

        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 87, 0, null)));
        // An auto-repeat is consumed but must not be forwarded.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 87, 1, null)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 87, 0, null)));

        assertEquals(List.of(keyCall(87, 0, 1), keyCall(87, 1, 1)), QtSide.calls);
    }

    @Test
    public void volumeKeysGoToQtFromAccessoriesOrAsPtt() {
        MainActivity activity = launch().get();
        QtSide.calls.clear();

        // Volume down from an external remote is forwarded even though volumeAsPtt is off.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, PTT_REMOTE)));
        // The phone's own volume up with volumeAsPtt off is not forwarded.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, null));
        MainActivity.setVolumeAsPtt(true);
        // With volumeAsPtt on, the phone's volume up is forwarded and consumed.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, null)));
        // The phone's volume down is not forwarded, even in PTT mode.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, null));
        // A phone's key driver name marks its volume keys as its own.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, device("mtk-kpd", 0)));

        // Only two of the five events are forwarded: the remote's volume down and the phone's
        // volume up in PTT mode.
        assertEquals(List.of(keyCall(25, 0, 1), keyCall(24, 0, 0)), QtSide.calls);
    }

    @Test
    public void otherKeysAreReportedByOriginAndPttKeysConsumed() {
        MainActivity activity = launch().get();
        QtSide.calls.clear();

        // Code 600 from the phone is forwarded and consumed.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 600, 0, null)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0, PTT_REMOTE)));
        // KEYCODE_A is forwarded but returns false, so the system still gets to handle it.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, null)));
        // Back is neither forwarded nor part of the expected list.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, null));
        MainActivity.isHardwareBusy = true;
        // While isHardwareBusy is set, 600 is still consumed but no longer forwarded.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 600, 0, null)));

        assertEquals(List.of(keyCall(600, 0, 0), keyCall(79, 1, 1), keyCall(KeyEvent.KEYCODE_A, 0, 0)),
                QtSide.calls);
    }

    @Test
    public void internalHardwareIsTheNamelessOrBuiltInOnes() {
        // A null device counts as internal, and so does vendor id 0 whatever the name.
        assertTrue(MainActivity.isInternalHardware(null));
        assertTrue(MainActivity.isInternalHardware(device("BT PTT Remote", 0)));
        // These two driver names count as internal even with a nonzero vendor id.
        assertTrue(MainActivity.isInternalHardware(device("gpio-keys", 0x1234)));
        assertTrue(MainActivity.isInternalHardware(device("samsung ptt", 0x1234)));
        // Vendor id 5 counts as internal, while the same name with vendor 0x1234 does not.
        assertTrue(MainActivity.isInternalHardware(device("Gamepad", 5)));
        assertFalse(MainActivity.isInternalHardware(PTT_REMOTE));
        assertFalse(MainActivity.isInternalHardware(device("Gamepad", 0x1234)));
    }

    private void sendOrdered(Intent intent) {
        // The broadcast is ordered so that a higher-priority receiver can abort it; idle then runs
        // the delivery before the assertions.
        app.sendOrderedBroadcast(intent, null);
        idle(0);
    }

    private Intent mediaButton(int action, int keyCode, int repeat) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(0, 0, action, keyCode, repeat));
    }

    @Test
    public void mediaButtonBroadcastsReachQtAndAreAborted() {
        launch();
        List<Intent> reachedLater = new java.util.ArrayList<>();
        IntentFilter lowerPriority = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -100 puts this receiver after the app's own, so it sees only broadcasts the app
        // did not abort.
        lowerPriority.setPriority(-100);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedLater.add(intent);
            }
        }, lowerPriority, Context.RECEIVER_EXPORTED);
        QtSide.calls.clear();

        sendOrdered(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        sendOrdered(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
        sendOrdered(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        // Down and up are forwarded with state 0 and 1, and the repeat is dropped.
        assertEquals(List.of(keyCall(85, 0, 0), keyCall(85, 1, 0)), QtSide.calls);
        // Only the dropped repeat got through, so each forwarded broadcast was aborted.
        assertEquals(1, reachedLater.size());

        sendOrdered(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        sendOrdered(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        MainActivity.setVolumeAsPtt(true);
        sendOrdered(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        // Volume up without PTT mode and KEYCODE_A are not forwarded and reach the later receiver;
        // volume up in PTT mode is forwarded and aborted.
        assertEquals(List.of(keyCall(85, 0, 0), keyCall(85, 1, 0), keyCall(24, 0, 0)), QtSide.calls);
        assertEquals(3, reachedLater.size());
    }

    @Test
    public void mediaSessionKeysReachQt() throws Exception {
        MainActivity activity = launch().get();
        // The session's private callback stub is fetched so keys can be delivered the way the
        // system process does.
        MediaSession session = (MediaSession) QtSide.field(MainActivity.class, "mediaSession").get(activity);
        Object systemSide = QtSide.field(MediaSession.class, "mCbStub").get(session);
        QtSide.calls.clear();

        // As the system hands a media key to the session.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The arguments are package "android", pid 0 and uid 1000, with the key inside a
            // media-button intent.
            systemSide.getClass().getMethod("onMediaButtonFromController", String.class, int.class, int.class,
                    Intent.class).invoke(systemSide, "android", 0, 1000, mediaButton(action, 88, 0));
        }
        // The session hands the key on through the main looper, so it must run before the check.
        idle(0);

        assertEquals(List.of(keyCall(88, 0, 1), keyCall(88, 1, 1)), QtSide.calls);
    }

    @Test
    public void radioPttBroadcastsReachQt() {
        launch();
        QtSide.calls.clear();

        // Each pair of actions maps to a fixed code, 999 or 600, with state 0 for down and 1 for
        // up.
        app.sendBroadcast(new Intent("com.zello.ptt.down"));
        app.sendBroadcast(new Intent("com.zello.ptt.up"));
        app.sendBroadcast(new Intent("com.hytera.intent.action.PTT_DOWN"));
        app.sendBroadcast(new Intent("com.hytera.intent.action.BT_PTT_UP"));
        // SHORTCUT_KEY forwards its own keycode extra, with the status extra as the state.
        app.sendBroadcast(new Intent("com.hytera.intent.action.SHORTCUT_KEY")
                .putExtra("keycode", 131).putExtra("status", 0));
        idle(0);

        assertEquals(List.of(keyCall(999, 0, 0), keyCall(999, 1, 0), keyCall(600, 0, 0), keyCall(600, 1, 0),
                keyCall(131, 0, 1)), QtSide.calls);
    }
}
