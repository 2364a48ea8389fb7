/*
 * Tests of the master-password lock. They cover first launch setting the password, later launches
 * and returns after inactivity that must unlock with it, and notifications opened before and after
 * the inactivity limit. Each test calls newProcess where a fresh process is needed, so the
 * database and the lock state are rebuilt from what is stored on disk.
 */
package com.landetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {

    @Test
    public void firstLaunchSetsTheMasterPasswordAndOpensTheChatTab() throws Exception {
        Login login = launch().get();
        // The welcome dialog appears only while no master password is stored.
        assertNotNull(dialog("Welcome to Secure Messaging"));
        // A password that fails the rule gets the "Weak Password !!!" alert, and the setup dialog
        // then returns.
        answer("Set Master Database Password", R.id.server_address_edit, "weak", AlertDialog.BUTTON_POSITIVE);
        answer("Weak Password !!!", 0, null, AlertDialog.BUTTON_POSITIVE);
        answer("Set Master Database Password", R.id.server_address_edit, MASTER, AlertDialog.BUTTON_POSITIVE);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is opened on tab 1 and carries the master password for later database
        // opens.
        assertEquals(1, main.getIntExtra("TAB", 0));
        assertEquals(MASTER, main.getStringExtra("PASSWORD_DB"));
        SharedPreferences settings = login.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        // The preference only marks that a password is set and never holds the password itself.
        assertEquals("PASSWORD_SET", settings.getString("PASSWORD", null));
        File file = databaseFile();
        assertTrue(file.exists());
        String bytes = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(bytes.contains("ChangeMePlease60#"));
    }

    @Test
    public void laterLaunchUnlocksOnlyWithTheMasterPassword() throws Exception {
        firstLaunch();
        newProcess();
        Login login = launch().get();
        assertNull(dialog("Welcome to Secure Messaging"));
        answer("Enter Master Database Password to Continue", R.id.server_address_edit, "Other@123", AlertDialog.BUTTON_POSITIVE);
        // A wrong password starts no activity and leads to the "Wrong Password !!!" alert.
        assertNull(shadowOf(login).getNextStartedActivity());
        answer("Wrong Password !!!", 0, null, AlertDialog.BUTTON_POSITIVE);
        answer("Enter Master Database Password to Continue", R.id.server_address_edit, MASTER, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MASTER, shadowOf(login).getNextStartedActivity().getStringExtra("PASSWORD_DB"));
        // Closing and reopening with the same password shows that the stored default chat password
        // survives a reopen.
        DatabaseHandler.getInstance(login, MASTER).close();
        assertEquals("ChangeMePlease60#", DatabaseHandler.getInstance(login, MASTER).getPasswordForToken("PASSWORD_CHAT"));

        newProcess();
        Login cancelled = launch().get();
        // Cancelling the unlock dialog finishes Login.
        answer("Enter Master Database Password to Continue", 0, null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void comingBackAfterInactivityAsksForThePasswordAgain() throws Exception {
        ActivityController<MainActivity> controller = firstLaunch();
        MainActivity main = controller.get();
        // With the limit set to 0, a pause of 1.1 s is enough for resume to ask for the password.
        main.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE).edit().putInt("INACTIVITY", 0).commit();
        controller.pause();
        Thread.sleep(1100);
        controller.resume();
        answer("Enter Master Database Password to Continue", R.id.server_address_edit, "Other@123", AlertDialog.BUTTON_POSITIVE);
        answer("Wrong Password !!!", 0, null, AlertDialog.BUTTON_POSITIVE);
        answer("Enter Master Database Password to Continue", R.id.server_address_edit, MASTER, AlertDialog.BUTTON_POSITIVE);
        assertNull(dialog("Enter Master Database Password to Continue"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aNotificationOpenedAtOnceDoesNotAskButOneOpenedAfterInactivityDoes() throws Exception {
        MainActivity main = firstLaunch().get();
        // With the limit set to 1, opening after about 0.1 s does not ask, but opening after a
        // further 2 s does.
        main.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE).edit().putInt("INACTIVITY", 1).commit();
        MainActivity.sendNotification(main, "Alice", "Hi");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's pending intent is unwrapped to the intent it would start.
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Thread.sleep(100);
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertNull(dialog("Enter Master Database Password to Continue"));
        Thread.sleep(2000);
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertNotNull(dialog("Enter Master Database Password to Continue"));
    }

    static File databaseFile() {
        // The database file name is joined onto the handler's directory path.
        return new File(DatabaseHandler.getInstance(RuntimeEnvironment.getApplication(), MASTER).DATABASE_FILE_PATH, "Secure_Messaging_1");
    }
}
