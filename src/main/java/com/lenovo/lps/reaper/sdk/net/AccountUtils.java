/*
 * Static checks of account strings and of whether the device holds any account. hasAccount answers
 * false instead of throwing when SdkContext-free callers pass no context or when the account list
 * cannot be read.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.accounts.AccountManager;
import android.content.Context;

import com.lenovo.lps.reaper.sdk.util.Logger;

/**
 * Account checks.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /** Null or "". */
    public static boolean isEmpty(String account) {
        return account == null || account.length() == 0;
    }

    /** Whether the device has any account. */
    public static boolean hasAccount(Context context) {
        if (context == null) {
            return false;
        }
        // Any exception from the account lookup is logged and read as no account.
        try {
            return AccountManager.get(context).getAccounts().length > 0;
        } catch (Exception e) {
            Logger.warn("AccountUtils", "cannot read the accounts: " + e.getMessage());
            return false;
        }
    }
}
