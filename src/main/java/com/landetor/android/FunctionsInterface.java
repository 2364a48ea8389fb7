/*
 * Declares the password-dialog, unlock-flag and server-registration operations that Functions
 * provides, so callers can use them through one type.
 */
package com.landetor.android;

import android.app.Activity;

public interface FunctionsInterface {
    boolean getFlag();
    void verifyPasswordDialog(final Activity activity, final String password_db);
    void showPasswordDialogLogin(final Activity activity);
    void verifyPasswordDialogLogin(final Activity activity);
    void sendRegistrationToServer(final String token);
}
