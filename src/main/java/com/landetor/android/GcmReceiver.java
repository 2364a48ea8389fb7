/*
 * Each incoming FCM data message is split into a sender line and text, and it is handled only if
 * it carries both a message and a token. A token equal to this device's own marks a self message,
 * which may also echo a self-test broadcast. A message from another token has that token and its
 * number saved, together with a password entry taken from the chat password. In every handled case
 * a notification is posted, the text is stored under the sender's password, and a broadcast
 * carries it to the app.
 */
package com.landetor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/*
    Receives FCM messages, stores them in the database and notifies the user.
*/


public class GcmReceiver extends FirebaseMessagingService {
    /**
     * These static fields are reassigned from the application context on each message and are
     * shared by every instance of this service.
     */
    static Context context;
    static Context appContext;
    static SharedPreferences preferences;
    static SharedPreferences.Editor editor;
    /**
     * Copied from MainActivity's static field when the service is constructed, so a later change
     * there is not seen by this instance; it opens the database and is put in the notification
     * intent.
     */
    String password_db = MainActivity.password_db;
    public GcmReceiver() {
        super();
        Log.d("TAG", "GcmService");
    }
    /**
     * Token of the sender of the message being handled; it is overwritten on each message.
     */
    String senderToken = null;
    // a player that has played its sound is released
    static final MediaPlayer.OnCompletionListener RELEASE = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageSent(String msgId) {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The database is opened before the payload is checked, so it is opened even for messages
        // that are then dropped.
        DatabaseHandler dbObj = DatabaseHandler.getInstance(getApplicationContext(),password_db);
        Map<String, String> data = message.getData();
        context = getApplicationContext();
        appContext = context;
        preferences = context.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        editor = context.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE).edit();
        // the message is "<sender>\n<text>"; without the sender line it is all text
        String payload = data.get("message");
        if (payload == null)
            return;
        // Example: "5551234\nhello" splits into number "5551234" and text "hello". With no
        // newline, indexOf gives -1, the number is "", and substring(0) keeps the whole payload as
        // text.
        int newline = payload.indexOf("\n");
        String senderTele = newline < 0 ? "" : payload.substring(0,newline);
        String text = payload.substring(newline + 1);
        senderToken= data.get("token");

        // Without a token the message cannot be tied to a sender, so it is dropped before any
        // sound or storage.
        if (senderToken == null)
            return;

        // If this device has no token yet, neither branch runs, but the message is still notified
        // and stored below.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            // A sender token equal to this device's own token means the message came from this
            // device.
            if (FirebaseInstanceId.getInstance().getToken().compareTo(senderToken) == 0) {
                MediaPlayer mediaPlayer = MediaPlayer.create(GcmReceiver.this, R.raw.incoming_message);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(RELEASE);
                    mediaPlayer.start();
                }
                // Self-test text is also broadcast on its own action, and it is still stored as a
                // normal message below.
                if (text.compareTo("SELF_TEST_MESSAGE") == 0) {
                    Intent intent = new Intent("INTENT_ACTION_GCM_TEST");
                    intent.putExtra("SMS_Message", "SELF_TEST_MESSAGE");
                    sendBroadcast(intent);
                }
            }
            else{
                MediaPlayer mediaPlayer = MediaPlayer.create(GcmReceiver.this, R.raw.incoming_message);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(RELEASE);
                    mediaPlayer.start();
                }
                // Another sender: its number is recorded under its token, and a password entry for
                // that token is made from the PASSWORD_CHAT entry.
                dbObj.addPhoneNumber("TABLE_GCM_PHONE_BOOK", senderToken, senderTele);
                dbObj.addPassword("TABLE_TOKEN_PASSWORDS", senderToken, senderTele, dbObj.getPasswordForToken("PASSWORD_CHAT"));
            }
        }

        sendNotification(getApplicationContext(), "Received: " + text,senderToken);
        Long tsLong = System.currentTimeMillis();
        // Stored with the password held for the sender's token; the millisecond timestamp goes in
        // as a string and the new row id comes back.
        Integer rowId = dbObj.addGcmMessage(senderToken, "incoming_message", text, Long.toString(tsLong),dbObj.getPasswordForToken(senderToken));
        Intent intent = new Intent("INTENT_ACTION_GCM");
        intent.putExtra("SMS_Time", tsLong);
        intent.putExtra("SMS_Message", text);
        intent.putExtra("SMS_SenderTele", senderToken);
        // The row id travels as a string, while SMS_Time is a long.
        intent.putExtra("SMS_Id", rowId.toString());
        sendBroadcast(intent);


    }

    public void sendNotification(Context context,String message,String sender) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("TIME",System.currentTimeMillis());
        i.putExtra("PASSWORD_DB",password_db);
        // CLEAR_TASK together with NEW_TASK clears the app's existing task before MainActivity
        // starts.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
        // with the newest ones.
        PendingIntent mainIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(context.getString(R.string.ApplicationName));
        builder.setContentText(message);
        builder.setSubText(sender);
        // Ongoing means the user cannot swipe it away; auto-cancel removes it when it is tapped.
        builder.setOngoing(true);
        builder.setTicker("Tracker");
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentIntent(mainIntent);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_HIGH);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(1, notification);
    }

}
