/*
 * Checks MainActivity's list tabs: tab 1, the phone book of SMS contacts, and tab 2, cloud
 * contacts keyed by token. Contacts serves two fixed device contacts through a ContentProvider
 * under the contacts authority, which the add dialog and number lookups read. rows renders every
 * adapter row as a name|number|unread|time string, tab reaches a tab's list through MainActivity's
 * static adapter, and search types into the search box of a freshly built options menu. The lists
 * are brought up to date by sending the app's own broadcasts.
 */
package com.landetor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class TabsTest extends AppTest {
    static final String ALICE = "+15551234567";
    MainActivity main;
    DatabaseHandler db;

    /** The device's contacts: the host's part. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER });
            // Numbers are given with spaces and dashes, while the lists show +15557654321, so the
            // app must strip the formatting.
            cursor.addRow(new Object[] {"Alice", "+1 555-123-4567"});
            cursor.addRow(new Object[] {"Bob", "+1 555-765-4321"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Registers the device's contacts, as the host holds them. */
    static void deviceContacts() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // Robolectric registers a provider built this way under info.authority, so resolver
        // queries to ContactsContract.AUTHORITY reach Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(info);
    }

    @Before
    public void openMainActivity() {
        deviceContacts();
        main = firstLaunch().get();
        db = DatabaseHandler.getInstance(main, MASTER);
    }

    /** Each row of a tab's list as it shows: name|number|unread|time. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so the rows show
            // the adapter's data and not a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.textView1) + "|" + text(row, R.id.textView2) + "|"
                    + text(row, R.id.message_count) + "|" + text(row, R.id.last_message));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView tab(int position) {
        // In these tests position 1 is the phone-book list and position 2 the cloud list.
        return (ListView) MainActivity.mAdapter.getFragment(position).getView().findViewById(R.id.phone_book);
    }

    void search(String text) {
        // Each call fills a new RoboMenu through onCreateOptionsMenu; setQuery with submit false
        // fires only the query-text listener, as typing does.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menuitem_search).getActionView();
        search.setQuery(text, false);
        idle();
    }

    @Test
    public void phoneBookTabListsFiltersRefreshesAndOpensTheChat() {
        db.addPhoneNumber("TABLE_PHONE_BOOK", ALICE, "Alice");
        db.addPhoneNumber("TABLE_PHONE_BOOK", "+15557654321", "Bob");
        main.sendBroadcast(new Intent(Configuration.REFRESH_PHONEBOOK).putExtra("Refresh", "Refresh"));
        idle();
        // Bob, added after Alice, is row 0; with no messages each row shows 0 unread and no time.
        assertEquals(List.of("Bob|+15557654321|0|", "Alice|+15551234567|0|"), rows(tab(1)));

        long time = 1700000000000L;
        db.addMessage(ALICE, "incoming_message", "cipher", Long.toString(time), "ChangeMePlease60#");
        // Alice's stored message plus the SMS broadcast must give her row 1 unread and a time
        // formatted by humanReadableTime.
        main.sendBroadcast(new Intent(Configuration.INTENT_ACTION).putExtra("SMS_Message", "cipher"));
        idle();
        assertEquals("Alice|+15551234567|1|" + main.humanReadableTime(time), rows(tab(1)).get(1));

        search("ali");
        assertEquals(1, tab(1).getAdapter().getCount());
        // Clearing the search restores both rows, so position 1 is Alice's for the click.
        search("");

        shadowOf(tab(1)).performItemClick(1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDisplay.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the number as receiverTele and the password database to use as
        // PASSWORD_DB.
        assertEquals(ALICE, chat.getStringExtra("receiverTele"));
        assertEquals(MASTER, chat.getStringExtra("PASSWORD_DB"));
    }

    @Test
    public void addDialogAddsAndRemovesDeviceContacts() {
        shadowOf(main).clickMenuItem(R.id.menuitem_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The add dialog's view is a LinearLayout with the search field first and the contact list
        // second.
        LinearLayout layout = (LinearLayout) ((ShadowAlertDialog) shadowOf(dialog)).getView();
        EditText search = (EditText) layout.getChildAt(0);
        ListView contacts = (ListView) layout.getChildAt(1);
        assertEquals(2, contacts.getAdapter().getCount());
        // Checks must survive filtering: Alice is checked, the filter "bo" narrows to Bob, who is
        // checked, and with the filter cleared Alice is unchecked, leaving only Bob chosen.
        CheckBox alice = check(contacts, 0);
        alice.setChecked(true);
        search.setText("bo");
        assertEquals(1, contacts.getAdapter().getCount());
        check(contacts, 0).setChecked(true);
        search.setText("");
        alice.setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK adds only the checked contact, with the first-run chat password; Alice, unchecked,
        // gets no password.
        assertEquals(List.of("Bob|+15557654321|0|"), rows(tab(1)));
        assertEquals("ChangeMePlease60#", db.getPassword("+15557654321"));
        assertEquals(null, db.getPassword(ALICE));

        shadowOf(main).clickMenuItem(R.id.menuitem_add);
        contacts = (ListView) ((LinearLayout) ((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getView()).getChildAt(1);
        // Alice's checked row is passed back as convertView for Bob's position; binding Bob into
        // it must leave his stored name unchanged.
        View aliceRow = contacts.getAdapter().getView(0, null, contacts);
        ((CheckBox) aliceRow.findViewById(R.id.checkBox1)).setChecked(true);
        contacts.getAdapter().getView(1, aliceRow, contacts);
        assertEquals("Bob", db.getName("+15557654321"));
    }

    static CheckBox check(ListView list, int position) {
        // Each call builds a new row, so the CheckBox returned is a fresh view.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox1);
    }

    @Test
    public void cloudTabListsFiltersRefreshesAndOpensTheCloudChat() {
        String token = "token-of-carol-0123456789";
        // Cloud contacts are kept in TABLE_GCM_PHONE_BOOK keyed by token, and the GCM broadcast
        // naming the sender token refreshes tab 2.
        db.addPhoneNumber("TABLE_GCM_PHONE_BOOK", token, "Carol");
        db.addPassword("TABLE_TOKEN_PASSWORDS", token, "Carol", "ChangeMePlease60#");
        db.addGcmMessage(token, "incoming_message", "cipher", "1700000000000", "ChangeMePlease60#");
        main.sendBroadcast(new Intent(Configuration.INTENT_ACTION_GCM).putExtra("SMS_SenderTele", token));
        idle();
        // A cloud row shows the token as its number and 1 unread, but unlike an SMS row its time
        // is empty.
        assertEquals(List.of("Carol|" + token + "|1|"), rows(tab(2)));

        // A query that matches no name empties the list, and "car" brings Carol back for the click
        // at position 0.
        search("dave");
        assertEquals(0, tab(2).getAdapter().getCount());
        search("car");

        shadowOf(tab(2)).performItemClick(0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        // Cloud contacts open GcmMessageDisplay instead of MessageDisplay.
        assertEquals(GcmMessageDisplay.class.getName(), chat.getComponent().getClassName());
        assertEquals(token, chat.getStringExtra("receiverTele"));
    }
}
