/*
 * Keeps the app running in the background as a foreground service whose notification shows the
 * connection status. onCreate stores the instance in a static field, takes a partial wake lock
 * with a 10-minute timeout and a high-performance Wi-Fi lock, then posts the notification. Each
 * start command reposts it and tells native code the service is running. Other code changes the
 * text through forceStatusUpdate or updateConnectionStatus, which rebuild and repost under the
 * same ID. onDestroy releases both locks and clears the static instance, so getInstance() returns
 * null outside the created-to-destroyed window.
 */
package peldalin.qsolink.pmr;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public class QsoLinkService extends Service {

    private static final String TAG = "QSOLink_Lite_Svc";
    private static final String CHANNEL_ID = "QSOLink_Lite_Service_Channel";
    private static final int NOTIFICATION_ID = 3000;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private NotificationManager notificationManager;

    private String connectionStatus = "Disconnected";

    /**
     * Set in onCreate and cleared in onDestroy; callers must handle null whenever the service is
     * not running.
     */
    private static QsoLinkService instance;

    public static QsoLinkService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.i(TAG, "Initialisation du service de fond...");

        // 1. WakeLock partiel (timeout 10 min)
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QSOLink:LiteKeepAlive");
            if (!wakeLock.isHeld()) {
                // The lock expires by itself after 600000 ms (10 minutes) even if onDestroy never
                // runs; this class does not renew it.
                wakeLock.acquire(10 * 60 * 1000L);
            }
        }

        // 2. WifiLock HIGH_PERF
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QSOLink:LiteWiFi");
            // With reference counting off, the single release() in onDestroy frees the lock
            // however many times acquire() was called.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            Log.i(TAG, "WifiLock HIGH_PERF acquis avec succès (Anti-micro-coupures).");
        }

        // Also called from onStartCommand; both post under NOTIFICATION_ID, so the later call just
        // replaces the notification.
        startMyForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started through startForegroundService must call startForeground soon after
        // each start, so it is repeated here.
        startMyForeground();
        // Au démarrage, on indique à l'engine C++ que le service est vivant
        try {
            notifyServiceStarted();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Liaison native C++ non encore disponible");
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again; the intent is not read here.
        return START_STICKY;
    }

    @SuppressLint("ForegroundServiceType")
    private void startMyForeground() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the same intent on every repost.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QSOLink Lite")
                .setContentText("Statut: " + connectionStatus)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();

        try {
            // From Android 14 the foreground service type is passed explicitly; this path declares
            // the microphone type, the older path uses the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // A refused foreground start is only logged; the method returns normally and the
            // service is not stopped here.
            Log.e(TAG, "Erreur critique startForeground: " + e.getMessage());
        }
    }

    private void createNotificationChannel() {
        // Creating a channel whose ID already exists does not add a duplicate, so this can run on
        // every notification refresh.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "QSOLink Service de fond",
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setShowBadge(false);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    public void updateConnectionStatus(String status, boolean isRed) {
        // The status is stored first because startMyForeground reads connectionStatus when
        // building the notification text.
        this.connectionStatus = status;
        startMyForeground();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "Arrêt du service QsoLink...");

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        // Cleared after the locks are released, so forceStatusUpdate no longer touches a destroyed
        // service.
        instance = null;
        super.onDestroy();
    }

    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, QsoLinkService.class);
        // startForegroundService requires the service to call startForeground promptly, which both
        // onCreate and onStartCommand do.
        context.startForegroundService(serviceIntent);
    }

    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, QsoLinkService.class);
        context.stopService(serviceIntent);
    }

    public static void forceStatusUpdate(String status) {
        // If the service is not created the status is discarded, not kept for later.
        QsoLinkService instance = QsoLinkService.getInstance();
        if (instance != null) {
            instance.connectionStatus = status;
            instance.startMyForeground();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    public static native void notifyServiceStarted();
}
