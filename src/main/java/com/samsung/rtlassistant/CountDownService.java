/*
 * Locks the PIN screen for WAITING_SECONDS seconds, keeping the lock flag and the remaining
 * seconds in preferences rather than in fields. A start command sets the lock and count unless a
 * lock is already stored, then posts a tick each second; each tick decrements the stored count,
 * broadcasts, and at zero clears the lock and stops the service. Example: from 30, the first tick
 * stores 29, and the thirtieth tick stores 0 and unlocks.
 */
package com.samsung.rtlassistant;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;

import com.samsung.rtlassistant.PreferencesEditor.Preferences;

/**
 * Service that locks the PIN screen and counts the waiting time down.
 */
public class CountDownService extends Service {
    public static final String myClassName = CountDownService.class.getName();
    static final int WAITING_SECONDS = 30;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreferencesEditor preferencesEditor;
    /**
     * Guards against a second start command posting a parallel chain of ticks, which would count
     * down twice as fast.
     */
    private boolean isCounting;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Read back from preferences each time, so a new instance resumes the stored count
            // rather than restarting it.
            int waitingCount = preferencesEditor.getInt(Preferences.waitingCount) - 1;
            preferencesEditor.setInt(Preferences.waitingCount, waitingCount);

            if (waitingCount > 0) {
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            } else {
                preferencesEditor.setBool(Preferences.isLocked, false);
                // The lock is cleared and the service stops; the broadcast below still reports
                // this final unlocked state.
                stopSelf();
            }
            sendState();
        }
    };

    /**
     * Tells PinActivity that the lock state or the waiting time has changed.
     */
    private void sendState() {
        // Limited to this package, so only the app's own receivers get the state change.
        sendBroadcast(new Intent("com.samsung.rtlassistant.SEND_BROADCAST").setPackage(getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferencesEditor = new PreferencesEditor(this);

        if (!isCounting) {
            isCounting = true;
            // When a lock is already stored, the remaining count is kept, so a second start
            // neither extends nor resets the wait.
            if (!preferencesEditor.getBool(Preferences.isLocked)) {
                preferencesEditor.setBool(Preferences.isLocked, true);
                preferencesEditor.setInt(Preferences.waitingCount, WAITING_SECONDS);
            }
            sendState();
            // The first decrement comes one second after the start, so the screen shows the full
            // 30 first.
            handler.postDelayed(tick, DateUtils.SECOND_IN_MILLIS);
        }
        // Not restarted after a kill; the stored lock and count remain until another start resumes
        // them.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes a pending tick so a destroyed instance stops writing the count.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
