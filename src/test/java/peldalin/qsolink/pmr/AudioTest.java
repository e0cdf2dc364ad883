/*
 * Robolectric tests of MainActivity's audio routing and NativeAudioIO's capture and playback, with
 * QtSide recording each call the app makes to its native side. The routing tests change the output
 * devices on the shadow AudioManager and check that the speakerphone turns off while any accessory
 * is listed and on again when none is. The engine tests give AudioRecord a paced fake source or
 * queue frames in QtSide.speakerFrames, then check what reaches QtSide.calls and what AudioTrack
 * writes. Because real audio threads run, the tests use waitFor and sleeps rather than only idle.
 */
package peldalin.qsolink.pmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;

public class AudioTest extends RunningApp {

    /**
     * Only the device type is set, because the type is all the routing checks look at.
     */
    private static AudioDeviceInfo output(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Test
    public void speakerFollowsAccessoriesAsTheyComeAndGo() {
        startApp();
        AudioManager audioManager = MainActivity.audioManager;
        // Right after start, with no accessory listed, the speaker is expected on.
        assertTrue(audioManager.isSpeakerphoneOn());
        // Start-up calls are dropped so the next check sees only what the headset triggers.
        QtSide.calls.clear();

        AudioDeviceInfo headset = output(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // The true flag makes the shadow notify registered AudioDeviceCallbacks, which is what
        // drives the rerouting.
        shadowOf(audioManager).addOutputDevice(headset, true);
        idle(0);
        assertFalse(audioManager.isSpeakerphoneOn());
        // Exactly one device-change notification is expected for the one device added.
        assertEquals("[notifyAudioDeviceChanged()]", QtSide.calls.toString());

        shadowOf(audioManager).removeOutputDevice(headset, true);
        idle(0);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void everyAccessoryTypeTurnsSpeakerOffAndBuiltInOutputsDoNot() {
        launch();
        AudioManager audioManager = MainActivity.audioManager;
        // Each type is listed beside the built-in speaker, and each one alone must turn the
        // speakerphone off.
        for (int type : new int[]{AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_HEARING_AID}) {
            shadowOf(audioManager).setOutputDevices(
                    List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), output(type)));
            MainActivity.enforceSpeakerIfNoAccessories();
            assertFalse("type " + type, audioManager.isSpeakerphoneOn());
        }
        // Speaker plus earpiece are both built in, so this counts as no accessory and the speaker
        // goes back on.
        shadowOf(audioManager).setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
        MainActivity.enforceSpeakerIfNoAccessories();
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void resumeReappliesRoutingOnlyOnceServicesStarted() {
        ActivityController<MainActivity> controller = launch();
        AudioManager audioManager = MainActivity.audioManager;
        audioManager.setSpeakerphoneOn(false);
        // The resume right after launch must leave the speaker off as set here.
        controller.pause().resume();
        assertFalse(audioManager.isSpeakerphoneOn());

        // After 1100 ms of scheduled work has run, a resume is expected to force the speaker back
        // on over the manual setting.
        idle(1100);
        audioManager.setSpeakerphoneOn(false);
        controller.pause().resume();
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void audioRouteNames() {
        // Before launch the expected route name is DEFAULT.
        assertEquals("DEFAULT", MainActivity.getAndroidAudioRoute());
        launch();
        assertEquals("SPEAKER", MainActivity.getAndroidAudioRoute());
        MainActivity.audioManager.setWiredHeadsetOn(true);
        assertEquals("WIRED", MainActivity.getAndroidAudioRoute());
        // SCO is set while the wired headset is still on, so BLUETOOTH is expected to take
        // precedence over WIRED.
        MainActivity.audioManager.setBluetoothScoOn(true);
        assertEquals("BLUETOOTH", MainActivity.getAndroidAudioRoute());
    }

    @Test
    public void microphoneFramesReachQtOnlyWhilePttHeld() throws Exception {
        // A microphone gives one 20 ms frame at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        startApp();
        NativeAudioIO engine = audioEngine();
        // The private AudioRecord is read so that its recording state can be checked directly.
        AudioRecord record = (AudioRecord) QtSide.field(NativeAudioIO.class, "audioRecord").get(engine);
        Thread.sleep(100);
        // For 100 ms without PTT, no frame may reach the native side.
        assertTrue(calls("onJavaMicrophoneData").isEmpty());

        MainActivity.applyPTTRouting(true, false, false);
        waitFor("microphone frames", () -> calls("onJavaMicrophoneData").size() >= 2);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        for (String call : calls("onJavaMicrophoneData")) {
            // Every frame is expected to be 640 bytes.
            assertEquals("onJavaMicrophoneData(640)", call);
        }

        MainActivity.applyPTTRouting(false, false, false);
        waitFor("microphone stopped", () -> record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // The count taken after the stop must not grow over the next 100 ms, so no frame arrives
        // late from the capture thread.
        int frames = calls("onJavaMicrophoneData").size();
        Thread.sleep(100);
        assertEquals(frames, calls("onJavaMicrophoneData").size());
    }

    @Test
    public void speakerPlaysQtFramesAndSilenceWhenQtHasNone() throws Exception {
        Queue<byte[]> written = new ConcurrentLinkedQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            startApp();
            // With speakerFrames empty, onJavaNeedSpeakerData returns 0, and a 160-byte block of
            // zeros is expected to be written.
            waitFor("silence", () -> written.stream().anyMatch(data -> Arrays.equals(data, new byte[160])));
            byte[] frame = new byte[320];
            Arrays.fill(frame, (byte) 7);
            // A 320-byte frame filled with 7 is polled once and must appear unchanged among the
            // writes.
            QtSide.speakerFrames.add(frame);
            waitFor("Qt's frame", () -> written.stream().anyMatch(data -> Arrays.equals(data, frame)));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void globalRoutingRestartsEngine() throws Exception {
        startApp();
        MainActivity.executeGlobalRouting();
        // The engine must be stopped as soon as executeGlobalRouting returns, and running again
        // within 600 ms.
        assertFalse(audioEngine().isRunning());
        idle(600);
        assertTrue(audioEngine().isRunning());
    }

    @Test
    public void beepPlaysTone44For150Ms() {
        // Needs no launched activity; the shadow records the tone type and its duration.
        MainActivity.playNativeBeep();
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(44, tone.type());
        assertEquals(Duration.ofMillis(150), tone.duration());
    }
}
