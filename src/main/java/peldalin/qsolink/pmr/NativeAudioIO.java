/*
 * Bridges Android audio hardware and native code as a two-way 16 kHz mono 16-bit PCM stream.
 * start() builds a microphone AudioRecord and a streaming AudioTrack, then launches a microphone
 * thread and a speaker thread that loop while the volatile isRunning flag is true. The microphone
 * thread passes frames to onJavaMicrophoneData only while MainActivity.m_isPttActive is set, and
 * the speaker thread pulls frames from onJavaNeedSpeakerData into the track. stop() clears the
 * flag, waits briefly for both threads and releases the hardware, and start() and stop() are
 * synchronized on the instance.
 */
package peldalin.qsolink.pmr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

public class NativeAudioIO {
    private static final String TAG = "QSOLINK_IO_LITE";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 640 bytes is 320 16-bit samples, which at 16000 samples per second is one 20 ms frame; both
     * threads move audio in frames of this size.
     */
    private static final int FRAME_SIZE_BYTES = 640;

    private final Context mContext;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private Thread recordThread;
    private Thread playThread;
    private volatile boolean isRunning = false;

    public NativeAudioIO(Context context) {
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    public synchronized void start() {
        // A second call while running returns at once, so the hardware objects are not created
        // twice.
        if (isRunning) return;

        try {
            int recordBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The record buffer is at least 6400 bytes, which is 200 ms at 32000 bytes per second,
            // even when the platform minimum is smaller.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(recordBufferSize, 6400));

            // Mode Lite : CONTENT_TYPE_MUSIC systématique
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();

            // The playback buffer gets the same 6400-byte (200 ms) floor as the record buffer.
            int playBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(audioAttr)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(Math.max(playBufferSize, 6400))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

            // If either object is not initialized, both are released, isRunning stays false and no
            // thread is started.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "Erreur initialisation matérielle");
                stop();
                return;
            }

            // isRunning is set before the threads start because each thread's loop ends as soon as
            // it reads false.
            isRunning = true;
            audioTrack.play();
            startRecordThread();
            startPlayThread();
            Log.i(TAG, "Moteur Audio Lite opérationnel (Mode MUSIC forcé)");

        } catch (Exception e) {
            Log.e(TAG, "Échec démarrage audio: " + e.getMessage());
            isRunning = false;
            // stop() also joins any thread that was already started and releases whichever objects
            // were created before the exception.
            stop();
        }
    }

    private void startRecordThread() {
        recordThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] buffer = new byte[FRAME_SIZE_BYTES];
            boolean micActive = false;
            while (isRunning) {
                // The microphone runs only while MainActivity.m_isPttActive is true. It is started
                // on press and stopped on release, and micActive is seen by this thread only.
                if (MainActivity.m_isPttActive) {
                    if (!micActive) {
                        try {
                            audioRecord.startRecording();
                            micActive = true;
                            Log.i(TAG, "Mic Hardware: STARTED");
                        } catch (Exception e) { Log.e(TAG, "Erreur démarrage micro", e); }
                    }
                    // This read blocks until a frame is captured, and only a positive count is
                    // forwarded, so error codes from read are dropped.
                    int read = audioRecord.read(buffer, 0, FRAME_SIZE_BYTES);
                    if (read > 0) onJavaMicrophoneData(buffer, read);
                } else {
                    if (micActive) {
                        try {
                            audioRecord.stop();
                            micActive = false;
                            Log.i(TAG, "Mic Hardware: STOPPED");
                        } catch (Exception e) { Log.e(TAG, "Erreur arrêt micro", e); }
                    }
                    // While the key is released, the thread checks the PTT flag every 20 ms, so a
                    // press is noticed within about one frame.
                    SystemClock.sleep(20);
                }
            }
        }, "QSOLink_Mic_Thread");
        recordThread.start();
    }

    private void startPlayThread() {
        playThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] buffer = new byte[FRAME_SIZE_BYTES];
            while (isRunning) {
                // The native side fills buffer and returns how many bytes are valid; zero or a
                // negative value means nothing is ready to play.
                int bytesToRead = onJavaNeedSpeakerData(buffer, FRAME_SIZE_BYTES);
                if (bytesToRead > 0) {
                    audioTrack.write(buffer, 0, bytesToRead, AudioTrack.WRITE_BLOCKING);
                } else {
                    // 160 zero bytes are 80 samples, 5 ms of silence, so the track keeps receiving
                    // data while the native side has none.
                    audioTrack.write(new byte[160], 0, 160, AudioTrack.WRITE_BLOCKING);
                    try { Thread.sleep(2); } catch (Exception ignored) {}
                }
            }
        }, "QSOLink_Spk_Thread");
        playThread.start();
    }

    public synchronized void stop() {
        isRunning = false;
        try {
            // Each join waits at most 300 ms, so stop() waits at most about 600 ms in total for
            // the two threads.
            if (recordThread != null) recordThread.join(300);
            if (playThread != null) playThread.join(300);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // The references are cleared so that a later start() builds new objects.
        if (audioRecord != null) { try { audioRecord.stop(); audioRecord.release(); } catch (Exception ignored) {} audioRecord = null; }
        if (audioTrack != null) { try { audioTrack.stop(); audioTrack.release(); } catch (Exception ignored) {} audioTrack = null; }
        Log.i(TAG, "Moteur Audio Lite arrêté");
    }

    public boolean isRunning() { return isRunning; }
    /**
     * Both native methods are called from the audio threads, not from the caller of start(): the
     * first receives each captured frame with its byte count, and the second is given a buffer and
     * its size and returns the byte count to play.
     */
    public native void onJavaMicrophoneData(byte[] data, int size);
    public native int onJavaNeedSpeakerData(byte[] buffer, int size);
}
