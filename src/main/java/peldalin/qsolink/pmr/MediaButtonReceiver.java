/*
 * Turns media-button broadcasts into push-to-talk style key notifications by reading the key
 * event, keeping only headset, media, function, volume and dedicated PTT codes, and passing each
 * press or release to MainActivity.notifyKeyDetected; volume keys count only while
 * MainActivity.volumeAsPtt is set.
 */
package peldalin.qsolink.pmr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event;
        // The typed getParcelableExtra overload needs API 33; older releases use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
        } else {
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        }

        if (event == null) {
            return;
        }

        int keyCode = event.getKeyCode();
        int action = event.getAction();
        boolean isDown = action == KeyEvent.ACTION_DOWN;
        // Auto-repeat downs are dropped, so a held key gives one down and one up.
        if (isDown && event.getRepeatCount() > 0) {
            return;
        }

        boolean isVolumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        // Key codes sent by dedicated PTT buttons on various devices
        boolean isCustomPtt = keyCode == 777 || keyCode == 600 || keyCode == 999 || keyCode == 888 ||
                keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2 ||
                keyCode == KeyEvent.KEYCODE_MEDIA_TOP_MENU;
        boolean isUsefulKey = keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                (keyCode >= KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode <= KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) ||
                keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_F4 ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                isVolumeKey || isCustomPtt;

        if (isUsefulKey) {
            if (isVolumeKey && !MainActivity.volumeAsPtt) {
                return;
            }

            try {
                // A down action sends 0 and every other action sends 1; failures are swallowed so
                // the broadcast is still consumed.
                MainActivity.notifyKeyDetected(keyCode, isDown ? 0 : 1, 0);
            } catch (Exception ignored) {
            }

            // Aborting only applies to ordered broadcasts, where it stops lower-priority receivers
            // from also handling the key.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
