/*
 * Runs as a started foreground service that, once created, listens for three broadcasts: a
 * PIN-checked stop, showing an email overlay and removing it. onCreate builds the preferences
 * helper and registers the receiver, so both exist before any start command or broadcast uses
 * them. Each start command posts the notification, stores a provisioned PIN hash and salt when
 * both extras are present, and on devices that are not watches adds the package to the enterprise
 * force-stop blacklist. The overlay state is static, so other classes can query it through
 * isWatermarkState even after the service instance is gone.
 */
package com.samsung.rtlassistant;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.Collections;
import java.util.List;

/**
 * Foreground service of the assistant: keeps the app from being force-stopped,
 * shows the watermark and takes the PIN that the device's host provisions.
 */
public class AssistantService extends Service {
    /**
     * Fully qualified class name, the same form that isServiceRunningForeground compares against
     * each running service's class name.
     */
    public static final String myClassName = AssistantService.class.getName();
    /**
     * Single-element list holding this class's Java package, the list form that the enterprise
     * force-stop blacklist call takes.
     */
    public static final List<String> OWN_APPLICATION_ID_AS_LIST =
            Collections.singletonList(AssistantService.class.getPackage().getName());
    private static final String CHANNEL_ID = "assistant";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Written on every onCreate from checkWatch and false until the service is first created; it
     * decides whether the enterprise API is called.
     */
    static boolean isWatch;
    /**
     * Static, so it outlives the service instance; a freshly opened screen can read whether an
     * overlay was last shown or removed.
     */
    private static WatermarkState watermarkState = WatermarkState.stopped;
    private PreferencesEditor preferencesEditor;
    private TextView watermarkView;

    public enum WatermarkState { running, stopped }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions come from the filter built in onCreate, so no other action reaches
            // this switch.
            switch (intent.getAction()) {
                case "com.samsung.rtl.assistant_stop":
                    // The extra is compared verbatim with the stored value, which is already the
                    // hashed PIN, so a sender has to pass that stored string rather than the typed
                    // digits.
                    if (preferencesEditor.getStr("pin").equals(intent.getStringExtra("pin"))) {
                        removeWatermark();
                        // Passing true also removes the notification before the service stops
                        // itself.
                        stopForeground(true);
                        stopSelf();
                    } else {
                        // This counter is kept apart from the one the PIN screen uses; a mismatch
                        // only counts and leaves the service running.
                        String name = PreferencesEditor.Preferences.wrongPINCountByIntent;
                        preferencesEditor.setInt(name, preferencesEditor.getInt(name) + 1);
                    }
                    break;
                case "com.samsung.rtl.overlay_start":
                    // showWatermark first removes any current overlay, so repeated start
                    // broadcasts replace the view instead of stacking views.
                    showWatermark(intent.getStringExtra("user_email"));
                    break;
                case "com.samsung.rtl.overlay_stop":
                    removeWatermark();
                    break;
            }
        }
    };

    /**
     * Checks whether a service of the app is running.
     *
     * @param context       Context to reach the ActivityManager with.
     * @param className     Class name of the service.
     * @return              True if a service of that class is running.
     */
    public static boolean isServiceRunningForeground(Context context, String className) {
        // Despite the method name, foreground status is never checked: any listed service whose
        // class name matches counts as running.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so a match is not lost to a size limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkWatch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isWatermarkState(WatermarkState state) {
        return watermarkState == state;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferencesEditor = new PreferencesEditor(this);
        isWatch = checkWatch(this);
        IntentFilter filter = new IntentFilter("com.samsung.rtl.assistant_stop");
        filter.addAction("com.samsung.rtl.overlay_start");
        filter.addAction("com.samsung.rtl.overlay_stop");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this instance.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Run on every start; an existing channel with the same ID is kept rather than duplicated.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        // Posted before any other step, so the service is in the foreground even if a later step
        // throws.
        startForeground(NOTIFICATION_ID, notification);

        // Both extras are required; a start with only one, or a sticky restart with a null intent,
        // leaves the stored PIN and salt unchanged.
        if (intent != null && intent.hasExtra("pin") && intent.hasExtra("salt")) {
            preferencesEditor.setStr("pin", intent.getStringExtra("pin"));
            preferencesEditor.setStr("salt", intent.getStringExtra("salt"));
        }

        // Watches skip the enterprise call, so there the package is never added to the force-stop
        // blacklist.
        if (!isWatch) {
            EnterpriseDeviceManager.getInstance(this).getApplicationPolicy()
                    .addPackagesToForceStopBlackList(OWN_APPLICATION_ID_AS_LIST);
        }
        // Sticky: if the process is killed the system restarts the service, with a null intent.
        return START_STICKY;
    }

    /**
     * Shows the watermark with the user's email over all windows.
     */
    private void showWatermark(String email) {
        removeWatermark();
        watermarkView = new TextView(this);
        watermarkView.setText(email);
        // An application-overlay window that wraps the text and takes neither touches nor focus,
        // so input goes through to the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        getSystemService(WindowManager.class).addView(watermarkView, params);
        // Set only after addView returns, so a failing addView leaves the state as removeWatermark
        // set it.
        watermarkState = WatermarkState.running;
    }

    private void removeWatermark() {
        if (watermarkView != null) {
            getSystemService(WindowManager.class).removeView(watermarkView);
            watermarkView = null;
        }
        // Reset even when no view exists, so the static state always ends as stopped after this
        // call.
        watermarkState = WatermarkState.stopped;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        removeWatermark();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands and broadcasts.
        return null;
    }
}
