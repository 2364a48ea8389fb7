/*
 * Base for the Robolectric tests of the app. Before each test it clears process-level state and
 * starts the messaging server, and after each test it stops that server. Helpers run the main
 * looper, find a showing alert by its title or message, type into it and press a button, and
 * follow an activity's next started intent. firstLaunch chains these to get past the
 * master-password setup into MainActivity.
 */
package com.landetor.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;

import messaging.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a user does, with the stand-in messaging server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * It meets the password rule, with a digit, lower and upper case letters, '@' and 10
     * characters.
     */
    static final String MASTER = "Master@123";
    MessagingServer server;

    @Before
    public void startServer() throws Exception {
        // State is reset before the server starts, so nothing from the previous test leaks into
        // this one.
        newProcess();
        server = MessagingServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets what a process keeps in memory: the open database and the lock flag. */
    static void newProcess() throws Exception {
        // Clears the static sInstance field by reflection, as a fresh process would leave it.
        Field instance = DatabaseHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Functions.flag = false;
        // Dismissing leftover dialogs keeps dialog() from matching one shown by an earlier step or
        // test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    static void idle() {
        // Runs queued main-thread work, so dialogs and results posted from callbacks appear before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest showing dialog with this title or message, or null. */
    static AlertDialog dialog(String title) {
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end of the list so the newest matching dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            ShadowAlertDialog shadow = dialog instanceof AlertDialog ? (ShadowAlertDialog) shadowOf(dialog) : null;
            // String.valueOf turns a missing title or message into "null", which avoids a
            // NullPointerException.
            if (shadow != null && dialog.isShowing() && (title.equals(String.valueOf(shadow.getTitle()))
                    || title.equals(String.valueOf(shadow.getMessage())))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Types the text in the dialog's field and presses the dialog's button. */
    static void answer(String title, int field, String text, int button) {
        AlertDialog dialog = dialog(title);
        assertNotNull(title, dialog);
        // A field id of 0 means the dialog has no text entry, so only the button is pressed.
        if (field != 0) {
            ((EditText) dialog.findViewById(field)).setText(text);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    static ActivityController<Login> launch() {
        // setup() drives Login through create, start and resume, so its first dialog is already
        // shown.
        return Robolectric.buildActivity(Login.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** First launch: sets the master password and follows Login to MainActivity. */
    static ActivityController<MainActivity> firstLaunch() {
        Login login = launch().get();
        answer("Set Master Database Password", R.id.server_address_edit, MASTER, AlertDialog.BUTTON_POSITIVE);
        return follow(login, MainActivity.class);
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes and consumes the next started intent, and fails the test if the activity started
        // none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(type, next).setup();
    }
}
