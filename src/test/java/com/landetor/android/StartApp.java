/*
 * Resolves a MAIN/LAUNCHER intent within this package to find the launcher activity, starts it
 * through Robolectric, and prints what is shown: each dialog's title, message and the texts in its
 * view, where an empty text field prints as its hint in parentheses.
 */
package com.landetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the manifest's launcher activity under Robolectric, as Android
 * starts it, with the stand-in messaging server up, and prints what the first screen shows.
 * Left out of the test run; run it with -Dtest=StartApp.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if the manifest
        // declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the screen is as after a
        // normal launch.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        idle();
        System.out.println("Started " + activity.getLocalClassName() + "; its screen shows, topmost last:");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The cast requires every shown dialog to be an AlertDialog.
            ShadowAlertDialog shown = (ShadowAlertDialog) shadowOf(dialog);
            System.out.println("[" + shown.getTitle() + "]");
            if (!android.text.TextUtils.isEmpty(shown.getMessage())) System.out.println("  " + shown.getMessage());
            if (shown.getView() != null) print(shown.getView());
        }
    }

    static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            // Walks the view tree depth first and prints only TextViews, which include EditTexts
            // and Buttons.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
