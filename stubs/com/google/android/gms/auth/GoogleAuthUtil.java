/*
 * Stand-in for Google sign-in (Play services auth, a service that is not rebuilt here). It answers
 * from Android's AccountManager: the token that it holds for the account and the scope, a
 * UserRecoverableAuthException carrying a consent intent when it holds none, and a
 * GoogleAuthException for an account that the device does not have.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class GoogleAuthUtil {
    public static final String ACCOUNT_TYPE = "com.google";
    /** The action of the consent intent; the extras name the account and the scope. */
    public static final String ACTION_CONSENT = "stubs.gms.auth.CONSENT";

    private GoogleAuthUtil() {
    }

    /**
     * No main-thread check here; Play services' getToken throws IllegalStateException when called
     * on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        if (!Arrays.asList(manager.getAccountsByType(ACCOUNT_TYPE)).contains(account))
            throw new GoogleAuthException("BadUsername");

        String token = manager.peekAuthToken(account, scope);
        if (token == null) {
            Intent consent = new Intent(ACTION_CONSENT)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                    .putExtra("scope", scope);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
