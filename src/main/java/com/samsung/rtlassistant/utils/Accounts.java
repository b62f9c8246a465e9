package com.samsung.rtlassistant.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Accounts of the device.
 */
public class Accounts {

    /**
     * Removes every account on the device.
     *
     * @param context   Context to reach the AccountManager with.
     */
    public static void resetAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccounts()) {
            accountManager.removeAccount(account, null, null, null);
        }
    }
}
