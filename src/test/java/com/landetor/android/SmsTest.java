/*
 * Runs Alice's encrypted SMS chat end to end. addAlice puts her in the phone book with the
 * first-run chat password, openChat opens MessageDisplay from the phone-book tab, bubbles reads
 * back what the chat shows, and arrive injects an incoming SMS the way the platform broadcasts it.
 * Outgoing texts are caught by Robolectric's ShadowSmsManager and checked by decrypting them with
 * the same DataEncryptionCrypto and password. Their sent and delivery PendingIntents are fired by
 * hand to drive the tick status stored per message. Stored messages come back as nested Pairs,
 * which lastMessage and the assertions unpack.
 */
package com.landetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;

public class SmsTest extends AppTest {
    static final String ALICE = "+15551234567";
    static final String CHAT = "ChangeMePlease60#";
    MainActivity main;
    DatabaseHandler db;
    DataEncryptionCrypto crypto = new DataEncryptionCrypto();

    @Before
    public void addAlice() {
        // The device contacts are registered ahead of the launch so that Bob's number, later
        // arriving unknown, can be named from them.
        TabsTest.deviceContacts();
        main = firstLaunch().get();
        db = DatabaseHandler.getInstance(main, MASTER);
        db.addPhoneNumber("TABLE_PHONE_BOOK", ALICE, "Alice");
        // Alice's stored password equals CHAT, the key the tests encrypt with, so those messages
        // decrypt in her chat.
        db.addPassword("TABLE_SMS_PASSWORDS", ALICE, "Alice", CHAT);
    }

    /** Opens Alice's chat from the phone book tab, as a user does. */
    ActivityController<MessageDisplay> openChat() {
        // The refresh broadcast, with its Refresh extra, brings the phone-book tab up to date with
        // the database, so Alice's row is at position 0 for the click.
        main.sendBroadcast(new Intent(Configuration.REFRESH_PHONEBOOK).putExtra("Refresh", "Refresh"));
        idle();
        shadowOf(TabsTest.tab(1)).performItemClick(0);
        return follow(main, MessageDisplay.class);
    }

    /** The texts of the chat's bubbles, without their times. */
    static List<String> bubbles(Activity chat) {
        RelativeLayout layout = (RelativeLayout) chat.findViewById(R.id.message_display);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                // A bubble's text is the message, a line break, then its time, so only the part
                // before the first newline is kept; children that are not TextViews are skipped.
                texts.add(((TextView) layout.getChildAt(i)).getText().toString().split("\n")[0]);
            }
        }
        return texts;
    }

    /** An SMS arriving from the radio: an ordered SMS_RECEIVED broadcast with a GSM deliver PDU. */
    static void arrive(Context context, String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The plus sign is dropped and the length byte that follows counts digits, 11 for ALICE,
        // not packed bytes.
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits go in swapped pairs, the second in the high four bits, and an odd last digit is
        // paired with 0xF: the eleven digits of ALICE give 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The body is UTF-16BE and its length byte counts bytes, so "Hi" gives 4; write(int) keeps
        // only the low eight bits, so a body must stay under 256 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        // SMS_RECEIVED is sent as an ordered broadcast, the way the platform sends it.
        context.sendOrderedBroadcast(intent, null);
        idle();
    }

    @Test
    public void chatShowsPastMessagesSendsWithTicksAndShowsArrivals() throws Exception {
        // The second message is encrypted with another password than Alice's, so its bubble must
        // read "Password Mismatch" instead of its text.
        db.addMessage(ALICE, "incoming_message", crypto.encryptText("Hi there", CHAT, "CBC"), "1700000000000", CHAT);
        db.addMessage(ALICE, "incoming_message", crypto.encryptText("Secret", "Other@123", "CBC"), "1700000001000", CHAT);
        ActivityController<MessageDisplay> controller = openChat();
        MessageDisplay chat = controller.get();
        assertEquals(List.of("Hi there", "Password Mismatch"), bubbles(chat));

        ((TextView) chat.findViewById(R.id.send_message)).setText("Hello Alice");
        chat.findViewById(R.id.btnSend).performClick();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(ALICE, sms.getDestinationAddress());
        assertEquals("Hello Alice", crypto.decryptText(sms.getText(), CHAT, "CBC"));
        // first.first.second of the newest message's nested Pairs is its id, used both as the
        // bubble's view id and as the key of its sent status.
        int id = Integer.parseInt(lastMessage(db).first.first.second);
        TextView bubble = (TextView) chat.findViewById(R.id.message_display).findViewById(id);
        // Index 2 of getCompoundDrawables is the right-hand drawable, the tick, which stays null
        // until the sent PendingIntent reports RESULT_OK.
        assertNull(bubble.getCompoundDrawables()[2]);

        // A sent report with RESULT_OK sets the bubble's tick and a stored status of 1.
        sms.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertNotNull(bubble.getCompoundDrawables()[2]);
        assertEquals(1, (int) db.getSentStatus("TABLE_MESSAGES", id));
        ((TextView) chat.findViewById(R.id.send_message)).setText("Second");
        chat.findViewById(R.id.btnSend).performClick();
        ShadowSmsManager.TextSmsParams second = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        int secondId = Integer.parseInt(lastMessage(db).first.first.second);
        // The first message's delivery report must set only its status, to 2, while the second,
        // sent but unreported, stays at 0, so reports are matched by message id and not applied to
        // the latest message.
        sms.getDeliveryIntent().send(Activity.RESULT_OK);
        idle();
        assertEquals(2, (int) db.getSentStatus("TABLE_MESSAGES", id));
        assertEquals(0, (int) db.getSentStatus("TABLE_MESSAGES", secondId));
        second.getSentIntent().send(Activity.RESULT_OK);
        idle();
        assertEquals(1, (int) db.getSentStatus("TABLE_MESSAGES", secondId));

        controller.pause().resume();
        arrive(main, ALICE, crypto.encryptText("On my way", CHAT, "CBC"));
        // The arrival, decrypted with CHAT, is appended after the bubbles sent earlier.
        assertEquals(List.of("Hi there", "Password Mismatch", "Hello Alice", "Second", "On my way"), bubbles(chat));

        chat.findViewById(R.id.phoneImage).performClick();
        Intent dial = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + ALICE, dial.getDataString());
        chat.findViewById(R.id.backImage).performClick();
        // Back must start an activity with TAB 1, the phone-book tab that openChat clicked in, and
        // finish the chat.
        assertEquals(1, shadowOf(chat).getNextStartedActivity().getIntExtra("TAB", 0));
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();
        // After destroy, no receiver registered with the application may be a class nested in
        // MessageDisplay, so the chat must have unregistered every receiver it registered.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotEquals(MessageDisplay.class, registered.getBroadcastReceiver().getClass().getEnclosingClass());
        }
    }

    @Test
    public void arrivingSmsIsStoredAndNotifiedAndAnUnknownNumberJoinsThePhoneBook() {
        // The arriving text is stored as it came, here not a real cipher; it sits in the innermost
        // Pair, four firsts deep, as its second.
        arrive(main, ALICE, "known cipher");
        List<Pair> messages = db.getMessages(ALICE, 10);
        assertEquals(1, messages.size());
        assertEquals("known cipher", ((Pair) ((Pair) ((Pair) ((Pair) messages.get(0).first).first).first).first).second);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single arrival must post exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // An unknown sender gets the current PASSWORD_CHAT token password, so changing that token
        // first shows the new value, Chat@2024, is taken; his name, Bob, comes from the device
        // contacts.
        db.updatePasswordForToken("TABLE_TOKEN_PASSWORDS", "PASSWORD_CHAT", "Chat@2024");
        arrive(main, "+15557654321", "unknown cipher");
        assertEquals("Bob", db.getName("+15557654321"));
        assertEquals("Chat@2024", db.getPassword("+15557654321"));
        assertEquals(1, db.getMessages("+15557654321", 10).size());
    }

    @Test
    public void messagesAreSelectedAndDeleted() {
        for (String text : new String[] {"one", "two", "three"}) {
            db.addMessage(ALICE, "incoming_message", crypto.encryptText(text, CHAT, "CBC"), "1700000000000", CHAT);
        }
        MessageDisplay chat = openChat().get();
        RelativeLayout layout = (RelativeLayout) chat.findViewById(R.id.message_display);
        // A long click enters selection mode: the delete icon shows and the count reads 1.
        layout.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.deleteImage).getVisibility());
        assertEquals("1", ((TextView) chat.findViewById(R.id.countSelection)).getText().toString());
        // Clearing the selection hides the delete icon again and deletes nothing.
        chat.findViewById(R.id.clearSelection).performClick();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.deleteImage).getVisibility());
        assertEquals(List.of("one", "two", "three"), bubbles(chat));

        // In selection mode a plain click adds a bubble to the selection, so delete removes "one"
        // and "three" from both the view and the database.
        layout.getChildAt(0).performLongClick();
        layout.getChildAt(2).performClick();
        chat.findViewById(R.id.deleteImage).performClick();
        assertEquals(List.of("two"), bubbles(chat));
        assertEquals(1, db.getMessages(ALICE, 10).size());
    }

    @Test
    public void chatMenuClearsTheChatAndSetsAndResetsThePassword() {
        db.addMessage(ALICE, "incoming_message", crypto.encryptText("one", CHAT, "CBC"), "1700000000000", CHAT);
        MessageDisplay chat = openChat().get();
        // A weak new password brings up the weak-password alert and leaves Alice's password at
        // CHAT.
        shadowOf(chat).clickMenuItem(R.id.menuitem_set_password);
        answer("Change Password", R.id.edit_new_password_string, "weak", AlertDialog.BUTTON_POSITIVE);
        answer(chat.getString(R.string.alert_weak_password), 0, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CHAT, db.getPassword(ALICE));
        answer("Change Password", R.id.edit_new_password_string, "Alice@2024", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alice@2024", db.getPassword(ALICE));
        // Setting a new password must keep the existing bubbles on screen.
        assertEquals(List.of("one"), bubbles(chat));

        shadowOf(chat).clickMenuItem(R.id.menuitem_reset_password);
        // Reset must put Alice's password back to CHAT, the first-run chat password.
        answer("Reset Password", 0, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CHAT, db.getPassword(ALICE));

        // Clear Chat must empty both the view and Alice's stored messages.
        shadowOf(chat).clickMenuItem(R.id.menuitem_delete_chat);
        answer("Clear Chat", 0, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), bubbles(chat));
        assertEquals(0, db.getMessages(ALICE, 10).size());
    }

    static Pair<Pair<Pair<Pair<Pair<Boolean, String>, String>, String>, Integer>, String> lastMessage(DatabaseHandler db) {
        List<Pair> messages = db.getMessages(ALICE, 10);
        // Takes the last of up to ten messages getMessages returns; the tests store fewer than ten
        // and rely on this being the message just sent.
        return messages.get(messages.size() - 1);
    }
}
