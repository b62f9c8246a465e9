/*
 * Robolectric tests of MainActivity's buttons, overlay check box, state check and
 * lock-on-background behaviour. Robolectric records started services without running them, so
 * runStartedService builds the service from the recorded intent and sets the running-service list
 * that isServiceRunningForeground reads. Most tests set the static isAllowedAccess to true first,
 * so the screen does not redirect to the PIN screen. The blacklist is the set held by the shared
 * instance that getInstance returns, so it shows what the service added and what the stop removed.
 */
package com.samsung.rtlassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<String> blackList = EnterpriseDeviceManager.getInstance(app)
            .getApplicationPolicy().getPackagesFromForceStopBlackList();

    private MainActivity open() {
        // Set before building, since the screen reads this static flag during setup.
        MainActivity.isAllowedAccess = true;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs posted work and delivers broadcasts, so their effects and toasts are visible
        // after the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part: runs the service that was started, and lists it as running (or none). */
    private AssistantService runStartedService(boolean running) {
        // Takes the start intent MainActivity sent; the next call fails if no service was started.
        Intent intent = shadowOf(app).getNextStartedService();
        AssistantService service = Robolectric.buildService(AssistantService.class, intent).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        // The running flag decides whether the screen's next running check sees the service.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? List.of(info) : Collections.emptyList());
        return service;
    }

    @Test
    public void launchWithoutAccessAsksForPinOverItsOwnScreen() {
        // Without access the screen must start the PIN screen while its own buttons stay enabled
        // and only the overlay box is disabled.
        MainActivity.isAllowedAccess = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(PinActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (int id : new int[] {R.id.btn_service_start, R.id.btn_service_stop, R.id.btn_state_check, R.id.textView_static}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertFalse(activity.findViewById(R.id.watermarkCheckbox).isEnabled());
    }

    @Test
    public void startRunsTheServiceInTheForeground() {
        MainActivity.isAllowedAccess = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Starting the service is expected to put it in the foreground, blacklist the package,
        // enable the overlay box and ask for overlay permission.
        click(activity.findViewById(R.id.btn_service_start));
        AssistantService service = runStartedService(true);

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(blackList.contains(app.getPackageName()));
        assertTrue(activity.findViewById(R.id.watermarkCheckbox).isEnabled());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // Going to the background while waiting for that permission must not finish the screen.
        controller.pause().windowFocusChanged(false).stop();
        assertFalse(activity.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted and the result returns, the screen is expected to
        // broadcast that the overlay permission was granted.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.samsung.rtl.overlay_permission_granted", broadcasts.get(broadcasts.size() - 1).getAction());

        // The service is listed as running, so a second start only shows a toast.
        click(activity.findViewById(R.id.btn_service_start));
        assertEquals("Service is already running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsTheServiceWithTheStoredPin() {
        // MainActivity is expected to send this stored value in the stop broadcast, which the
        // service compares verbatim.
        new PreferencesEditor(app).setStr("pin", "stored");
        MainActivity activity = open();
        click(activity.findViewById(R.id.btn_service_start));
        AssistantService service = runStartedService(true);

        click(activity.findViewById(R.id.btn_service_stop));
        assertEquals("Service has been stopped", ShadowToast.getTextOfLatestToast());
        assertFalse(blackList.contains(app.getPackageName()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Clears the running list as the system would after stopSelf, so the next stop finds no
        // service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        click(activity.findViewById(R.id.btn_service_stop));
        assertEquals("Service is not running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watermarkBoxShowsAndRemovesTheOverlay() {
        MainActivity activity = open();
        click(activity.findViewById(R.id.btn_service_start));
        AssistantService service = runStartedService(true);
        // The service's window manager records added views, so the overlay can be found and its
        // removal checked.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));

        click(activity.findViewById(R.id.watermarkCheckbox));
        List<View> views = windows.getViews();
        // The overlay is the last view added, a text view holding the email the screen sent.
        View overlay = views.get(views.size() - 1);
        assertEquals("user@support.example", ((TextView) overlay).getText().toString());
        assertTrue(AssistantService.isWatermarkState(AssistantService.WatermarkState.running));
        // A newly opened screen reads the static overlay state, so its box starts checked.
        assertTrue(((CheckBox) open().findViewById(R.id.watermarkCheckbox)).isChecked());

        click(activity.findViewById(R.id.watermarkCheckbox));
        assertFalse(windows.getViews().contains(overlay));
        assertTrue(AssistantService.isWatermarkState(AssistantService.WatermarkState.stopped));
    }

    @Test
    public void checkStateShowsTheCallingProperty() {
        MainActivity activity = open();
        TextView state = activity.findViewById(R.id.textView_static);

        // The state button reads this system property: "true" shows a fixed message, and any other
        // value is shown as read.
        ShadowSystemProperties.override("ro.telephony.disable-call", "true");
        click(activity.findViewById(R.id.btn_state_check));
        assertEquals("Calling disabled", state.getText().toString());

        ShadowSystemProperties.override("ro.telephony.disable-call", "false");
        click(activity.findViewById(R.id.btn_state_check));
        assertEquals("false", state.getText().toString());
    }

    @Test
    public void screenIsSecuredInBackgroundAndAsksForPinOnReturn() {
        MainActivity.isAllowedAccess = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // While paused the window is secured against screenshots and the recent-apps preview;
        // resuming clears the flag.
        int flags = controller.pause().get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        flags = controller.resume().get().getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Going fully to the background and coming back asks for the PIN again.
        controller.pause().windowFocusChanged(false).stop().restart();
        assertEquals(PinActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MainActivity activity = open();
        // Back finishes the screen instead of leaving it in the background.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
