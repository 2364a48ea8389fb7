/*
 * Lists the contacts of one phone-book table as rows of name, number, unread count and last
 * message time, optionally narrowed by a name search, and opens the chat activity for a tapped
 * row. The receiver is registered when the view is created and unregistered when it is destroyed,
 * and each broadcast it gets rebuilds the list through display(). Package-private hooks (layout,
 * tables, chat class, refresh actions, time text) let RegIdFragment reuse the same flow for cloud
 * contacts, where the "number" is a token and no time is shown.
 */
package com.landetor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.landetor.android.Configuration;
import com.landetor.android.DatabaseHandler;
import com.landetor.android.MainActivity;
import com.landetor.android.MessageDisplay;
import com.landetor.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab 1: the SMS contacts with their unread count and last message time. A tap opens the chat.
 */
public class PhoneBookFragment extends Fragment {

	/**
	 * Null means no filter. It is set only by a search broadcast, and one sent without the
	 * "Search" extra puts it back to null.
	 */
	String search = null;
	ListView listView;

	/**
	 * Every registered action rebuilds the list, but only the search action changes the filter
	 * first.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Configuration.INTENT_SEARCH.equals(intent.getAction())) {
				search = intent.getStringExtra("Search");
			}
			display();
		}
	};

	public static Fragment newInstance() {
		return new PhoneBookFragment();
	}

	/**
	 * The methods from here to lastMessageTime are the hooks that RegIdFragment overrides.
	 */
	int layout() {
		return R.layout.phone_book_fragment;
	}

	String phoneBookTable() {
		return Configuration.TABLE_PHONE_BOOK;
	}

	String messagesTable() {
		return Configuration.TABLE_MESSAGES;
	}

	Class<?> chat() {
		return MessageDisplay.class;
	}

	String[] refreshActions() {
		return new String[] { Configuration.REFRESH_PHONEBOOK, Configuration.INTENT_ACTION };
	}

	/**
	 * The stored time must parse as a long. A contact with no messages gets an empty cell, and the
	 * cast requires the host activity to be MainActivity.
	 */
	String lastMessageTime(DatabaseHandler db, String number) {
		String time = db.getLastMsgTime(number);
		return time == null ? "" : ((MainActivity) getActivity()).humanReadableTime(Long.parseLong(time));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layout(), container, false);
		listView = (ListView) view.findViewById(R.id.phone_book);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Intent intent = new Intent(getActivity(), chat());
				// The row map's "number" value becomes the chat's receiver, which is a token on
				// the cloud tab.
				intent.putExtra("receiverTele", ((Map<?, ?>) parent.getItemAtPosition(position)).get("number").toString());
				// The fragment's arguments must carry the database password, because the chat
				// reopens the database with it.
				intent.putExtra("PASSWORD_DB", getArguments().getString("PASSWORD_DB"));
				startActivity(intent);
			}
		});
		IntentFilter filter = new IntentFilter(Configuration.INTENT_SEARCH);
		for (String action : refreshActions()) {
			filter.addAction(action);
		}
		// Registration must be paired with the unregister in onDestroyView, or a recreated view
		// would register a second receiver.
		getActivity().registerReceiver(receiver, filter);
		// display() needs listView, so it can only run after the view has been found above.
		display();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	public void display() {
		DatabaseHandler db = DatabaseHandler.getInstance(getActivity().getApplicationContext(),
				getArguments().getString("PASSWORD_DB"));
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor cursor = db.getPhoneBook(phoneBookTable());
		while (cursor.moveToNext()) {
			String number = cursor.getString(0);
			String name = cursor.getString(1);
			// The match is case-insensitive and checks only the name, with the search trimmed. For
			// example, " JO " matches "Jon" but not a number containing "jo".
			if (search == null || name.toLowerCase().contains(search.trim().toLowerCase())) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", name);
				row.put("number", number);
				// The unread count is read per contact, so the list costs one query per matching
				// row.
				row.put("unread", db.getUnreadMsg(messagesTable(), number).toString());
				row.put("time", lastMessageTime(db, number));
				rows.add(row);
			}
		}
		// The cursor is closed before the adapter is set, since the rows have already been copied
		// into maps.
		cursor.close();
		// The key order here must line up with the view ids. For example, "unread" fills
		// message_count.
		listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.phone_book_row,
				new String[] { "name", "number", "unread", "time" },
				new int[] { R.id.textView1, R.id.textView2, R.id.message_count, R.id.last_message }));
	}
}
