/*
 * PIN entry screen that grants access to MainActivity. The entered PIN is combined with the stored
 * salt, hashed and compared with the stored hash; a match sets MainActivity.isAllowedAccess and
 * opens MainActivity, while a mismatch increments a wrong-attempt counter kept in preferences.
 * After five failures, or when the preferences say the screen is locked, the OK button is disabled
 * and CountDownService is started. Broadcasts received while the screen is resumed then update the
 * remaining-seconds text and re-enable the button once the lock flag is cleared.
 */
package com.samsung.rtlassistant;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity class for PIN checking.
 */
public class PinActivity extends Activity {

    /**
     * The app's DeviceAdministratorReceiver component, built from the package name; it is used
     * both to check admin status and to request activation.
     */
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;
    PreferencesEditor preferencesEditor;
    boolean isLocked;
    int wrongPINCount, waitingCount;
    public static final int DPM_ACTIVATION_REQUEST_CODE = 100;
    public Button btn_ok = null;

    /**
     * Lock state and seconds are read from shared preferences rather than from the intent's
     * extras, so the stored values drive what is displayed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isLocked = preferencesEditor.getBool("isLocked");
            waitingCount = preferencesEditor.getInt("waitingCount");
            TextView info = findViewById(R.id.info);

            if (isLocked) {
                info.setText("You can try after " + waitingCount + " seconds");
            } else {
                // Only re-enables the button; the stored wrong-attempt count is not reset here.
                btn_ok.setEnabled(true);
                info.setText("");
            }
        }
    };

    /**
     * Checking PIN entered by user and PIN in PreferencesEditor.
     *
     * @param enteredPIN        PIN that user had entered.
     * @return                  True if the PIN is the same as in PreferencesEditor,
     *                          False otherwise.
     */
    private boolean checkPIN(String enteredPIN) {
        String realPIN = preferencesEditor.getStr("pin");
        // Both sides are hex digests, so an unset PIN, stored as the empty string, never matches a
        // 64-character hash.
        return enteredPIN.equals(realPIN);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        preferencesEditor = new PreferencesEditor(this);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getPackageName(), getPackageName() + ".DeviceAdministratorReceiver");

        // Admin activation is requested unless the SDK is above Q on a non-watch device; for
        // example, SDK 30 without a watch skips it, while SDK 29 asks when admin is inactive.
        if (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !AssistantService.checkWatch(getApplicationContext()))) {
            if (!devicePolicyManager.isAdminActive(adminComponent)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                startActivityForResult(intent, DPM_ACTIVATION_REQUEST_CODE);
            }
        }

          final EditText pinEditText = findViewById(R.id.inputPIN);
          btn_ok = findViewById(R.id.btn_ok);

          // With no stored PIN, nothing could match, so the button starts disabled.
          if (preferencesEditor.getStr("pin").isEmpty()) {
              btn_ok.setEnabled(false);
          }

          btn_ok.setOnClickListener(new View.OnClickListener() {

             @Override
              public void onClick(View v) {
                  final String enteredPIN = pinEditText.getText().toString();

                  // Empty input counts as a failed attempt without being hashed.
                  if (enteredPIN.isEmpty()) {
                      wrongPIN();
                      pinEditText.setText(null);
                  } else {
                      // The salt is appended before hashing; for example, input "1234" is hashed
                      // as "1234" followed by the stored salt, giving the SHA-256 hex that
                      // checkPIN compares.
                      String pin = PreferencesEditor.hashing(enteredPIN + preferencesEditor.getStr("salt"));

                      if (checkPIN(pin)) {
                          // Set before MainActivity starts, because MainActivity's onCreate reads
                          // and clears it.
                          MainActivity.isAllowedAccess = true;
                          Intent mainIntent = new Intent(PinActivity.this, MainActivity.class);
                          startActivity(mainIntent);
                          // The failure counter is reset only on a correct PIN.
                          preferencesEditor.setInt("wrongPINCount", 0);
                      } else {
                          wrongPIN();
                          pinEditText.setText(null);
                      }
                  }
             }
          });
    }

    @Override
    public void onDestroy() {
        // The counting service is stopped whenever this screen is destroyed, whether locked or
        // not.
        setCountingServiceState(false);
        super.onDestroy();
    }

    /**
     * Depending on the state RTL Assistant timer can be stopped or started.
     *
     * @param countServiceState     Depending on the state stops or starts
     *                              the timer service.
     */
    private void setCountingServiceState(boolean countServiceState) {
        Intent countIntent = new Intent(PinActivity.this, CountDownService.class);
        if (!countServiceState) {
            stopService(countIntent);
        } else {
            // startService is skipped when the counting service already reports running in the
            // foreground.
            if (!AssistantService.isServiceRunningForeground(this, CountDownService.myClassName))
                startService(countIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The lock survives in preferences, so resuming a locked screen disables OK again and
        // restarts the counter.
        isLocked = preferencesEditor.getBool("isLocked");
        if (isLocked) {
            btn_ok.setEnabled(false);
            setCountingServiceState(true);
        }

        if(broadcastReceiver != null){
            // Registered on every resume and unregistered in onStop, so countdown updates are only
            // received while the screen is visible.
            registerReceiver(broadcastReceiver, new IntentFilter("com.samsung.rtlassistant.SEND_BROADCAST"));
        }
    }

    @Override
    public void onStop() {
        try {
            // unregisterReceiver throws when the receiver is not registered, for example when
            // onStop follows a create without a resume.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            // Receiver not registered
        }
        super.onStop();
    }

    /**
     * Stores the count off wrong PIN attempts.
     */
    private void wrongPIN() {
        // Continues from the stored count, so attempts add up across instances; for example, a
        // stored 4 becomes 5 and triggers the lock.
        wrongPINCount = preferencesEditor.getInt("wrongPINCount") + 1;
        preferencesEditor.setInt("wrongPINCount", wrongPINCount);
        Toast.makeText(PinActivity.this, "Incorrect PIN. Failed attempt(s): "
                + wrongPINCount, Toast.LENGTH_SHORT).show();

        // The check uses >= because the counter stays above five until a correct PIN, so every
        // further failure locks the screen again.
        if (wrongPINCount >= 5) {
            btn_ok.setEnabled(false);
            setCountingServiceState(true);
        }
    }
}
