// Stand-in for the app's C++/Qt side, which is not here and is not written: it records the
// `native` calls that Qt would receive.
package peldalin.qsolink.pmr;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

/**
 * Robolectric shadows, registered in robolectric.properties, take the `native` calls and record
 * each one with its arguments for the tests and the start to read. The speaker is handed what a
 * test queues in speakerFrames, nothing by default.
 */
public final class QtSide {
    /**
     * Every recorded call in order, as text such as notifyPttEvent(true); a CopyOnWriteArrayList,
     * because threads other than the test's append while the test reads and clears it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The speaker side polls one frame per request while a test adds frames, hence the concurrent
     * queue.
     */
    public static final Queue<byte[]> speakerFrames = new ConcurrentLinkedQueue<>();

    private QtSide() {}

    static void record(String name, Object... args) {
        // Arguments are joined by their toString with ", ", so an empty string leaves nothing:
        // notifySppStatus(false, "") becomes notifySppStatus(false, ).
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    /**
     * The app's static state and singletons outlive one test in the same sandbox: each test
     * starts from none of them, and the audio threads of the one before are stopped.
     */
    public static void reset() throws ReflectiveOperationException {
        NativeAudioIO audio = (NativeAudioIO) field(MainActivity.class, "nativeAudioIO").get(null);
        // The previous engine is stopped before its reference is dropped, or its threads would go
        // on recording into the next test's list.
        if (audio != null) audio.stop();
        field(MainActivity.class, "nativeAudioIO").set(null, null);
        MainActivity.instance = null;
        MainActivity.audioManager = null;
        MainActivity.m_isPttActive = false;
        MainActivity.isHardwareBusy = false;
        MainActivity.volumeAsPtt = false;
        // With the singletons cleared, getInstance builds fresh managers holding no link from an
        // earlier test.
        field(SppBluetoothManager.class, "instance").set(null, null);
        field(BleBluetoothManager.class, "instance").set(null, null);
        calls.clear();
        speakerFrames.clear();
    }

    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class, not inherited ones, and
        // throws NoSuchFieldException if the name changes.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Each static method replaces the one of the same signature on MainActivity and only records
     * its name and arguments.
     */
    @Implements(MainActivity.class)
    public static class MainActivityShadow extends ShadowActivity {
        @Implementation
        protected static void notifyKeyDetected(int keyCode, int state, int source) {
            record("notifyKeyDetected", keyCode, state, source);
        }

        @Implementation
        protected static void notifyNetworkSwitchPending() {
            record("notifyNetworkSwitchPending");
        }

        @Implementation
        protected static void notifyAudioActivity(boolean active) {
            record("notifyAudioActivity", active);
        }

        @Implementation
        protected static void notifyActivityResumed() {
            record("notifyActivityResumed");
        }

        @Implementation
        protected static void notifyActivityPaused() {
            record("notifyActivityPaused");
        }

        @Implementation
        protected static void notifyAudioDeviceChanged() {
            record("notifyAudioDeviceChanged");
        }

        @Implementation
        protected static void notifyBlePttStatus(boolean connected, String deviceName, String deviceType) {
            record("notifyBlePttStatus", connected, deviceName, deviceType);
        }
    }

    @Implements(QsoLinkService.class)
    public static class QsoLinkServiceShadow extends ShadowService {
        @Implementation
        protected static void notifyServiceStarted() {
            record("notifyServiceStarted");
        }
    }

    /**
     * Instance methods, matching the manager's own; the shadow holds no state, so every call is
     * just recorded.
     */
    @Implements(SppBluetoothManager.class)
    public static class SppBluetoothManagerShadow {
        @Implementation
        protected void notifyPttEvent(boolean pressed) {
            record("notifyPttEvent", pressed);
        }

        @Implementation
        protected void notifySppStatus(boolean connected, String deviceName) {
            record("notifySppStatus", connected, deviceName);
        }

        @Implementation
        protected void notifySppVerbose(String msg) {
            record("notifySppVerbose", msg);
        }
    }

    @Implements(NativeAudioIO.class)
    public static class NativeAudioIOShadow {
        @Implementation
        protected void onJavaMicrophoneData(byte[] data, int size) {
            // Only the byte count is recorded, not the audio data.
            record("onJavaMicrophoneData", size);
        }

        @Implementation
        protected int onJavaNeedSpeakerData(byte[] buffer, int size) {
            // Copies at most size bytes of the next queued frame and returns that count; an empty
            // queue returns 0 and records nothing. For example, a 320-byte frame with size 160
            // returns 160, and the rest of that frame is lost.
            byte[] frame = speakerFrames.poll();
            if (frame == null) return 0;
            int length = Math.min(frame.length, size);
            System.arraycopy(frame, 0, buffer, 0, length);
            record("onJavaNeedSpeakerData", length);
            return length;
        }
    }
}
