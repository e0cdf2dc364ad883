/*
 * Tests the static methods MainActivity offers the Qt side and the system callbacks it registers.
 * Results are read from QtSide.calls, which tests clear first so only the action's calls remain,
 * and from Robolectric shadows. Ending the process is caught by trapExit(), whose SecurityManager
 * throws on exit; allowExit() removes it after every test.
 */
package peldalin.qsolink.pmr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.view.InputDevice;
import android.view.WindowInsets;

import java.security.Permission;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

public class SystemTest extends RunningApp {

    @After
    public void allowExit() {
        // Runs after every test, including those that never called trapExit().
        System.setSecurityManager(null);
    }

    /** Ending the process throws instead, so that the test sees it. */
    private static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Left empty so every other permission check passes; without it the installed manager
            // would deny checks such as removing it again in allowExit().
            @Override
            public void checkPermission(Permission permission) {
            }
        });
    }

    @Test
    public void networkWithInternetAnnouncesSwitch() {
        launch();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        QtSide.calls.clear();

        // Every registered callback gets the same new network, and exactly one call must result.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(2)));

        assertEquals("[notifyNetworkSwitchPending()]", QtSide.calls.toString());
    }

    @Test
    public void bluetoothPermissionsAskedOnlyForMissingOnes() {
        MainActivity activity = launch().get();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        MainActivity.requestBluetoothPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // BLUETOOTH_CONNECT was already granted, so only the two missing permissions are asked
        // for, under request code 101.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertEquals(101, request.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.requestBluetoothPermissions();
        // The same request object means the second call, with all granted, asked for nothing.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void hidCheckReportsFirstExternalInputDevice() {
        launch();
        QtSide.calls.clear();
        MainActivity.checkConnectedHid();
        // With no external input device, the check reaches the Qt side with no call.
        assertTrue(QtSide.calls.isEmpty());

        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(9).setName("BT PTT Remote").setVendorId(0x1234).setProductId(1).setExternal(true).build());
        MainActivity.checkConnectedHid();
        // Exactly one call, carrying the device name and HID_DEVICE.
        assertEquals("[notifyBlePttStatus(true, BT PTT Remote, HID_DEVICE)]", QtSide.calls.toString());
    }

    @Test
    public void restartLaunchesNewClearedTaskThenEndsProcess() {
        MainActivity activity = launch().get();
        trapExit();

        // restartApp ends the process, which the trap turns into this exception; the restart
        // intent is recorded before that.
        assertThrows(SecurityException.class, MainActivity::restartApp);

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked, so other flags may also be set.
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void fullExitStopsServiceFinishesTaskThenEndsProcess() {
        MainActivity activity = launch().get();
        trapExit();

        MainActivity.fullExit();

        assertEquals(QsoLinkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Stop and finish happen at once, while the exit is due at 500 ms: 499 ms pass, the next
        // ms throws.
        idle(499);
        assertThrows(SecurityException.class, () -> idle(1));
    }

    @Test
    public void fullscreenHidesAndShowsSystemBars() {
        MainActivity activity = launch().get();
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

        MainActivity.setFullscreenJava(true);
        // idle(0) runs the work setFullscreenJava posts to the main looper before the bars are
        // read.
        idle(0);
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);

        MainActivity.setFullscreenJava(false);
        idle(0);
        assertEquals(systemBars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);
    }
}
