package peldalin.qsolink.pmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothTest extends RunningApp {
    private static final String MIC = "00:11:22:33:44:55";
    private static final String BLE_BUTTON = "66:77:88:99:AA:BB";

    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        named(MIC, "PTT-MIC");
        named(BLE_BUTTON, "BLE-PTT");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothDevice named(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** MainActivity starts without the audio permissions: its Bluetooth start-up runs all the same. */
    private MainActivity startWithoutAudio() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("QSOLink_BT", 0);
    }

    private static BluetoothSocket connectMic() throws Exception {
        SppBluetoothManager.getInstance().connectDevice(MIC);
        waitFor("SPP link", () -> QtSide.calls.contains("notifySppStatus(true, PTT-MIC)"));
        Object connection = QtSide.field(SppBluetoothManager.class, "connection").get(SppBluetoothManager.getInstance());
        return (BluetoothSocket) QtSide.field(connection.getClass(), "socket").get(connection);
    }

    private static long chunksRead() {
        return ShadowLog.getLogsForTag("QSOLink_SPP").stream().filter(log -> log.msg.startsWith("SPP_RAW_IN")).count();
    }

    /** One chunk from the microphone, read before the next is sent. */
    private static void feed(BluetoothSocket socket, byte[] data) throws Exception {
        long chunks = chunksRead();
        shadowOf(socket).getInputStreamFeeder().write(data);
        shadowOf(socket).getInputStreamFeeder().flush();
        waitFor("chunk read", () -> chunksRead() > chunks);
    }

    @Test
    public void sppMicrophoneConnectsAndReportsPressAndRelease() throws Exception {
        startWithoutAudio();
        BluetoothSocket socket = connectMic();
        assertEquals(MIC, preferences().getString("last_spp_address", null));

        byte[] init = "AT+PTT=1\r\nAT+CACH=1\r\n\u0002\u0000\u0001\u0003".getBytes("ISO-8859-1");
        byte[] sent = new byte[init.length];
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int read = 0; read < sent.length; ) {
            read += sink.read(sent, read, sent.length - read);
        }
        assertArrayEquals(init, sent);

        for (byte[] chunk : new byte[][]{"PTT=P".getBytes(), "PTT=P".getBytes(), "PTT=R".getBytes(),
                {0x01}, {0x00}, "BUTTON=1".getBytes(), "BUTTON=0".getBytes()}) {
            feed(socket, chunk);
        }
        assertEquals(List.of("notifyPttEvent(true)", "notifyPttEvent(false)", "notifyPttEvent(true)",
                "notifyPttEvent(false)", "notifyPttEvent(true)", "notifyPttEvent(false)"), calls("notifyPttEvent"));

        SppBluetoothManager.getInstance().disconnect();
        assertEquals("notifySppStatus(false, )", QtSide.calls.get(QtSide.calls.size() - 1));
        SppBluetoothManager.getInstance().writeToMic("AT+PTT=1\r\n");
        assertEquals(0, sink.available());
    }

    @Test
    public void sppLinkClosingIsReportedDisconnected() throws Exception {
        startWithoutAudio();
        BluetoothSocket socket = connectMic();
        QtSide.calls.clear();

        shadowOf(socket).getInputStreamFeeder().close();

        waitFor("disconnection", () -> QtSide.calls.contains("notifySppStatus(false, )"));
        assertTrue(QtSide.calls.contains("notifySppVerbose(SPP: State -> DISCONNECTED)"));
    }

    /** A microphone that refuses the link. */
    @Implements(BluetoothDevice.class)
    public static class RefusingDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Robolectric's socket throws this from connect() once the link is closed.
            Shadow.<ShadowBluetoothSocket>extract(socket).setConnectException(new IOException("refused"));
            socket.close();
            return socket;
        }
    }

    @Test
    @Config(shadows = RefusingDevice.class)
    public void sppRefusedConnectionIsReported() throws Exception {
        startWithoutAudio();
        SppBluetoothManager.getInstance().connectDevice(MIC);
        waitFor("failure", () -> QtSide.calls.contains("notifySppStatus(false, Connection Timeout/Refused)"));
    }

    @Test
    public void sppBadAddressAndBluetoothOffAreReported() throws Exception {
        startWithoutAudio();
        QtSide.calls.clear();
        SppBluetoothManager.getInstance().connectDevice("");
        assertEquals(List.of("notifySppVerbose(ERR: Invalid MAC Address)"), QtSide.calls);

        shadowOf(adapter).setEnabled(false);
        SppBluetoothManager.getInstance().connectDevice(MIC);
        waitFor("failure", () -> QtSide.calls.contains("notifySppStatus(false, RFCOMM Socket Error)"));
    }

    @Test
    public void sppAutoConnectPrefersSavedAddress() throws Exception {
        preferences().edit().putString("last_spp_address", MIC).apply();
        shadowOf(adapter).setBondedDevices(Set.of(named("01:02:03:04:05:06", "INRICO B01")));
        startWithoutAudio();
        idle(2000);
        waitFor("SPP link", () -> QtSide.calls.contains("notifySppStatus(true, PTT-MIC)"));
    }

    @Test
    public void sppAutoConnectAndManualReconnectPickPttNamedBondedDevice() throws Exception {
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(named("01:02:03:04:05:06", "Car Kit"));
        bonded.add(named("01:02:03:04:05:07", "Inrico B01"));
        shadowOf(adapter).setBondedDevices(bonded);
        startWithoutAudio();
        idle(1900);
        assertTrue(calls("notifySppStatus").isEmpty());
        idle(100);
        waitFor("SPP link", () -> QtSide.calls.contains("notifySppStatus(true, Inrico B01)"));

        SppBluetoothManager.getInstance().disconnect();
        QtSide.calls.clear();
        MainActivity.manualReconnectSpp();
        waitFor("SPP link", () -> QtSide.calls.contains("notifySppStatus(true, Inrico B01)"));
    }

    @Test
    public void manualReconnectBeforeAndroid12NeedsNoBluetoothConnectPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MIC)));
        startWithoutAudio();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            MainActivity.manualReconnectSpp();
            waitFor("SPP link", () -> QtSide.calls.contains("notifySppStatus(true, PTT-MIC)"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sppAutoConnectNeedsBluetoothPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        preferences().edit().putString("last_spp_address", MIC).apply();
        startWithoutAudio();
        idle(2000);
        Thread.sleep(100);
        idle(0);
        assertTrue(calls("notifySpp").isEmpty());
    }

    @Test
    public void bleStartupScanReconnectsSavedButton() {
        startWithoutAudio();
        MainActivity.saveBleAddress(BLE_BUTTON);
        idle(4000);

        BluetoothDevice button = adapter.getRemoteDevice(BLE_BUTTON);
        assertEquals(1, shadowOf(button).getBluetoothGatts().size());
        shadowOf(button).simulateGattConnectionChange(
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(0);
        assertEquals(List.of("notifyBlePttStatus(true, BLE-PTT, BLE)"), calls("notifyBlePttStatus"));
    }

    @Test
    public void bleStartupScanWithoutSavedAddressMakesNoLink() {
        startWithoutAudio();
        idle(4000);
        assertTrue(shadowOf(adapter.getRemoteDevice(BLE_BUTTON)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void forgettingBluetoothClearsAddressesAndEndsLinks() throws Exception {
        startWithoutAudio();
        MainActivity.saveBleAddress(BLE_BUTTON);
        idle(4000);
        connectMic();
        BluetoothGatt link = shadowOf(adapter.getRemoteDevice(BLE_BUTTON)).getBluetoothGatts().get(0);
        QtSide.calls.clear();

        MainActivity.resetBluetoothMemory();

        assertFalse(preferences().contains("last_spp_address"));
        assertFalse(preferences().contains("last_ble_address"));
        assertTrue(QtSide.calls.contains("notifySppStatus(false, )"));
        assertEquals(List.of("notifyBlePttStatus(false, , BLE)"), calls("notifyBlePttStatus"));
        assertTrue(shadowOf(link).isClosed());
    }
}
