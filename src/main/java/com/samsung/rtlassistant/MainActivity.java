/*
 * Provides the control screen that starts and stops the assistant foreground service, switches a
 * watermark overlay on and off through broadcasts, and shows whether calling is disabled according
 * to a system property. Entry depends on the static isAllowedAccess flag, which PinActivity sets
 * after a correct PIN; onCreate reads and clears it, and launches PinActivity on top when it is
 * unset. Lifecycle callbacks track window focus and background moves, so coming back from the
 * background asks for the PIN again. onStop closes the task unless an overlay permission request
 * is open, and the window is marked secure while paused.
 */
package com.samsung.rtlassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    /**
     * One-shot pass set by PinActivity after a correct PIN; static so it carries over to the new
     * MainActivity instance that PinActivity starts.
     */
    static boolean isAllowedAccess;
    Intent serviceIntent;
    PreferencesEditor preferencesEditor;
    /**
     * Identifies the return from the overlay settings screen in onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1234;
    /**
     * Last value from onWindowFocusChanged; onStop treats a stop while this is false as the app
     * going to the background.
     */
    boolean isWindowFocused;
    boolean isAppWentToBg;
    /**
     * True while the overlay settings screen is open, so onStop does not close the task while the
     * user is away granting the permission.
     */
    boolean isWaitingForOverlayPermission;

    /**
     * Enables the overlay settings screen.
     */
    private void enableOverlayPermission() {

        // When the permission is missing, the per-package overlay settings screen is opened and
        // the result awaited; when it is already held, a broadcast announces it instead.
        if (!Settings.canDrawOverlays(this)) {
            isWaitingForOverlayPermission = true;
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                            , Uri.parse("package:" + getPackageName())),
                    OVERLAY_PERMISSION_REQUEST_CODE);
        } else {
            // Reached on a direct call when the permission is already held, and again after
            // returning from settings once the user has granted it.
            Intent intent = new Intent("com.samsung.rtl.overlay_permission_granted");
            getApplicationContext(). sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The check is re-run rather than trusting resultCode: if the user left without granting,
        // canDrawOverlays is still false and the settings screen opens again.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            isWaitingForOverlayPermission = false;
            enableOverlayPermission();
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this activity and those below it in the task that share its affinity, rather than
        // going back to the previous screen.
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Checked before super.onCreate, so PinActivity goes on top while this activity still
        // builds its UI underneath.
        if (!isAllowedAccess) {
            Intent pinIntent = new Intent(MainActivity.this, PinActivity.class);
            startActivity(pinIntent);
        }

        serviceIntent = new Intent(MainActivity.this, AssistantService.class);
        // Cleared right after the check, so each pass is used once and a later recreation shows
        // the PIN screen again.
        isAllowedAccess = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferencesEditor = new PreferencesEditor(this);
        Button startServiceButton = findViewById(R.id.btn_service_start);
        Button stopServiceButton = findViewById(R.id.btn_service_stop);
        Button checkStateButton = findViewById(R.id.btn_state_check);
        CheckBox watermarkCB = findViewById(R.id.watermarkCheckbox);
        TextView state = findViewById(R.id.textView_static);

        startServiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the service only when it is not already in the foreground; the watermark
                // checkbox is enabled because the overlay is only toggled while the service runs.
                if (!AssistantService.isServiceRunningForeground(getApplicationContext(), AssistantService.myClassName)) {
                    startForegroundService(serviceIntent);
                    enableOverlayPermission();
                    watermarkCB.setEnabled(true);
                } else {
                    Toast.makeText(MainActivity.this, "Service is already running",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        stopServiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (AssistantService.isServiceRunningForeground(getApplicationContext(), AssistantService.myClassName)) {
                    // On non-watch devices the own package is taken off the Knox force-stop
                    // blacklist before the stop request is sent.
                    if (!AssistantService.isWatch) {
                        clearForceStopBlackListPackages();
                    }
                    // The stop request is a broadcast limited to this package, carrying the stored
                    // PIN value, which is the salted hash that PinActivity compares against.
                    sendBroadcast(new Intent("com.samsung.rtl.assistant_stop")
                            .setPackage(getPackageName())
                            .putExtra("pin", preferencesEditor.getStr("pin")));
                    // Unchecking after disabling still fires the change listener when the box was
                    // checked, so an overlay_stop broadcast also goes out.
                    watermarkCB.setEnabled(false);
                    watermarkCB.setChecked(false);
                    Toast.makeText(MainActivity.this, "Service has been stopped",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Service is not running",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Overlay start and stop are requested by broadcast rather than by direct calls; the start
        // intent also carries a user_email extra.
        watermarkCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent intent = new Intent("com.samsung.rtl.overlay_start");
                    intent.putExtra("user_email", "user@support.example");
                    getApplicationContext(). sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.samsung.rtl.overlay_stop");
                    getApplicationContext(). sendBroadcast(intent);
                }
            }
        });

        checkStateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String result = "";

                try {
                    // SystemProperties is a hidden class reached by reflection; its static
                    // get(String) is invoked with the class as receiver, which Java ignores for
                    // static methods.
                    Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                    Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                    result = (String) getMethod.invoke(systemPropertiesClass, "ro.telephony.disable-call");

                    // A value containing "true" is replaced by a label and any other value is
                    // shown raw; if reflection throws, the empty initial string is shown.
                    if (result.contains("true"))
                        result = "Calling disabled";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                state.setText(result);
            }
        });

        // Restores the checkbox when the activity is created while the service is already running,
        // checking it only if the watermark state is running.
        if (AssistantService.isServiceRunningForeground(this, AssistantService.myClassName)) {
            watermarkCB.setEnabled(true);
            if (AssistantService.isWatermarkState(AssistantService.WatermarkState.running))
                watermarkCB.setChecked(true);
        } else {
            watermarkCB.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // FLAG_SECURE is set while paused so the window content is kept out of screenshots and the
        // recents thumbnail; onResume clears it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Coming back from the background, as recorded by onStop, requires the PIN again.
        if (isAppWentToBg) {
            // App returned to foreground from background;
            Intent pinIntent = new Intent(MainActivity.this, PinActivity.class);
            startActivity(pinIntent);
        }

        isAppWentToBg = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if(!isWindowFocused) {
            // Stopped without window focus: treat as gone to background;
            isAppWentToBg = true;
        }

        // Every stop closes the task except during the overlay permission flow, where the settings
        // screen would otherwise close the app behind it.
        if (!isWaitingForOverlayPermission) {
            finishAffinity();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;

        if(isWindowFocused) {
            // App is opened and focused;
            isWindowFocused = true;
        }
    }

    /**
     * Uses the Knox ApplicationPolicy to remove the app's own package list from the force-stop
     * blacklist, so the app can be force-stopped again.
     */
    private void clearForceStopBlackListPackages() {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
        edm.getApplicationPolicy().removePackagesFromForceStopBlackList(AssistantService.OWN_APPLICATION_ID_AS_LIST);
    }
}
