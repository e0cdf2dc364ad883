/*
 * Hosts the Qt main screen of a push-to-talk app and passes Android key, audio, network and
 * Bluetooth events to native code. onCreate sets up the window and registers the key sources:
 * broadcast receivers, a media session, and a Bluetooth SPP reconnect and BLE scan that run after
 * a delay. After the Qt super call it adds audio-device and network callbacks and starts the
 * services only once the runtime permissions are granted. All key sources end in
 * notifyKeyDetected, with state 0 for a press and 1 for a release, and source 0 for built-in input
 * or 1 for external input. The static helpers reach the activity through instance and
 * audioManager, so they do nothing until onCreate has set both.
 */
package peldalin.qsolink.pmr;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    private static final String TAG = "QSOLink_Lite_Core";
    /**
     * Request code for the audio and notification prompt. onRequestPermissionsResult acts only on
     * this value, so the Bluetooth prompt's code 101 is left to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Set at the start of onCreate and never cleared here. Every static helper that needs a
     * Context returns early while it is null.
     */
    public static MainActivity instance;
    private static NativeAudioIO nativeAudioIO;
    public static AudioManager audioManager;

    /**
     * Written only by applyPTTRouting.
     */
    public static boolean m_isPttActive = false;
    /**
     * While true, dispatchKeyEvent swallows every key except the four passthrough keys, and
     * onKeyDown and onKeyUp swallow every key.
     */
    public static boolean isHardwareBusy = false;
    /**
     * When true, the built-in volume-up key is sent to native code as a PTT key instead of
     * changing the volume.
     */
    public static boolean volumeAsPtt = false;

    /**
     * Set to true inside the delayed start task, so it stays false for about 500 ms after
     * startAppServices is called. A second call in that window also posts a start task. onResume
     * skips routing until the flag is set.
     */
    private boolean m_servicesStarted = false;

    private MediaSession mediaSession;
    private AudioDeviceCallback audioDeviceCallback;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * These are implemented in native code. enforceSpeakerIfNoAccessories is the only caller here
     * that catches UnsatisfiedLinkError.
     */
    public static native void notifyKeyDetected(int keyCode, int state, int source);
    public static native void notifyNetworkSwitchPending();
    public static native void notifyAudioActivity(boolean active);
    public static native void notifyActivityResumed();
    public static native void notifyActivityPaused();
    public static native void notifyAudioDeviceChanged();
    public static native void notifyBlePttStatus(boolean connected, String deviceName, String deviceType);

    /**
     * Makes a new ToneGenerator on each call and plays a 150 ms pip on the music stream. Because
     * the release is posted to the main looper at 200 ms, the tone ends before the generator is
     * freed, even when the call comes from another thread. Any failure, such as the generator
     * failing to build, is only logged.
     */
    public static void playNativeBeep() {
        try {
            // Volume de 80 (0-100)
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

            // On libère les ressources après 200 ms pour éviter les fuites
            new Handler(Looper.getMainLooper()).postDelayed(() -> toneGen.release(), 200);
        } catch (Exception e) {
            Log.e("QSOLink", "Beep error: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first so that any static helper reached during the rest of setup finds the activity.
        instance = this;

        // Inverse l'interaction de la fenêtre avec la méthode de saisie
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Force l'écran à rester allumé
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The height is in physical pixels. For example, a 1080x2400 screen gives 2400 > 800, so
        // the app draws edge-to-edge. Smaller screens keep the default window fitting.
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        if (screenHeight > 800) {
            // Turning off decor fitting lets content draw behind the system bars. The inset
            // listener below must therefore pad the content, or its bottom would sit under the
            // navigation bar.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View content = findViewById(android.R.id.content);
            if (content != null) {
                ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
                    // Only the navigation-bar inset is read. Left, top and right padding stay at
                    // 0.
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

                    // On applique le padding dans tous les cas
                    v.setPadding(0, 0, 0, insets.bottom);

                    // The insets are returned unconsumed, so child views still receive them.
                    return windowInsets;
                });
            }
        }

        // Runs before super.onCreate, so the receivers and the media session exist before Qt
        // loads. The SPP and BLE tasks it posts run 2 s and 4 s later on the main looper.
        initUniversalPttSupport();
        super.onCreate(savedInstanceState);

        // This is the only place audioManager is assigned. Routing helpers called before this line
        // return without doing anything.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The audio I/O object is created but not started. executeGlobalRouting starts it after
        // routing is applied.
        nativeAudioIO = new NativeAudioIO(this);

        setupAudioRoutingListener();

        setupNetworkMonitoring();

        // Runs last, so the audio callback and the network callback are already registered when
        // services may start.
        checkAndRequestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the speaker rule again each time the activity returns to the foreground, but
        // only once services are running.
        if (m_servicesStarted) {
            enforceSpeakerIfNoAccessories();
        }
    }

    private void checkAndRequestPermissions() {
        String[] permissions;
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is requested only
        // from that version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        } else {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO};
        }

        // If any single permission is missing, the whole array is requested again, including
        // permissions already granted.
        boolean allGranted = true;
        for (String p : permissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            startAppServices();
        } else {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only grantResults[0], which is RECORD_AUDIO because it comes first in the array,
            // decides the outcome. A refused notification permission still starts the services. An
            // empty result, as when the prompt is cancelled, takes the log branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAppServices();
            } else {
                Log.e(TAG, "Permissions audio refusées.");
            }
        }
    }

    /**
     * Once the flag is set, later calls return at once. Until then, each call posts its own
     * delayed start.
     */
    private synchronized void startAppServices() {
        if (m_servicesStarted) return;

        // If the start throws, the error is logged and the flag stays false, so a later call can
        // try again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // On démarre le service audio (Son)
                QsoLinkService.startService(this);

                // On déclenche la politique de routage globale (Casque/PTT vs Haut-parleur)
                executeGlobalRouting();

                // Set only after the service and routing have both started without an exception.
                m_servicesStarted = true;
            } catch (Exception e) {
                Log.e(TAG, "Erreur démarrage: " + e.getMessage());
            }
        }, 500); // Délai de 500 ms pour laisser l'OS s'installer
    }

    private void setupAudioRoutingListener() {
        if (audioManager != null) {
            // The callback runs on a main-looper handler, so routing changes happen on the main
            // thread. The platform reports devices that are already connected through
            // onAudioDevicesAdded right after registration, so routing is applied once at startup.
            audioManager.registerAudioDeviceCallback(audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    Log.i(TAG, "Nouveau périphérique audio détecté.");
                    enforceSpeakerIfNoAccessories();
                }
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    Log.i(TAG, "Périphérique audio débranché.");
                    enforceSpeakerIfNoAccessories();
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Resets the mode to normal and scans the output devices. It then turns speakerphone on or off
     * and tells native code. For example, a phone with only its earpiece and speaker finds no
     * accessory, so speakerphone is turned on. Adding an A2DP headset matches, so speakerphone is
     * turned off. Callable from any thread, but it reads the static audioManager.
     */
    public static void enforceSpeakerIfNoAccessories() {
        if (audioManager == null) return;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean accessoryFound = false;

        // The first output of any listed type ends the scan. Built-in and other types never count
        // as accessories.
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    type == AudioDeviceInfo.TYPE_HEARING_AID) {
                accessoryFound = true;
                break;
            }
        }

        // Reset système pour Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, any communication device chosen earlier is cleared so that
            // the speakerphone flag below decides the route.
            audioManager.clearCommunicationDevice();
        }

        if (!accessoryFound) {
            // Cas 1 : Aucun accessoire (Liaison locale ou repos) -> HAUT-PARLEUR
            Log.i(TAG, "Aucun accessoire détecté : Forçage du HAUT-PARLEUR (Speaker).");
            audioManager.setSpeakerphoneOn(true);
        } else {
            // Cas 2 : Accessoire présent (Micro filaire, USB ou Bluetooth)
            Log.i(TAG, "Accessoire détecté (Casque/BT/USB) : Android gère le routage naturel.");
            // On coupe le haut-parleur : c'est le système qui bascule vers l'accessoire.
            audioManager.setSpeakerphoneOn(false);
        }
        // The UnsatisfiedLinkError is swallowed so routing still works if the native method is not
        // yet registered.
        try { notifyAudioDeviceChanged(); } catch (UnsatisfiedLinkError e) { }

    }


    // --- LOGIQUE NATIVE DE ROUTAGE AUDIO ---
    public static void executeGlobalRouting() {
        if (instance == null || audioManager == null) return;

        Log.i(TAG, "Audio: Initialisation du routage global...");

        // 1. On protège AudioTrack : On le coupe s'il tournait déjà
        if (nativeAudioIO != null) nativeAudioIO.stop();

        // 2. Application de la règle de routage (Accessoires vs Haut-parleur)
        enforceSpeakerIfNoAccessories();

        // 3. On réveille AudioTrack avec un délai de 600 ms (Temps d'installation OS)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (nativeAudioIO != null) {
                nativeAudioIO.start();
            }
        }, 600);
    }

    /**
     * The checks run in priority order: Bluetooth SCO, then wired headset, then speaker. Routes
     * such as A2DP or USB therefore report "SPEAKER". "DEFAULT" is returned only before
     * audioManager is set.
     */
    public static String getAndroidAudioRoute() {
        if (audioManager == null) return "DEFAULT";
        if (audioManager.isBluetoothScoOn()) return "BLUETOOTH";
        if (audioManager.isWiredHeadsetOn()) return "WIRED";
        return "SPEAKER";
    }

    /**
     * Records the PTT state in m_isPttActive. No audio routing call is made here.
     */
    public static void applyPTTRouting(boolean active, boolean lock, boolean enforce) {
        m_isPttActive = active;
    }

    /**
     * Listens for any network with internet capability. onAvailable fires for each matching
     * network, including one already up when the callback is registered, and each time it tells
     * native code a network switch is pending. The callback is kept so onDestroy can unregister
     * it.
     */
    private void setupNetworkMonitoring() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cm.registerNetworkCallback(request, networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { notifyNetworkSwitchPending(); }
        });

    }

    public static void setVolumeAsPtt(boolean enable) {
        volumeAsPtt = enable;
    }

    /**
     * Starts the launch activity in a new, cleared task and then exits the process at once. If the
     * package has no launch intent, the process still exits, without relaunching.
     */
    public static void restartApp() {
        if (instance == null) return;

        // On récupère le context de l'application
        Context context = instance.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (intent != null) {
            // Ces flags garantissent une réinitialisation propre de Qt
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // On lance la nouvelle instance via l'Activity
            instance.startActivity(intent);
        }

        // On tue le processus actuel immédiatement
        Runtime.getRuntime().exit(0);
    }

    // Sortie totale de l'application
    public static void fullExit() {
        // Stops the service and removes the task. The process is killed 500 ms later on the main
        // looper. The exit is posted even when instance is null.
        if (instance != null) {
            // 1. On arrête le service Android
            QsoLinkService.stopService(instance);

            // 2. On demande la fermeture de la tâche
            instance.finishAndRemoveTask();
        }

        // 3. On laisse 500 ms au système avant de tuer le processus
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            System.exit(0);
        }, 500);
    }

    @Override
    protected void onDestroy() {

        // Releases resources in this order: audio I/O, media session, network callback, audio
        // callback. Then it returns the audio mode to normal and clears the communication device,
        // before the Qt superclass tears down.
        if (nativeAudioIO != null) nativeAudioIO.stop();
        if (mediaSession != null) mediaSession.release();
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }

        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            }
        }

        super.onDestroy();
    }

    /**
     * Does nothing below Android 12. It requests only the permissions still missing, with code
     * 101. The answer goes to onRequestPermissionsResult, which does not act on that code.
     */
    public static void requestBluetoothPermissions() {
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        String[] permissions = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (instance.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }

        if (!missing.isEmpty()) {
            Log.w("QSOLink", "Requesting missing BT permissions...");
            instance.requestPermissions(missing.toArray(new String[0]), 101);
        }
    }

    /**
     * Unlike the automatic scan, this ignores any saved address and connects the first bonded
     * device whose name matches. On Android 12 and later, it returns silently when
     * BLUETOOTH_CONNECT is not granted.
     */
    public static void manualReconnectSpp() {
        // Vérification permission (Android 12+)
        if (instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                instance.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Sécurité NullPointer sur l'UI Thread
        if (instance == null) return;

        // The lookup and the connect run on the UI thread. A SecurityException raised there is
        // only logged.
        instance.runOnUiThread(() -> {
            try {
                BluetoothAdapter btA = ((BluetoothManager)
                        instance.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                if (btA != null && btA.isEnabled()) {
                    // The order of bonded devices decides which device wins when several names
                    // match. Devices without a name are skipped.
                    for (BluetoothDevice d : btA.getBondedDevices()) {
                        String name = d.getName();
                        if (name == null) continue;

                        // Upper-casing makes the match case-insensitive. For example, "bt01-ptt"
                        // becomes "BT01-PTT" and matches.
                        String up = name.toUpperCase();

                        // On cible toutes les variantes connues de micros PTT
                        boolean isPtt = up.contains("ANYTONE") ||
                                up.contains("BT01") ||
                                up.contains("INRICO") ||
                                up.contains("ABBREE") ||
                                up.contains("B01") ||
                                up.contains("DELLKING") ||
                                up.contains("PTT") ||
                                up.contains("SM27") ||
                                up.contains("KST");
                        if (isPtt) {
                            Log.i("QSOLink", "SPP Match Found: " + name);
                            SppBluetoothManager.getInstance().connectDevice(d.getAddress());
                            return;
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.e("QSOLink", "Permission BT manquante : " + e.getMessage());
            }
        });
    }

    /**
     * Turns the two PTT broadcast actions into key code 999 with source 0. On Android 14 and later
     * the receiver is registered as exported so that broadcasts from other apps arrive.
     */
    private void setupZelloPttReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zello.ptt.down");
        filter.addAction("com.zello.ptt.up");

        BroadcastReceiver zelloReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;

                int mappedCode = 999;
                // Only the down action counts as a press. Any other action counts as a release.
                int state = action.equals("com.zello.ptt.down") ? 0 : 1;

                // On écrase toute autre logique pour injecter vers QSO Link
                notifyKeyDetected(mappedCode, state, 0);
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(zelloReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(zelloReceiver, filter);
        }
    }

    /**
     * Maps four PTT broadcast actions to key code 600, the same value dispatchKeyEvent treats as
     * consumable.
     */
    private void setupHyteraPttReceiver() {
        IntentFilter hFilter = new IntentFilter();
        hFilter.addAction("com.hytera.intent.action.PTT_DOWN");
        hFilter.addAction("com.hytera.intent.action.PTT_UP");
        hFilter.addAction("com.hytera.intent.action.BT_PTT_DOWN");
        hFilter.addAction("com.hytera.intent.action.BT_PTT_UP");

        BroadcastReceiver hReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                // The DOWN check runs first. For example, "BT_PTT_UP" has no "DOWN", so it reaches
                // the UP branch and sends state 1.
                if (action.contains("DOWN")) {
                    notifyKeyDetected(600, 0, 0);
                } else if (action.contains("UP")) {
                    notifyKeyDetected(600, 1, 0);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(hReceiver, hFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(hReceiver, hFilter);
        }
    }

    /**
     * Saves the address in the same preferences file that resetBluetoothMemory clears. apply()
     * writes it in the background, so the method returns before the write reaches storage.
     */
    public static void saveBleAddress(String address) {
        if (instance == null) return;
        instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE)
                .edit()
                .putString("last_ble_address", address)
                .apply();
        Log.i("QSOLink", "Storage: BLE Address saved -> " + address);
    }

    /**
     * Reports only the first input device that is not virtual and that isInternalHardware classes
     * as external. If there is no such device, no status is sent.
     */
    public static void checkConnectedHid() {
        if (instance == null) return;

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int id : deviceIds) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev != null && !dev.isVirtual() && !isInternalHardware(dev)) {
                String name = dev.getName();
                Log.i("QSOLink", "External HID found: " + name);
                notifyBlePttStatus(true, name, "HID_DEVICE");
                return;
            }
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (handlePhysicalKeypad(event)) return true;

        int keyCode = event.getKeyCode();
        int action = event.getAction();
        // ACTION_DOWN maps to state 0. Every other action, including ACTION_UP, maps to 1.
        int state = (action == KeyEvent.ACTION_DOWN) ? 0 : 1;
        int repeatCount = event.getRepeatCount();
        boolean handled = false;

        int[] passthroughKeys = {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME,
                KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU
        };
        // The navigation keys go to the system before the busy check, so they work even while the
        // hardware is busy.
        for (int k : passthroughKeys) if (keyCode == k) return super.dispatchKeyEvent(event);

        if (isHardwareBusy) return true;
        boolean isInternal = isInternalHardware(event.getDevice());

        // --- 1. TOUCHES MULTIMÉDIA / MEDIA_RECORD ---
        if ((keyCode >= KeyEvent.KEYCODE_MEDIA_NEXT && keyCode <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
                || keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_F4) {
            handled = true;
            // Auto-repeat filter: only the first press (repeat count 0) and the release are sent.
            // A held key produces repeats 1, 2 and so on, which are consumed but not sent again.
            if (repeatCount == 0 || state == 1) {
                notifyKeyDetected(keyCode, state, 1);
            }
        }

        // --- 2. GESTION STRICTE VOLUME / EXTERNAL ---
        if (!handled && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {

            // The name is lower-cased and defaults to "", so the substring checks below cannot
            // fail on a missing device or name.
            String deviceName = (event.getDevice() != null && event.getDevice().getName() != null)
                    ? event.getDevice().getName().toLowerCase() : "";

            // On vérifie si le device est un bouton interne du téléphone
            boolean isInternalDriver = isInternal ||
                    deviceName.contains("sec_key") ||
                    deviceName.contains("mtk-kpd") ||
                    deviceName.contains("gpio-keys") ||
                    deviceName.contains("samsung");


            // A volume key from an external device is always sent to native code with source 1 and
            // consumed, whatever volumeAsPtt says.
            if (!isInternalDriver) {
                // Accessoire externe : la touche volume est toujours transmise
                if (repeatCount == 0 || state == 1)
                    notifyKeyDetected(keyCode, state, 1);
                handled = true;
            } else {

                // Built-in volume-down always keeps its system behaviour.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return super.dispatchKeyEvent(event);
                }

                // Built-in volume-up reaches native code only when volumeAsPtt is on. Otherwise it
                // changes the volume as usual.
                if (!volumeAsPtt) {
                    return super.dispatchKeyEvent(event); // Comportement normal du bouton physique
                }

                // Seulement si volumeAsPtt est ON, on envoie la touche
                if (repeatCount == 0 || state == 1)
                    notifyKeyDetected(keyCode, state, 0);
            }
            // Reached only on the external path and on built-in volume-up with volumeAsPtt on. The
            // key is then consumed, so the volume does not change.
            handled = true;
        }

        // --- 3. NOTIFICATION GENERALE QT ---
        if (!handled) {
            // Any other key is sent with its source chosen by isInternalHardware: 0 for built-in
            // input, 1 for external.
            if (repeatCount == 0 || state == 1)
                notifyKeyDetected(keyCode, state, isInternal ? 0 : 1);
        }

        // --- 4. CONSOMMATION SPECIFIQUE ---
        boolean shouldConsume = (keyCode == 777 || keyCode == 888 || keyCode == 600 || keyCode == 999
                || keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2
                || keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU)
                || handled
                || (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE);

        if (shouldConsume) return true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Any earlier session is released first, so calling this again leaves a single session. Only
     * the next, previous, rewind and fast-forward buttons go to native code with source 1. Other
     * buttons fall back to the default handling. Activating the session lets media-button events
     * reach this callback.
     */
    private void setupMediaSession() {
        try {
            if (mediaSession != null) {
                mediaSession.release();
            }
            mediaSession = new MediaSession(this, "QSOLink_Lite");

            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        int keyCode = event.getKeyCode();
                        // Redirection des touches multimédia vers le moteur Qt
                        if (keyCode >= KeyEvent.KEYCODE_MEDIA_NEXT && keyCode <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                            notifyKeyDetected(keyCode, event.getAction() == KeyEvent.ACTION_DOWN ? 0 : 1, 1);
                            return true;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        } catch (Exception e) {
            Log.e(TAG, "Erreur MediaSession: " + e.getMessage());
        }
    }

    /**
     * A device is treated as external only if it has a vendor id above 0, its name lacks the
     * listed internal substrings, and it fails both name lists below with a vendor id of 10 or
     * more. For example, vendor 1133 with a name containing "remote" is external. Vendor 1133 with
     * the name "foo" is also external, because 1133 is not below 10. Vendor 5 with the name "foo"
     * is internal.
     */
    public static boolean isInternalHardware(InputDevice dev) {
        if (dev == null || dev.isVirtual()) return true;

        int vendorId = dev.getVendorId();
        int productId = dev.getProductId();
        String name = dev.getName() != null ? dev.getName().toLowerCase() : "";


        // --- SECTION PRO / BLUETOOTH ---
        if (vendorId > 0 &&
                !name.contains("samsung") &&
                !name.contains("sec_") &&
                !name.contains("virtual") &&
                !name.contains("touchscreen") &&
                !name.contains("uinput")) {

            // Sans identifiants : considéré comme interne
            if (vendorId == 0 && productId == 0)
                return true;

            // Exclure explicitement les drivers de boutons intégrés connus
            if (name.contains("sec_key") || name.contains("sec_touchkey") ||
                    name.contains("sec_touch") || name.contains("sec_jack") ||
                    name.contains("gpio-keys") || name.contains("mtk-kpd") ||
                    name.contains("pmic") || name.contains("samsung") ||
                    name.contains("button-jack") || name.contains("volume")) {
                // A known built-in key, jack or volume driver name wins over the accessory names
                // checked next.
                return true; // C'est un bouton interne, donc Hardware
            }

            // Nom explicite d'accessoire : périphérique externe
            if (name.contains("ptt") || name.contains("anytone") || name.contains("inrico") || name.contains("b01") ||
                    name.contains("keyboard") || name.contains("carrefour")|| name.contains("headset")|| name.contains("remote"))
                return false;

            // Fallback pour les petits IDs (0-10)
            return (vendorId < 10);
        }

        // A null or virtual device, a vendor id of 0 or below, or a name with an excluded
        // substring all end here as internal.
        return true;
    }


    /**
     * The receivers and the media session are set up at once. The SPP reconnect and the BLE scan
     * are staggered at 2 s and 4 s so they do not start together.
     */
    public void initUniversalPttSupport() {
        setupHyteraPttReceiver();
        setupZelloPttReceiver();
        setupMediaSession();
        setupHyteraBroadcastButtons();

        // --- SCAN AUTO CLASSIC SPP ---
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            scanAndConnectPairedSppDevices();
        }, 2000);

        // --- SCAN AUTO BLE ---
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BleBluetoothManager
                    .getInstance().autoStartStartupScan();
        }, 4000);

    }

    /**
     * A saved SPP address takes priority and skips name matching. Otherwise the first bonded
     * device whose upper-cased name contains a listed substring is connected. Only a
     * SecurityException is caught here.
     */
    private void scanAndConnectPairedSppDevices() {
        try {
            // Vérification de sécurité pour Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "BLUETOOTH_CONNECT permission manquante, annulation de l'auto-connect SPP.");
                return;
            }

            BluetoothManager btManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();

            if (btAdapter != null && btAdapter.isEnabled()) {
                SharedPreferences prefs =
                        getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
                // A missing or empty stored address falls through to the name scan.
                String targetAddress = prefs.getString("last_spp_address", null);
                if (targetAddress != null && !targetAddress.isEmpty()) {
                    Log.w(TAG, "AUTO_CONNECT: Reconnexion directe à l'adresse SPP -> " + targetAddress);
                    SppBluetoothManager.getInstance().connectDevice(targetAddress);
                    return;
                }

                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName() != null ? device.getName().toUpperCase() : "";
                    if (deviceName.contains("B01") ||
                            deviceName.contains("INRICO") ||
                            deviceName.contains("BT01") ||
                            deviceName.contains("DELLKING") ||
                            deviceName.contains("ANYTONE") ||
                            deviceName.contains("SM27") ||
                            deviceName.contains("PTT") ||
                            deviceName.contains("KST")) {

                        Log.w(TAG, "AUTO_CONNECT: Micro SPP détecté par son nom -> " + deviceName);
                        SppBluetoothManager.getInstance().connectDevice(device.getAddress());
                        return;
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Erreur de permission BT durant l'auto-scan SPP");
        }
    }



    /**
     * Efface les adresses MAC mémorisées et coupe les connexions Bluetooth actives.
     */
    public static void resetBluetoothMemory() {
        if (instance == null) return;

        Log.w(TAG, "RESET demandé : Effacement des adresses MAC et déconnexion...");

        // 1. On efface la mémoire pour le scan SPP
        SharedPreferences prefs =
                instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE);
        prefs.edit()
                .remove("last_spp_address")
                .remove("last_ble_address")
                .apply();

        // 2. On coupe les connexions actives pour "libérer" le matériel
        SppBluetoothManager.getInstance().disconnect();
        BleBluetoothManager.getInstance().resetSession();
    }

    /**
     * Turns the shortcut-key broadcast into a key event with source 1. The status extra is passed
     * straight through as the state. A missing keycode becomes 0, and a missing status becomes 1,
     * which means release.
     */
    private void setupHyteraBroadcastButtons() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hytera.intent.action.SHORTCUT_KEY");

        BroadcastReceiver hytReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.hytera.intent.action.SHORTCUT_KEY".equals(intent.getAction())) {
                    int code = intent.getIntExtra("keycode", 0);
                    int status = intent.getIntExtra("status", 1);
                    Log.i(TAG, "Hytera HW Button: " + code + " State: " + status);
                    notifyKeyDetected(code, status, 1);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(hytReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(hytReceiver, filter);
        }
    }

    /**
     * Same mapping as setupHyteraBroadcastButtons, but without the action check. It relies on the
     * filter alone to limit the action.
     */
    private void setupHyteraHardwareButtons() {
        IntentFilter hFilter = new IntentFilter("com.hytera.intent.action.SHORTCUT_KEY");
        BroadcastReceiver hReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int keyCode = intent.getIntExtra("keycode", 0);
                int state = intent.getIntExtra("status", 1);
                notifyKeyDetected(keyCode, state, 1);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(hReceiver, hFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(hReceiver, hFilter);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the hardware is busy, every key press is swallowed here too. Otherwise every path
        // below ends in the superclass.
        if (isHardwareBusy) return true;
        if (isInternalHardware(event.getDevice())) {
            // 1. Si c'est le volume DOWN, TOUJOURS laisser passer (pour utilisation normale du son)
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyDown(keyCode, event);
            // 2. Si c'est le volume UP, le laisser passer SAUF si le mode PTT est actif
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !volumeAsPtt) return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown: a busy state swallows the release, and every other path goes to the
        // superclass.
        if (isHardwareBusy) return true;

        if (isInternalHardware(event.getDevice())) {

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyUp(keyCode, event);
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !volumeAsPtt) {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Always returns false, so dispatchKeyEvent always goes on to its own handling.
     */
    private boolean handlePhysicalKeypad(KeyEvent event) {
        // Ne consomme aucune touche ici pour laisser passer le signal vers Qt
        return false;
    }

    public static void setFullscreenJava(boolean enable) {
        if (instance == null) return;
        // The window change runs on the UI thread, because callers may be on another thread.
        // Hiding or showing system bars covers both the status bar and the navigation bar.
        instance.runOnUiThread(() -> {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    instance.getWindow(), instance.getWindow().getDecorView());
            if (enable) {
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
        });
    }
}
