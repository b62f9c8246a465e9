package com.samsung.rtlassistant;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator of the app, activated from PinActivity.
 */
public class DeviceAdministratorReceiver extends DeviceAdminReceiver {
}
