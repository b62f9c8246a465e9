/*
 * Robolectric tests of the PIN screen: PIN checking, failure counting, the timed lock from
 * CountDownService and the device-admin request on watches. open and enter are static, so
 * AssistantServiceTest reuses them. provision stores a salt and the hash of PIN plus salt, the
 * same pair the service keeps from its start extras. CountDownService is started by hand from the
 * recorded intent, and the looper is advanced in one-second steps to run its ticks and deliver its
 * broadcasts to the screen.
 */
package com.samsung.rtlassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesEditor preferences = new PreferencesEditor(app);

    static PinActivity open() {
        return Robolectric.buildActivity(PinActivity.class).setup().get();
    }

    /**
     * Sets the text, taps OK and idles, so the toast, started activity or started service is
     * visible afterwards.
     */
    static void enter(PinActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.inputPIN)).setText(pin);
        activity.btn_ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void provision(String pin) {
        preferences.setStr("salt", "salt");
        preferences.setStr("pin", PreferencesEditor.hashing(pin + "salt"));
    }

    @Test
    public void rightPinOpensMainScreenAndWrongPinIsCounted() {
        // With no PIN provisioned the OK button starts disabled.
        assertFalse(open().btn_ok.isEnabled());

        provision("1234");
        PinActivity activity = open();
        assertTrue(activity.btn_ok.isEnabled());
        enter(activity, "0000");
        assertEquals("Incorrect PIN. Failed attempt(s): 1", ShadowToast.getTextOfLatestToast());
        // An empty entry counts as a failure like any other wrong PIN.
        enter(activity, "");
        assertEquals("Incorrect PIN. Failed attempt(s): 2", ShadowToast.getTextOfLatestToast());

        enter(activity, "1234");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.isAllowedAccess);
        // A correct PIN resets the failure count and grants the main screen access.
        assertEquals(0, preferences.getInt(PreferencesEditor.Preferences.wrongPINCount));
    }

    @Test
    public void fifthWrongPinLocksUntilTheCountIsDown() {
        provision("1234");
        PinActivity activity = open();
        TextView info = activity.findViewById(R.id.info);
        // Five wrong PINs disable OK and start CountDownService.
        for (int i = 0; i < 5; i++) {
            enter(activity, "0000");
        }
        assertFalse(activity.btn_ok.isEnabled());
        Robolectric.buildService(CountDownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast shows the full 30 seconds; each idled second lowers the shown count
        // by one.
        assertEquals("You can try after 30 seconds", info.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("You can try after 29 seconds", info.getText().toString());

        // After the remaining 29 seconds the count reaches 0, the lock is cleared, OK is enabled
        // again and the message is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(activity.btn_ok.isEnabled());
        assertEquals("", info.getText().toString());
        assertFalse(preferences.getBool(PreferencesEditor.Preferences.isLocked));

        // After the unlock, a single further wrong PIN is enough to lock again.
        enter(activity, "0000");
        assertFalse(activity.btn_ok.isEnabled());
        Intent count = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CountDownService.class, count).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A screen opened while the lock is stored keeps OK disabled and starts the same service,
        // which continues from the stored count.
        PinActivity reopened = open();
        assertFalse(reopened.btn_ok.isEnabled());
        assertEquals(count.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void watchAsksToActivateDeviceAdminWhileInactive() {
        // On a watch the screen asks to activate the device administrator while it is inactive,
        // and asks nothing once it is active.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        PinActivity activity = open();

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceAdministratorReceiver.class.getName(), admin.getClassName());

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertNull(shadowOf(open()).getNextStartedActivity());
    }
}
