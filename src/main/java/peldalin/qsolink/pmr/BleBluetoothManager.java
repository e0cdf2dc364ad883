/*
 * Keeps one GATT client link to a BLE push-to-talk button behind a lazily created singleton.
 * autoStartStartupScan reads "last_ble_address" from the "QSOLink_BT" preferences and opens an
 * auto-connecting link to that address. resetSession tears the link down and reports it as gone.
 * The bluetoothGatt field is the only state the two methods share. gattCallback forwards every
 * later state change, with a device name, to MainActivity.notifyBlePttStatus under the type "BLE".
 */
package peldalin.qsolink.pmr;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Singleton over one GATT link to a BLE PTT button. At start-up it reconnects to the address saved
 * by MainActivity.saveBleAddress and reports each connection change to native code.
 */
public class BleBluetoothManager {

    private static final String TAG = "QSOLink_BLE";
    /**
     * Built on the first getInstance call; QtSide.reset sets it back to null by reflection, so the
     * next call builds a fresh manager.
     */
    private static BleBluetoothManager instance;
    /**
     * The live GATT client, or null before any attempt and after resetSession; it is closed before
     * being replaced, so this class keeps at most one open.
     */
    private BluetoothGatt bluetoothGatt;

    // --- CALLBACK GATT ---

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting, disconnecting and disconnected all count as not connected; the status
            // argument is never read.
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            String name;
            // On Android 12+ getName throws SecurityException without BLUETOOTH_CONNECT; that case
            // and a device with no name both fall back to the fixed label.
            try {
                name = gatt.getDevice().getName();
            } catch (SecurityException e) {
                name = null;
            }
            if (name == null) name = "BLE-DEVICE";
            Log.w(TAG, "BLE: State -> " + (connected ? "CONNECTED to " + name : "DISCONNECTED"));
            MainActivity.notifyBlePttStatus(connected, name, "BLE");
        }
    };

    // Singleton
    private BleBluetoothManager() {
    }

    /**
     * Synchronized so that two threads calling at once cannot build two managers, each holding its
     * own link.
     */
    public static synchronized BleBluetoothManager getInstance() {
        if (instance == null) {
            instance = new BleBluetoothManager();
        }
        return instance;
    }

    /**
     * Connects with auto-connect to the saved BLE button, so that Android links it as soon as it
     * is in range. Without a saved address it only logs.
     */
    public void autoStartStartupScan() {
        // The activity supplies the Context for the permission check, the system service, the
        // preferences and connectGatt, so nothing is done before it exists.
        MainActivity activity = MainActivity.instance;
        if (activity == null) return;
        try {
            // Vérification de sécurité pour Android 12+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "BLUETOOTH_CONNECT permission manquante, annulation de l'auto-connect BLE.");
                return;
            }

            BluetoothAdapter btAdapter = ((BluetoothManager)
                    activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // With no adapter, or Bluetooth off, it returns without logging and schedules no
            // retry.
            if (btAdapter == null || !btAdapter.isEnabled()) return;

            String address = activity.getSharedPreferences("QSOLink_BT", Context.MODE_PRIVATE)
                    .getString("last_ble_address", null);
            // An empty stored address is treated the same as no address.
            if (address == null || address.isEmpty()) {
                Log.i(TAG, "AUTO_CONNECT: Aucune adresse BLE mémorisée.");
                return;
            }

            Log.w(TAG, "AUTO_CONNECT: Reconnexion GATT à l'adresse BLE -> " + address);
            // Releases the previous client before a new one is registered.
            if (bluetoothGatt != null) bluetoothGatt.close();
            // autoConnect=true lets the stack wait and link whenever the button comes in range,
            // instead of making one direct attempt that can time out.
            bluetoothGatt = btAdapter.getRemoteDevice(address).connectGatt(activity, true, gattCallback);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Erreur auto-connect BLE: " + e.getMessage());
        }
    }

    public void resetSession() {
        if (bluetoothGatt != null) {
            try {
                // Disconnect comes before close, so the link is dropped before the client is
                // released.
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "Permission BT manquante : " + e.getMessage());
            }
            bluetoothGatt = null;
        }
        // Sent even when there was no link, with an empty name, so the receiver always ends up in
        // the not-connected state.
        MainActivity.notifyBlePttStatus(false, "", "BLE");
        Log.w(TAG, "BLE: Session réinitialisée.");
    }
}
