package com.landetor.android.fragments;

import android.support.v4.app.Fragment;

import com.landetor.android.Configuration;
import com.landetor.android.DatabaseHandler;
import com.landetor.android.GcmMessageDisplay;
import com.landetor.android.R;

/**
 * Tab 2: the cloud contacts, each a token with its identity, and their unread count. A tap opens
 * the cloud chat.
 */
public class RegIdFragment extends PhoneBookFragment {

	public static Fragment newInstance() {
		return new RegIdFragment();
	}

	@Override
	int layout() {
		return R.layout.reg_id_fragment;
	}

	@Override
	String phoneBookTable() {
		return Configuration.TABLE_GCM_PHONE_BOOK;
	}

	@Override
	String messagesTable() {
		return Configuration.TABLE_GCM_MESSAGES;
	}

	@Override
	Class<?> chat() {
		return GcmMessageDisplay.class;
	}

	@Override
	String[] refreshActions() {
		return new String[] { Configuration.REFRESH_GCM_PHONEBOOK, Configuration.INTENT_ACTION_GCM };
	}

	@Override
	String lastMessageTime(DatabaseHandler db, String token) {
		return "";
	}
}
