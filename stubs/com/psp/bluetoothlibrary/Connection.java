// Working replacement for the outside library com.psp.bluetoothlibrary, which no registry here
// serves: one RFCOMM link over Android's own Bluetooth API, with only the members that
// SppBluetoothManager calls. Every state, byte and error comes from the socket.
package com.psp.bluetoothlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Connection {
    private static final String TAG = "BluetoothLibrary";
    /** Serial Port Profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int CONNECTING = 101;
    public static final int CONNECTED = 102;
    public static final int DISCONNECTED = 103;
    public static final int CONNECT_FAILED = 201;
    public static final int SOCKET_ERROR = 202;

    private final Context context;
    /** Listeners are called on the main thread, like the rest of the app. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;

    public Connection(Context context) {
        this.context = context;
    }

    /**
     * Connects on a thread of its own, then reads until the link ends. A link closed by
     * disconnect() is not reported as DISCONNECTED: the caller already knows.
     */
    @SuppressLint("MissingPermission")
    public void connect(String address, boolean secure,
                        BluetoothListener.onConnectionListener connectionListener,
                        BluetoothListener.onReceiveListener receiveListener) {
        new Thread(() -> {
            mainHandler.post(() -> connectionListener.onConnectionStateChanged(null, CONNECTING));
            BluetoothSocket s;
            try {
                BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter().getRemoteDevice(address);
                s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "RFCOMM socket: " + e.getMessage());
                mainHandler.post(() -> connectionListener.onConnectionFailed(SOCKET_ERROR));
                return;
            }
            try {
                s.connect();
            } catch (IOException e) {
                Log.e(TAG, "RFCOMM connect: " + e.getMessage());
                closeQuietly(s);
                mainHandler.post(() -> connectionListener.onConnectionFailed(CONNECT_FAILED));
                return;
            }
            synchronized (this) {
                closeQuietly(socket);
                socket = s;
            }
            mainHandler.post(() -> connectionListener.onConnectionStateChanged(s, CONNECTED));

            byte[] buffer = new byte[1024];
            try {
                InputStream in = s.getInputStream();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    byte[] data = Arrays.copyOf(buffer, read);
                    String text = new String(data, StandardCharsets.ISO_8859_1);
                    mainHandler.post(() -> receiveListener.onReceived(text, data));
                }
            } catch (IOException e) {
                Log.w(TAG, "RFCOMM read: " + e.getMessage());
            }
            synchronized (this) {
                if (socket != s) return;
                socket = null;
            }
            closeQuietly(s);
            mainHandler.post(() -> connectionListener.onConnectionStateChanged(s, DISCONNECTED));
        }, "SPP_Connection").start();
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void send(byte[] data) {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) return;
        try {
            s.getOutputStream().write(data);
        } catch (IOException e) {
            Log.e(TAG, "RFCOMM write: " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        closeQuietly(socket);
        socket = null;
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
