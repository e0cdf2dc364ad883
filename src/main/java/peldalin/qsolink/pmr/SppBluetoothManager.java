/*
 * Bridges a Bluetooth SPP push-to-talk microphone to native code through one lazily created
 * instance. connectDevice hands two listeners to the library Connection: the connection listener
 * keeps the connected flag, reports status to native code, saves the device address and sends init
 * commands once connected; the receive listener passes every message to parseData. parseData turns
 * text or raw bytes into press or release and forwards only changes of state, using mLastPttState
 * as the memory of the last report. MainActivity.instance must exist before the first
 * getInstance(), since the Connection is built only in the constructor.
 */
package peldalin.qsolink.pmr;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.psp.bluetoothlibrary.BluetoothListener;
import com.psp.bluetoothlibrary.Connection;

public class SppBluetoothManager {

    private static final String TAG = "QSOLink_SPP";
    private static SppBluetoothManager instance;
    private Connection connection;

    /**
     * Checked by both write methods, so nothing is sent before state 102 or after a disconnect or
     * failure.
     */
    private boolean isConnected = false;
    private String connectedDeviceName = "";
    /**
     * Last state reported to native code; it starts as released, so a first detected release is
     * not reported.
     */
    private boolean mLastPttState = false;

    // --- CALLBACKS DE LA LIBRAIRIE ---

    private final BluetoothListener.onConnectionListener connectionListener = new BluetoothListener.onConnectionListener() {
        @Override
        public void onConnectionStateChanged(BluetoothSocket socket, int state) {
            switch (state) {
                case 101: // connexion en cours
                    sendVerbose("SPP: State -> CONNECTING");
                    break;
                case 102: // connecté
                    isConnected = true;
                    // Falls back to BT-DEVICE only when the socket or its remote device is
                    // missing.
                    connectedDeviceName = (socket != null && socket.getRemoteDevice() != null) ? socket.getRemoteDevice().getName() : "BT-DEVICE";
                    sendVerbose("SPP: State -> CONNECTED to " + connectedDeviceName);

                    // On notifie Qt immédiatement de la connexion
                    notifySppStatus(true, connectedDeviceName);

                    // Sauvegarde MAC pour reconnexion
                    if (socket != null && socket.getRemoteDevice() != null) {
                        MainActivity.instance.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE)
                                .edit().putString("last_spp_address", socket.getRemoteDevice().getAddress()).apply();
                    }

                    // Commandes d'initialisation envoyées au micro
                    writeToMic("AT+PTT=1\r\n");
                    // These sends work because isConnected was set true above; writeToMic and
                    // writeBytesToMic drop anything while the flag is false.
                    writeToMic("AT+CACH=1\r\n");
                    writeBytesToMic(new byte[]{0x02, 0x00, 0x01, 0x03});
                    break;

                case 103: // déconnecté
                    isConnected = false;
                    sendVerbose("SPP: State -> DISCONNECTED");
                    // An empty name is reported on disconnect, while onConnectionFailed passes the
                    // failure reason in the same argument.
                    notifySppStatus(false, "");
                    break;
            }
        }

        @Override
        public void onConnectionFailed(int errorCode) {
            isConnected = false;
            String reason;
            switch (errorCode) {
                case 201: reason = "Connection Timeout/Refused"; break;
                case 202: reason = "RFCOMM Socket Error"; break;
                // Codes other than 201 and 202 are reported with their number, e.g. 205 gives
                // Error Code: 205.
                default: reason = "Error Code: " + errorCode; break;
            }
            sendVerbose("SPP: FAILED (" + reason + ")");
            notifySppStatus(false, reason);
        }
    };

    private final BluetoothListener.onReceiveListener receiveListener = new BluetoothListener.onReceiveListener() {
        @Override
        public void onReceived(String message) {
            if (message != null) {
                // Only text arrives here, so parseData skips the hex log and the byte scan.
                parseData(message.toUpperCase(), null); // Conversion directe en majuscules
            }
        }

        @Override
        public void onReceived(String text, byte[] rawData) {
            // A null text becomes an empty string, so only the bytes decide the event.
            parseData(text != null ? text.toUpperCase() : "", rawData);
        }
    };

    // Singleton
    private SppBluetoothManager() {
        // Sécurité : on vérifie que MainActivity est bien disponible
        if (MainActivity.instance != null) {
            // If MainActivity was not ready, connection stays null and connectDevice, the writes
            // and the library disconnect are all skipped.
            connection = new Connection(MainActivity.instance);
        } else {
            Log.e(TAG, "FATAL: MainActivity instance is null.");
        }
    }

    public static synchronized SppBluetoothManager getInstance() {
        if (instance == null) {
            // Synchronized so two threads making the first call cannot build two instances.
            instance = new SppBluetoothManager();
        }
        return instance;
    }

    // --- LOGIQUE DE CONNEXION ---

    public void connectDevice(String macAddress) {
        // Anti-crash : on vérifie si l'objet connection a été créé
        if (connection == null) {
            sendVerbose("ERR: Bluetooth Engine not initialized");
            return;
        }

        if (macAddress == null || macAddress.isEmpty()) {
            sendVerbose("ERR: Invalid MAC Address");
            return;
        }

        if (isConnected) {
            sendVerbose("SPP: Closing existing connection before retry...");
            // disconnect() also reports a disconnected status to native code before the new
            // attempt starts.
            disconnect();
        }

        sendVerbose("SPP: Connecting to " + macAddress + "...");
        // Connection results arrive later through connectionListener and incoming data through
        // receiveListener.
        connection.connect(macAddress, false, connectionListener, receiveListener);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        // The flag and status are reset even when connection is null, so native code always hears
        // of the disconnect.
        isConnected = false;
        notifySppStatus(false, "");
        sendVerbose("SPP: Disconnected.");
    }

    public void writeToMic(String command) {
        if (isConnected && connection != null) {
            connection.send(command);
        }
    }

    public void writeBytesToMic(byte[] data) {
        if (isConnected && connection != null) {
            connection.send(data);
        }
    }

    // --- PARSING ---

    private void parseData(String message, byte[] rawData) {
        Boolean detectedEvent = null;

        if (rawData != null && rawData.length > 0) {
            StringBuilder sb = new StringBuilder();
            // Each byte is written as two hex digits, e.g. bytes 0x0A and 0xFF give 0A FF after
            // trim.
            for (byte b : rawData) sb.append(String.format("%02X ", b));
            Log.d(TAG, "SPP_RAW_IN -> HEX:[" + sb.toString().trim() + "] TXT:[" + (message != null ? message.trim() : "") + "]");
        }

        if (message != null && !message.isEmpty()) {
            // Matching is by substring, and the ON inside BUTTON does not count. Press tokens are
            // checked first, so text that matches both lists counts as a press.
            String cleanMsg = message.trim().toUpperCase();

            // 1. Détection appui (textes connus)
            if (cleanMsg.equals("1") || cleanMsg.contains("PTT=P") || cleanMsg.contains("PTTP") ||
                    cleanMsg.replace("BUTTON", "").contains("ON") || cleanMsg.contains("DOWN") ||
                    cleanMsg.contains("BUTTON=1") || cleanMsg.contains("PTT_P")) {
                // Example: BUTTON=0 fails every press test, since ON is searched only after BUTTON
                // is removed, and falls to the release check; PTT=P followed by a line break trims
                // to PTT=P and is a press.
                detectedEvent = true;
            }
            // 2. Détection relâchement (textes connus)
            else if (cleanMsg.equals("0") || cleanMsg.contains("PTT=R") || cleanMsg.contains("PTTR") ||
                    cleanMsg.contains("OFF") || cleanMsg.contains("UP") ||
                    cleanMsg.contains("BUTTON=0") || cleanMsg.contains("PTT_R")) {
                detectedEvent = false;
            }
        }

        // 3. Analyse binaire (si le texte n'a rien donné)
        if (detectedEvent == null && rawData != null && rawData.length > 0) {
            for (byte b : rawData) {
                // Masking gives the unsigned 0 to 255 value, so the byte -1 compares equal to
                // 0xFF.
                int v = b & 0xFF;
                if (v == 0x01 || v == 0x31 || v == 0x50 || v == 0xFF || v == 0x02) {
                    detectedEvent = true;
                    break;
                }
            }
            if (detectedEvent == null) {
                for (byte b : rawData) {
                    int v = b & 0xFF;
                    if (v == 0x00 || v == 0x30 || v == 0x52 || v == 0x03 || v == 0x04) {
                        detectedEvent = false;
                        break;
                    }
                }
            }
        }


        if (detectedEvent != null) {
            // Repeated presses or releases are ignored; only a change from the previous state
            // reaches native code.
            if (detectedEvent != mLastPttState) {
                mLastPttState = detectedEvent;
                Log.w(TAG, "PTT DÉTECTÉ | État: " + (mLastPttState ? "APPUI" : "RELACHE"));
                notifyPttEvent(mLastPttState);
            }
        }
    }

    public void sendVerbose(String msg) {
        // Only messages containing one of these case-sensitive substrings reach native code; for
        // example SPP: Disconnected. and SPP: Connecting to ... are dropped without logging.
        if (msg.contains("State") || msg.contains("Connected") || msg.contains("FAILED") || msg.contains("ERR")) {
            try {
                notifySppVerbose(msg);
            } catch (Exception e) {
                Log.e(TAG, "JNI Error");
            }
        }
    }

    // --- JNI ---
    private native void notifyPttEvent(boolean pressed);
    private native void notifySppStatus(boolean connected, String deviceName);
    private native void notifySppVerbose(String msg);
}
