/*
 * Robolectric tests that drive AssistantService through create and a start command, and the app's
 * receivers through app.sendBroadcast. Each broadcast is followed by idling the main looper,
 * because delivery runs only there. The cases cover a provisioned PIN opening the main screen, a
 * wrong PIN in the stop broadcast, start on boot and removal of every account.
 */
package com.samsung.rtlassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AssistantService start(Intent intent) {
        // create registers the broadcast receiver, then startCommand runs onStartCommand with
        // flags 0 and start ID 1.
        return Robolectric.buildService(AssistantService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void provisionedPinPassesThePinGate() {
        // The pin extra is already the hash of the PIN plus the salt, so the PIN screen is
        // expected to accept the raw 4321 against it.
        start(new Intent(app, AssistantService.class)
                .putExtra("pin", PreferencesEditor.hashing("4321" + "pepper")).putExtra("salt", "pepper"));

        PinActivityTest.enter(PinActivityTest.open(), "4321");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopWithWrongPinIsCountedAndServiceRunsOn() {
        AssistantService service = start(new Intent(app, AssistantService.class));
        // The wrong PIN must only raise the intent counter from 0 to 1 and leave the service
        // running.
        app.sendBroadcast(new Intent("com.samsung.rtl.assistant_stop").putExtra("pin", "wrong"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, new PreferencesEditor(app).getInt(PreferencesEditor.Preferences.wrongPINCountByIntent));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheService() {
        // The boot receiver is expected to start AssistantService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AssistantService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void removeAccountsBroadcastRemovesEveryAccount() {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("tester@example.com", "com.example"));
        shadowOf(accounts).addAccount(new Account("tester", "com.other"));
        // Both accounts are expected to go, whatever their account type.
        app.sendBroadcast(new Intent("com.samsung.rtl.remove_accounts"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, accounts.getAccounts().length);
    }
}
