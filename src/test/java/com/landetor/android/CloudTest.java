/*
 * End-to-end tests of cloud messaging against the local messaging server. Each test grants the
 * phone-state permission, gives the device an ID, passes first launch, and then usually registers
 * the "alice" identity through the start dialog. The helpers add a second registered token, pull
 * what the server queued for this install and hand it to GcmReceiver, open a chat from tab 2, and
 * drive the picker behind Refresh GCM database. The tests then check what reaches the server, what
 * is stored in the database, and what the chat screen, toasts and menus show.
 */
package com.landetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CloudTest extends AppTest {
    /**
     * The same default chat password that LoginTest reads back for PASSWORD_CHAT, used here as
     * each peer's stored password.
     */
    static final String CHAT = "ChangeMePlease60#";
    static final String BOB = "token-of-bob-0123456789abcdef";
    MainActivity main;
    SharedPreferences settings;
    DatabaseHandler db;
    /**
     * Read when the test object is built, so it is this install's token, the one the server queues
     * deliveries under.
     */
    String token = FirebaseInstanceId.getInstance().getToken();

    @Before
    public void startWithAPhoneId() {
        // The permission and a device ID are set up before first launch, so startup can read the
        // phone identity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        // firstLaunch leaves MainActivity running with the identity dialog showing, which
        // register() then answers.
        main = firstLaunch().get();
        settings = main.getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        db = DatabaseHandler.getInstance(main, MASTER);
    }

    /**
     * Checks up to 201 times, with 50 ms sleeps (about 10 s) and a looper run between checks, so
     * background network work can post its results. It fails if the condition never holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    /** The identity dialog shown at start registers this install with the messaging server. */
    void register() throws Exception {
        answer("Set your identity", R.id.server_address_edit, "alice", AlertDialog.BUTTON_POSITIVE);
        // Registration runs off the main thread, so the test waits for the REGISTERED flag rather
        // than checking it at once.
        waitFor(() -> settings.getBoolean("REGISTERED", false));
    }

    /** Another device, Bob's, registers with the server and the user adds him. */
    void addBob() {
        // Registers a second device directly with the server, then stores its token in the cloud
        // phone book with CHAT as its password.
        assertEquals("Registered on server", new Functions(main).register(main, "bob", "email", BOB, "imei-of-bob"));
        db.addPhoneNumber("TABLE_GCM_PHONE_BOOK", BOB, "bob");
        db.addPassword("TABLE_TOKEN_PASSWORDS", BOB, "bob", CHAT);
    }

    /** The cloud service delivers what is queued for this install to the app. */
    void deliver() throws Exception {
        List<Map<String, String>> data = new java.util.ArrayList<Map<String, String>>();
        // data.add always returns true, so the condition rests on whether the newest poll returned
        // a queued map. Each empty poll is appended and retried.
        waitFor(() -> data.add(server.poll(token)) && data.get(data.size() - 1) != null);
        // The server's map is wrapped as a RemoteMessage and passed straight to the receiver
        // service, in place of a real push.
        Robolectric.setupService(GcmReceiver.class).onMessageReceived(new RemoteMessage(data.get(data.size() - 1)));
        idle();
    }

    @Test
    public void identityDialogRegistersWithTheServer() throws Exception {
        register();
        assertEquals("alice", settings.getString("IDENTITY", null));
        assertEquals(token, settings.getString("TOKEN", null));
    }

    @Test
    public void checkShowsIdentityAndTokenAndTheSelfTestTurnsThemGreen() throws Exception {
        register();
        shadowOf(main).clickMenuItem(R.id.menuitem_check);
        // The title must match the app's spelling exactly for dialog() to find it.
        AlertDialog dialog = dialog("Cloud Mesaging Identity");
        TextView identity = (TextView) dialog.findViewById(R.id.identity_edit);
        TextView shownToken = (TextView) dialog.findViewById(R.id.token_edit);
        assertEquals("alice", identity.getText().toString());
        assertEquals(token, shownToken.getText().toString());
        // The check sends a message to this install, and delivering it turns both fields green.
        deliver();
        assertEquals(Color.GREEN, shownToken.getCurrentTextColor());
        assertEquals(Color.GREEN, identity.getCurrentTextColor());
    }

    /** Menu Refresh GCM database: the picker's search box and list. */
    LinearLayout refresh() throws Exception {
        // The previous latest dialog is remembered, so the wait below only ends on a newly shown
        // picker. The picker's view holds the search box at child 0 and the user list at child 1.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.menuitem_refresh_gcm_database);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getView() instanceof LinearLayout);
        return (LinearLayout) ((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getView();
    }

    /** Menu Refresh GCM database lists the registered users; bob's box takes each state in turn, then OK. */
    void refreshAndCheckBob(boolean... states) throws Exception {
        ListView users = (ListView) refresh().getChildAt(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The two registered users are this install's identity and BOB.
        assertEquals(2, users.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = users.getAdapter().getView(i, null, users);
            if (TabsTest.text(row, R.id.textView1).equals("bob")) {
                assertEquals(BOB, TabsTest.text(row, R.id.textView2));
                // Each state is applied in order, so (true, false) checks the box and then
                // unchecks it before OK is pressed.
                for (boolean state : states) {
                    ((android.widget.CheckBox) row.findViewById(R.id.checkBox1)).setChecked(state);
                }
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void refreshListsTheRegisteredUsersACheckAddsOneAndAnUncheckRemovesIt() throws Exception {
        register();
        assertEquals("Registered on server", new Functions(main).register(main, "bob", "email", BOB, "imei-of-bob"));
        // Index 2 is the cloud contacts tab that TabsTest.tab(2) reads.
        MainActivity.viewPager.setCurrentItem(2);
        refreshAndCheckBob(true);
        assertEquals(CHAT, db.getPasswordForToken(BOB));
        // The row text has the form name|token|unread|time. The time is empty because the cloud
        // tab's lastMessageTime returns "".
        assertEquals(List.of("bob|" + BOB + "|0|"), TabsTest.rows(TabsTest.tab(2)));
        refreshAndCheckBob(true, false);
        assertNull(db.getPasswordForToken(BOB));
        assertEquals(List.of(), TabsTest.rows(TabsTest.tab(2)));

        // A second registration under the same name with another token shows that a name search
        // returns both.
        new Functions(main).register(main, "bob", "email", BOB + "2", "imei-of-bob2");
        LinearLayout picker = refresh();
        ((EditText) picker.getChildAt(0)).setText("bob");
        ListView users = (ListView) picker.getChildAt(1);
        // A set is compared because the picker's row order is not fixed here.
        assertEquals(Set.of(BOB, BOB + "2"), Set.of(
                TabsTest.text(users.getAdapter().getView(0, null, users), R.id.textView2),
                TabsTest.text(users.getAdapter().getView(1, null, users), R.id.textView2)));

        TabsTest.deviceContacts();
        shadowOf(main).clickMenuItem(R.id.menuitem_add);
        // Once the server is down, the picker must list no users.
        server.stop();
        assertEquals(0, ((ListView) refresh().getChildAt(1)).getAdapter().getCount());
        // Starts a local server that answers every request with "{}", then sets the proxy port
        // property to it. An empty reply must also give an empty picker.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        other.start();
        System.setProperty("http.proxyPort", Integer.toString(other.getAddress().getPort()));
        assertEquals(0, ((ListView) refresh().getChildAt(1)).getAdapter().getCount());
        other.stop(0);
    }

    ActivityController<GcmMessageDisplay> openChat(int row) {
        // The refresh broadcast makes the cloud tab reload first, so contacts just added to the
        // database appear as rows.
        main.sendBroadcast(new android.content.Intent(Configuration.REFRESH_GCM_PHONEBOOK).putExtra("Refresh", "Refresh"));
        idle();
        shadowOf(TabsTest.tab(2)).performItemClick(row);
        return follow(main, GcmMessageDisplay.class);
    }

    List<Pair> bobMessages() {
        return db.getGcmMessages(BOB, 10);
    }

    @Test
    public void cloudChatSendsTicksAndToastsAFailure() throws Exception {
        register();
        addBob();
        GcmMessageDisplay chat = openChat(0).get();
        ((TextView) chat.findViewById(R.id.send_message)).setText("Hi Bob");
        chat.findViewById(R.id.btnSend).performClick();
        // Sending is asynchronous, so the test waits until the first record's first.second becomes
        // 1. The tick drawable is then checked.
        waitFor(() -> ((Pair) bobMessages().get(0).first).second.equals(1));
        RelativeLayout layout = (RelativeLayout) chat.findViewById(R.id.message_display);
        assertNotNull(((TextView) layout.getChildAt(0)).getCompoundDrawables()[2]);
        // The server kept what was sent to BOB. The token is the sender's, and the message is the
        // identity line, a newline, then the CBC text under CHAT.
        Map<String, String> atBob = server.poll(BOB);
        assertEquals(token, atBob.get("token"));
        String[] message = atBob.get("message").split("\n", 2);
        assertEquals("alice", message[0]);
        assertEquals("Hi Bob", new DataEncryptionCrypto().decryptText(message[1], CHAT, "CBC"));
        // A long click selects the bubble, and the delete button then removes it from the database
        // as well.
        layout.getChildAt(0).performLongClick();
        chat.findViewById(R.id.deleteImage).performClick();
        assertEquals(0, bobMessages().size());

        // After a fresh process, a chat rebuilt from the same intent can still send, so it reopens
        // the database on its own.
        newProcess();
        GcmMessageDisplay restored = Robolectric.buildActivity(GcmMessageDisplay.class, chat.getIntent()).setup().get();
        ((TextView) restored.findViewById(R.id.send_message)).setText("Again");
        restored.findViewById(R.id.btnSend).performClick();
        assertEquals(1, bobMessages().size());

        db.addPhoneNumber("TABLE_GCM_PHONE_BOOK", "token-of-carol-0123456789", "carol");
        db.addPassword("TABLE_TOKEN_PASSWORDS", "token-of-carol-0123456789", "carol", CHAT);
        // Row 0 is expected to be carol's after the refresh. Her token was never registered, so
        // the server's reply is shown as a toast.
        GcmMessageDisplay carol = openChat(0).get();
        ((TextView) carol.findViewById(R.id.send_message)).setText("Hi Carol");
        carol.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "carol is NotRegistered".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deliveredMessagesAreStoredTheirSenderAddedAndShownInTheOpenChat() throws Exception {
        register();
        addBob();
        ActivityController<GcmMessageDisplay> controller = openChat(0);
        GcmMessageDisplay chat = controller.get();
        DataEncryptionCrypto crypto = new DataEncryptionCrypto();
        // Posts as if from BOB to this install, with the same "name\nciphertext" layout that the
        // app sends.
        new GcmSender().send(token, "bob\n" + crypto.encryptText("Hello Alice", CHAT, "CBC"), BOB);
        deliver();
        assertEquals("Hello Alice", SmsTest.bubbles(chat).get(0));
        assertEquals(1, bobMessages().size());
        ((RelativeLayout) chat.findViewById(R.id.message_display)).getChildAt(0).performLongClick();
        chat.findViewById(R.id.deleteImage).performClick();
        assertEquals(0, bobMessages().size());
        android.app.NotificationManager notifications = (android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The delivery posted one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        String dave = "token-of-dave-0123456789";
        assertEquals("Registered on server", new Functions(main).register(main, "dave", "email", dave, "imei-of-dave"));
        // A sender that is not in the phone book is added under the name from the message's first
        // line, and its message is stored.
        new GcmSender().send(token, "dave\n" + crypto.encryptText("Hello from Dave", CHAT, "CBC"), dave);
        deliver();
        assertEquals("dave", db.getGcmName(dave));
        assertEquals(1, db.getGcmMessages(dave, 10).size());

        // Pausing and resuming the chat leaves it showing the deliveries below once they arrive.
        controller.pause().resume();
        GcmReceiver receiver = Robolectric.setupService(GcmReceiver.class);
        // The first delivery has no newline and the second has no message key. The one without a
        // newline is stored with its whole text.
        receiver.onMessageReceived(new RemoteMessage(Map.of("token", BOB, "message", "no sender line")));
        receiver.onMessageReceived(new RemoteMessage(Map.of("token", BOB)));
        idle();
        assertEquals("no sender line", ((Pair) ((Pair) ((Pair) ((Pair) bobMessages().get(0).first).first).first).first).second);
        // After these deliveries, the open chat's only bubble reads "Password Mismatch".
        assertEquals(List.of("Password Mismatch"), SmsTest.bubbles(chat));
    }

    @Test
    public void tokenRefreshRegistersAgainWhenAnIdentityIsSet() throws Exception {
        register();
        // Clearing the flag shows that the token refresh itself registers again, because the
        // identity is still stored.
        settings.edit().putBoolean("REGISTERED", false).commit();
        Robolectric.setupService(MyInstanceIdListenerService.class).onTokenRefresh();
        waitFor(() -> settings.getBoolean("REGISTERED", false));
    }

    @Test
    public void cloudMessagesAreSelectedDeletedAndTheChatMenuWorks() throws Exception {
        register();
        addBob();
        DataEncryptionCrypto crypto = new DataEncryptionCrypto();
        for (String text : new String[] {"one", "two", "three"}) {
            // Three incoming messages are stored already encrypted with CHAT under a fixed
            // timestamp.
            db.addGcmMessage(BOB, "incoming_message", crypto.encryptText(text, CHAT, "CBC"), "1700000000000", CHAT);
        }
        GcmMessageDisplay chat = openChat(0).get();
        RelativeLayout layout = (RelativeLayout) chat.findViewById(R.id.message_display);
        // A long click starts selection at the first bubble, and a plain click adds the third, so
        // deleting leaves only "two".
        layout.getChildAt(0).performLongClick();
        layout.getChildAt(2).performClick();
        chat.findViewById(R.id.deleteImage).performClick();
        assertEquals(List.of("two"), SmsTest.bubbles(chat));
        layout.getChildAt(0).performLongClick();
        chat.findViewById(R.id.clearSelection).performClick();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.deleteImage).getVisibility());

        shadowOf(chat).clickMenuItem(R.id.menuitem_set_password);
        answer("Change Password for bob", R.id.edit_new_password_string, "weak", AlertDialog.BUTTON_POSITIVE);
        // A password that fails the rule brings up an alert, and after it is acknowledged the
        // change dialog is shown again.
        answer(chat.getString(R.string.alert_weak_password), 0, null, AlertDialog.BUTTON_POSITIVE);
        answer("Change Password for bob", R.id.edit_new_password_string, "Bob@2024", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob@2024", db.getPasswordForToken(BOB));
        // The stored message still shows as "two" after the contact's password changes.
        assertEquals(List.of("two"), SmsTest.bubbles(chat));
        shadowOf(chat).clickMenuItem(R.id.menuitem_reset_password);
        answer("Reset Password for bob to default", 0, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CHAT, db.getPasswordForToken(BOB));
        shadowOf(chat).clickMenuItem(R.id.menuitem_delete_chat);
        answer("Clear Chat with bob", 0, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, bobMessages().size());
    }
}
