package peldalin.qsolink.pmr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the app started as Android starts it, with the Qt side of QtSide.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected Application app;

    @Before
    public void resetApp() throws ReflectiveOperationException {
        QtSide.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The user grants the audio permissions, then MainActivity is created, started and resumed. */
    protected ActivityController<MainActivity> launch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** launch(), then the delayed start-up: QsoLinkService, routing and the audio engine. */
    protected ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = launch();
        idle(1100);
        return controller;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** For work on other threads: runs the main looper until the condition holds, 5 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The calls that reached the Qt side, of the methods whose names start with prefix. */
    protected static List<String> calls(String prefix) {
        return QtSide.calls.stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    protected static NativeAudioIO audioEngine() throws ReflectiveOperationException {
        return (NativeAudioIO) QtSide.field(MainActivity.class, "nativeAudioIO").get(null);
    }
}
