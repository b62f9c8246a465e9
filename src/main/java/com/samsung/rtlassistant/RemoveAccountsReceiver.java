/*
 * Passes any broadcast it receives to Accounts.resetAccounts with its context; the intent's action
 * and extras are ignored.
 */
package com.samsung.rtlassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.rtlassistant.utils.Accounts;

public class RemoveAccountsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Accounts.resetAccounts(context);
    }
}
