/*
 * Drives MainActivity under Robolectric through its options menu, its text-encryption tab and its
 * password dialogs. Each result is checked in the SECURE_SMS preferences, the master
 * DatabaseHandler, the toasts shown or the intents started. Each test starts from the activity
 * that firstLaunch() gives, so the expected inactivity period of 30 and chat password
 * ChangeMePlease60# are first-run values.
 */
package com.landetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    SharedPreferences settings;

    @Before
    public void openMainActivity() {
        // The controller is kept, not just the activity, so quitFinishesTheApp can drive the
        // activity through pause, stop and destroy.
        controller = firstLaunch();
        main = controller.get();
        // The private SECURE_SMS preferences are read back to confirm what the dialogs saved, such
        // as INACTIVITY and PASSWORD_TEXT.
        settings = main.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsSetTheInactivityPeriod() {
        shadowOf(main).clickMenuItem(R.id.menuitem_setting);
        AlertDialog dialog = dialog("Set Inactivity Period");
        assertEquals("30", ((EditText) dialog.findViewById(R.id.inactivity_edit)).getText().toString());
        answer("Set Inactivity Period", R.id.inactivity_edit, "45", AlertDialog.BUTTON_POSITIVE);
        assertEquals(45, settings.getInt("INACTIVITY", 0));
        shadowOf(main).clickMenuItem(R.id.menuitem_setting);
        // The assertion that follows requires an empty answer to leave the stored period at 45
        // rather than store a value or fail.
        answer("Set Inactivity Period", R.id.inactivity_edit, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(45, settings.getInt("INACTIVITY", 0));
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        shadowOf(main).clickMenuItem(R.id.menuitem_about);
        // The idle step comes before the lookup because DialogFragment.show commits a fragment
        // transaction that runs later, and findFragmentByTag finds nothing until then.
        idle();
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_name");
        TextView text = (TextView) about.getDialog().findViewById(R.id.about);
        assertTrue(text.getText().toString().startsWith("Secure Messaging is a SMS/Text Encryption application"));
    }

    @Test
    public void quitFinishesTheApp() {
        shadowOf(main).clickMenuItem(R.id.menuitem_quit);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // The broadcast goes out after the activity is destroyed; the test passes only if
        // delivering it throws nothing.
        main.sendBroadcast(new Intent("INTENT_ACTION_GCM_TEST").putExtra("SMS_Message", "SELF_TEST_MESSAGE"));
        idle();
    }

    @Test
    public void textEncryptorEncryptsCopiesPastesDecryptsAndSends() {
        // viewPager and mAdapter are static fields of MainActivity, so the first tab's fragment is
        // reached through them rather than through main.
        MainActivity.viewPager.setCurrentItem(0);
        idle();
        View tab = MainActivity.mAdapter.getFragment(0).getView();
        TextView plain = (TextView) tab.findViewById(R.id.tvdecoded);
        TextView cipher = (TextView) tab.findViewById(R.id.tvencoded);
        plain.setText("Meet at noon");
        tab.findViewById(R.id.btnencrypt).performClick();
        String encrypted = cipher.getText().toString();
        // The plain field is emptied by Clear All before the paste, so the decrypt that follows
        // has to rebuild "Meet at noon" from the copied and pasted cipher.
        assertNotEquals("", encrypted);

        tab.findViewById(R.id.btnCipherCopy).performClick();
        tab.findViewById(R.id.btnClearAll).performClick();
        assertEquals("", plain.getText().toString());
        tab.findViewById(R.id.btnCipherPaste).performClick();
        tab.findViewById(R.id.btndecrypt).performClick();
        assertEquals("Meet at noon", plain.getText().toString());

        tab.findViewById(R.id.btnSendTo).performClick();
        // Send To starts a chooser; the share intent inside it, under EXTRA_INTENT, must carry
        // exactly the cipher shown earlier as EXTRA_TEXT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(encrypted, share.getStringExtra(Intent.EXTRA_TEXT));

        // PASSWORD_TEXT is changed straight in preferences, with no dialog, so the decrypt button
        // must read the password when clicked for the same cipher to fail now.
        settings.edit().putString("PASSWORD_TEXT", "Other@123").commit();
        tab.findViewById(R.id.btndecrypt).performClick();
        assertEquals("Cipher Text is invalid or Password is incorrect", ShadowToast.getTextOfLatestToast());
        // The toast count is compared, not the latest text, because a second failure may show the
        // same message as the first; "abc" must clear the plain field and add one toast.
        int toasts = ShadowToast.shownToastCount();
        cipher.setText("abc");
        tab.findViewById(R.id.btndecrypt).performClick();
        assertEquals("", plain.getText().toString());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void textPasswordShowsItsHashAndTakesOnlyAStrongOne() {
        MainActivity.viewPager.setCurrentItem(0);
        idle();
        MainActivity.mAdapter.getFragment(0).getView().findViewById(R.id.btnPassword).performClick();
        AlertDialog dialog = dialog("Change Text Encryption Password");
        // The hex field must show this exact 64-digit value for the first-run text password.
        assertEquals("6AEDE7277EB9397D9A3C7C765AE1D07D8905E17B825B059D4C4E29A044D6EDC6",
                ((TextView) dialog.findViewById(R.id.hex_edit)).getText().toString());
        answer("Change Text Encryption Password", R.id.password_edit, "Text@2024", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Text@2024", settings.getString("PASSWORD_TEXT", null));

        MainActivity.mAdapter.getFragment(0).getView().findViewById(R.id.btnPassword).performClick();
        answer("Change Text Encryption Password", R.id.password_edit, "weakpass", AlertDialog.BUTTON_POSITIVE);
        // "weakpass" has no upper-case letter, digit or symbol, so the Weak Password !!! dialog
        // must appear.
        assertNotNull(dialog("Weak Password !!!"));
    }

    @Test
    public void masterChatPasswordChangesOnlyToAStrongOne() {
        shadowOf(main).clickMenuItem(R.id.menuitem_password);
        AlertDialog dialog = dialog("Change Master Chat Password");
        // In this dialog the password field has the id server_address_edit, filled on a first run
        // with ChangeMePlease60#.
        assertEquals("ChangeMePlease60#", ((EditText) dialog.findViewById(R.id.server_address_edit)).getText().toString());
        answer("Change Master Chat Password", R.id.server_address_edit, "chat123", AlertDialog.BUTTON_POSITIVE);
        // The weak-password alert, titled by the alert_weak_password string resource, is dismissed
        // first; the PASSWORD_CHAT token in the master database then still holds the first-run
        // value.
        answer(main.getString(R.string.alert_weak_password), 0, null, AlertDialog.BUTTON_POSITIVE);
        DatabaseHandler db = DatabaseHandler.getInstance(main, MASTER);
        assertEquals("ChangeMePlease60#", db.getPasswordForToken("PASSWORD_CHAT"));
        answer("Change Master Chat Password", R.id.server_address_edit, "Chat@2024", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chat@2024", db.getPasswordForToken("PASSWORD_CHAT"));
    }
}
