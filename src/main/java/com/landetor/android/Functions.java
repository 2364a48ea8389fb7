/*
 * Drives the app's master-password dialogs and its registration with the messaging server.
 * Password setup checks a new password's strength, opens the encrypted database with it, records
 * that a password exists and starts the main activity with the password as an extra. Unlocking at
 * startup instead tries to open the database with the entered text. The re-lock prompt compares
 * the entry against a password handed in, and tracks whether it is showing through one static flag
 * that callers read via getFlag so they do not open a second prompt. Registration runs on an
 * AsyncTask: a form POST is tried up to five times with doubling delays, then the token and
 * identity are saved to the SECURE_SMS preferences.
 */
package com.landetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class Functions implements FunctionsInterface {
    /**
     * Context given by the caller; every dialog, preference access and activity start in this
     * class goes through it.
     */
    Context context;
    /**
     * Static, so one value is shared by all Functions instances: it is true from the moment
     * verifyPasswordDialog opens until the right password is entered or the prompt is cancelled.
     */
    static boolean flag;

    public Functions(Context context) {
        this.context = context;
    }

    /**
     * Reports whether the re-lock prompt from verifyPasswordDialog is still waiting for an answer.
     */
    public boolean getFlag(){
        return flag;
    }
    /**
     * Re-lock prompt: the typed text is checked against password_db by plain string equality,
     * without touching the database; cancelling finishes the given activity.
     */
    public void verifyPasswordDialog(final Activity activity, final String password_db) {
        // Set before the dialog is built so that a getFlag check right after this call sees the
        // prompt as open; a wrong entry re-enters this method and sets it again.
        flag = true;
        LayoutInflater factory = LayoutInflater.from(context);
        // The identity_entry_dialog layout is reused here; its server_address_edit field holds the
        // password.
        final View textEntryView = factory.inflate(R.layout.identity_entry_dialog,null);
        final EditText server_address_edit = (EditText)textEntryView.findViewById(R.id.server_address_edit);
        final TextView username_view = (TextView)textEntryView.findViewById(R.id.username_view);
        username_view.setText("Enter password to unlock the App Database");
        // Not cancelable, so back or an outside touch cannot dismiss it; the two buttons are the
        // only ways out.
        new AlertDialog.Builder(context)
                .setTitle("Enter Master Database Password to Continue")
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password = server_address_edit.getText().toString();
                        // An empty entry takes the same wrong-password path as a mismatch.
                        if (password != null && password.length()>0) {
                            if (password.equals(password_db)) {
                                // Correct password: the dialog closes and the flag clears; nothing
                                // else happens and the caller stays where it was.
                                flag = false;
                            }else{
                                // Wrong password: a second non-cancelable alert whose OK reopens a
                                // fresh prompt with an empty field, while the flag stays true.
                                new AlertDialog.Builder(context)
                                        .setTitle("Wrong Password !!!")
                                        .setMessage("Try Again")
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The re-entry happens from a later click event
                                                // after this method has returned, so repeated wrong
                                                // tries do not deepen the call stack.
                                                verifyPasswordDialog(activity,password_db);
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                        else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Wrong Password !!!")
                                    .setMessage("Try Again")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            verifyPasswordDialog(activity,password_db);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cleared before finishing so that a later getFlag check does not report a
                        // prompt as still open.
                        flag = false;
                        activity.finish();
                    }
                })
                .create()
                .show();
    }

    /*
        Registers the FCM token of this device with the messaging server and
        stores token and identity in the preferences.
        @param token The new token.
     */

    public void sendRegistrationToServer(final String token) {
        // Every preference this class reads or writes lives in the private SECURE_SMS file.
        SharedPreferences settings = context.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        // Read now, on the calling thread, and written back unchanged after the request; null if
        // no identity has been set.
        final String identity = settings.getString("IDENTITY", null);
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission; the value is passed to register,
        // which puts its sha256 result in the request.
        final String imei = tm.getDeviceId();
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so
        // register's sleeps and network calls do not block the UI.
        AsyncTask<String, Void, String> mRegisterTask = new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                // The progress dialog stays up through every retry until onPostExecute dismisses
                // it.
                mProgressDialog.setMessage("Registering with Server at http://messaging-server.example");
                mProgressDialog.show();
                super.onPreExecute();
            }
                @Override
                protected String doInBackground(String... params) {
                    // The identity goes in as the name and the email is a fixed string; the token
                    // arrives as the task's only argument.
                    String name = identity;
                    String email = "email";
                    String regId = params[0];
                    String status;
                    // Blocks for as long as register's retries take, and yields either the
                    // server's first response line or a failure message.
                    status = register(context, name, email, regId, imei);
                    return status;
                }
                @Override
                protected void onPostExecute(String status) {
                    // TOKEN and IDENTITY are stored whatever the outcome; only REGISTERED depends
                    // on the server's reply.
                    SharedPreferences.Editor editor = context.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE).edit();
                    editor.putString("TOKEN", token);
                    editor.putString("IDENTITY", identity);
                    // Only an exact match marks the device registered; a reply of "Registered on
                    // server " with a trailing space, for example, is shown as a toast instead.
                    if (status.compareTo("Registered on server") == 0)
                        editor.putBoolean("REGISTERED", true);
                    else{
                        Toast.makeText(context,status,Toast.LENGTH_LONG).show();
                    }
                    // commit writes synchronously on the main thread before the progress dialog is
                    // dismissed.
                    editor.commit();
                    mProgressDialog.dismiss();
                    super.onPostExecute(status);
                }
            };
        // An AsyncTask can be executed only once, so each call builds and starts a new task.
        mRegisterTask.execute(token);
    }


    /*
    Register this account/device pair within the server.

    @return the server's response or a failure message.
    */

    String register(Context context, String name, String email, String regId, String imei) {
        // Builds four form fields (regId, imei, name, email) and posts them, returning the first
        // successful reply or a failure message.
        DataEncryptionCrypto encrypter = new DataEncryptionCrypto();
        Random random = new Random();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("regId", regId);
        // hashed IMEI
        paramsMap.put("imei", encrypter.sha256(imei));
        paramsMap.put("name", name);
        paramsMap.put("email", email);
        // The starting delay is 2000 to 2999 ms and doubles after each failure. With 2500,
        // failures one to four wait 2500, 5000, 10000 and 20000 ms, and the fifth failure returns
        // at once, about 37.5 s of waiting in all.
        long backoff = 2000 + random.nextInt(1000);
        for (int i = 1; i <= 5; i++) {
            try {
                // Only IOException is retried; an IllegalArgumentException from a malformed
                // endpoint leaves this method at once. A non-200 reply surfaces from post as an
                // IOException, so it is retried too.
                return post("http://messaging-server.example/fcm/register.php", paramsMap);
            } catch (IOException e) {
                // Retry on any error, with exponential backoff.
                if (i == 5) {
                    // The fifth failure returns without sleeping; this text will not match in
                    // onPostExecute, so it is shown as a toast.
                    return "Failed to Register: " + "Exceeded max attempt!";
                }
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted while waiting; exit.
                    Thread.currentThread().interrupt();
                    // The interrupt status was restored just above so that code further up can
                    // still see it, and the remaining attempts are dropped.
                    return "Thread interrupted: abort remaining retries!";
                }
                backoff *= 2;
            }
        }
        return null;
    }

    /*
    Issue a POST request to the server.
    @param endpoint POST address.
    @param params request parameters.
    @throws IOException propagated from POST.
    */

    private static String post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            // A malformed endpoint is turned into an unchecked IllegalArgumentException, so it
            // does not fall under the IOException that callers retry on.
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Entries come out in HashMap order, so the field order in the body is not fixed. Each
        // value is URL-encoded as UTF-8 while keys are appended as they are; for example, name "A
        // B" becomes name=A+B.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            // A separator goes only between pairs, so the body has no trailing '&', and an empty
            // map gives an empty body.
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // These same bytes set the fixed streaming length below, so the length is measured on
        // exactly what gets written.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        String text = "";
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode sends a Content-Length and streams without buffering; writing any
            // other number of bytes than bytes.length makes the request fail.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            // Closing the stream completes the request body before the response is read.
            out.close();

            // handle the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the response body is kept; later lines are ignored and an
            // empty body gives "".
            StringBuilder responseBuilder = new StringBuilder();
            try {
                // read the first line of the response
                String line = "";
                if ((line = rd.readLine()) != null) {
                    responseBuilder.append(line);
                }
                text = responseBuilder.toString();
            } catch (Exception ex) {
                // A read error becomes the returned text rather than an exception, so it is not
                // retried unless the status check below fails.
                text = "Exception: " + ex.getMessage();
            }
            // The status is checked after reading, and any code other than 200, including other
            // 2xx codes, throws. For 4xx and 5xx codes, getInputStream above already throws an
            // IOException.
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + text);
            }
        } finally {
            // conn is null only if openConnection failed; otherwise the connection is released on
            // both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return text;
    }



    /**
     * First-run setup: the entry must pass PasswordValidator and then open the database, after
     * which only a marker, not the password, is stored in preferences.
     */
    public void showPasswordDialogLogin(final Activity activity) {

        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.identity_entry_dialog,null);
        final EditText server_address_edit = (EditText)textEntryView.findViewById(R.id.server_address_edit);
        final TextView username_view = (TextView)textEntryView.findViewById(R.id.username_view);
        username_view.setText("This password will be used to encrypt the app database.This cannot be changed.Password must be minimum 6 characters string with at least one digit, one upper case letter, one lower case letter and one special symbol '@#$%");
        server_address_edit.setHint("Example : Samsung@30");
        new AlertDialog.Builder(context)
                .setTitle("Set Master Database Password")
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty entry is treated the same as a weak password.
                        if (server_address_edit.getText().toString() != null && server_address_edit.getText().toString().length()>0) {
                            PasswordValidator validator = new PasswordValidator();
                            if (validator.validate(server_address_edit.getText().toString()))
                            {
                                // We will try to initialize DB with the password
                                try {
                                    // Opening the database is the test: any exception from it
                                    // counts as a wrong password and reopens this dialog.
                                    DatabaseHandler.getInstance(context.getApplicationContext(), server_address_edit.getText().toString());
                                    SharedPreferences.Editor editor2 = context.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE).edit();
                                    // PASSWORD holds the fixed marker PASSWORD_SET; once it is
                                    // present, startup shows the unlock dialog instead of this
                                    // one.
                                    editor2.putString("PASSWORD","PASSWORD_SET");
                                    editor2.commit();
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    // Tab 1 and the plain password go to MainActivity as intent
                                    // extras.
                                    intent.putExtra("TAB", 1);
                                    intent.putExtra("PASSWORD_DB",server_address_edit.getText().toString());
                                    context.startActivity(intent);
                                    // The calling activity is finished so it does not stay on the
                                    // back stack behind MainActivity.
                                    activity.finish();
                                }catch(Exception e){
                                    new AlertDialog.Builder(context)
                                            .setTitle("Wrong Password !!!")
                                            .setMessage("Wrong Pasword")
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Retrying builds a new dialog, so the field starts
                                                    // empty.
                                                    showPasswordDialogLogin(activity);
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                            else{
                                new AlertDialog.Builder(context)
                                        .setTitle("Weak Password !!!")
                                        .setMessage(R.string.alert_weak_password)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Retrying builds a new dialog, so the field starts
                                                // empty.
                                                showPasswordDialogLogin(activity);
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }else{
                            new AlertDialog.Builder(context)
                                    .setTitle("Weak Password !!!")
                                    .setMessage(R.string.alert_weak_password)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            showPasswordDialogLogin(activity);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No password is recorded on cancel, so the next launch shows this setup
                        // dialog again.
                        activity.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Startup unlock: success is decided by DatabaseHandler.getInstance returning non-null for the
     * entered password, not by comparing it with a stored value.
     */
    public void verifyPasswordDialogLogin(final Activity activity) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.identity_entry_dialog,null);
        final EditText server_address_edit = (EditText)textEntryView.findViewById(R.id.server_address_edit);
        final TextView username_view = (TextView)textEntryView.findViewById(R.id.username_view);
        username_view.setText("Enter password to unlock the App Database");
        new AlertDialog.Builder(context)
                .setTitle("Enter Master Database Password to Continue")
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password = server_address_edit.getText().toString();
                        if (password != null && password.length()>0) {
                            // A null instance is treated as a wrong password and leads to the
                            // retry alert.
                            if (DatabaseHandler.getInstance(context.getApplicationContext(), password) != null){
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.putExtra("TAB", 1);
                                // Same hand-off as setup: MainActivity gets tab 1 and the password
                                // that opened the database.
                                intent.putExtra("PASSWORD_DB",password);
                                context.startActivity(intent);
                                activity.finish();
                            }
                            else {
                                new AlertDialog.Builder(context)
                                        .setTitle("Wrong Password !!!")
                                        .setMessage("Try Again")
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                verifyPasswordDialogLogin(activity);
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                        else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Wrong Password !!!")
                                    .setMessage("Try Again")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            verifyPasswordDialogLogin(activity);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel finishes the activity without starting MainActivity.
                        activity.finish();
                    }
                })
                .create()
                .show();
    }
}
