/*
 * Hosts a three-page encrypted messaging screen whose action-bar tabs and swipeable pager stay in
 * step, and asks for the password again when the app returns after more seconds away than the
 * stored INACTIVITY limit. Menu items open dialogs for the master chat password, the identity, the
 * inactivity period, a cloud self-test and two contact pickers. Both pickers fill the shared names
 * and phonenumbers lists, one from device contacts and one from a server listing, and MyAdapter
 * turns each checkbox change into phone-book and password rows through DatabaseHandler.
 * SMSReceiver tracks sent and delivered status and stores texts from known numbers, handing
 * unknown senders to MessageReceiver, which enrols them. The static password_db and preferences
 * fields carry the database password and settings to the static receiver and the notification
 * code.
 */
package com.landetor.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.landetor.android.adapter.TabsPagerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	/**
	 * Static and read by MyAdapter and onPrepareOptionsMenu; its current index (0, 1 or 2) decides
	 * which menu items show and which tables a checkbox writes to.
	 */
	public static ViewPager viewPager;
	/**
	 * Holds the self-test dialog built by the check menu item, so MessageReceiver can find its
	 * identity and token views and colour them green.
	 */
	Dialog dialog = null;
	MyAdapter contactAdapter;
	/**
	 * Parallel lists shared by getAllContacts, LongOperation and MyAdapter: entry i of names pairs
	 * with entry i of phonenumbers, which holds a phone number or a registration token depending
	 * on the picker. Each load or filter clears and refills both together to keep the indexes
	 * aligned.
	 */
	List<String> names = new ArrayList<String>();
	List<String> phonenumbers = new ArrayList<String>();
	public static TabsPagerAdapter mAdapter;
	private ActionBar actionBar;
	// Tab titles
	private String[] tabs = { "TEXT ENCRYPTOR", "SECURE SMS CHAT",
			"SECURE MESSAGING" };
	/**
	 * Database password taken from the launch intent; static so the static SMSReceiver and
	 * sendNotification can open DatabaseHandler and relaunch with it.
	 */
	public static String password_db;
	/**
	 * Static copy of the "SECURE_SMS" preferences, assigned in onCreate and read by
	 * MessageReceiver and both inactivity checks.
	 */
	static SharedPreferences preferences;
	/**
	 * Length of the untrimmed search text; the filters keep only names at least this long, so a
	 * search of " al " (length 4) drops "Al" even though it contains "al".
	 */
	int textlength = 0;
	String DATABASE_FILE_PATH = new File(Environment.getDataDirectory()
			.getAbsolutePath() + File.separator + "SECURE_MESSAGING")
			.toString();
	private Context context = this;
	/**
	 * Set in onPause, so onResume runs the inactivity check only after a real pause and not on the
	 * first start.
	 */
	boolean backround = false;
	long time_activity = System.currentTimeMillis();
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	public final static int REGISTER_ON_GCM = 5;
	public final static int SETTINGS_ADD_GCM_PHONE_NUMBER = 7;
	public final static int ENCRYPTION_PASSWORD = 1;
	private static final int SETTINGS_ADD_PHONE_NUMBER = 14;
	/**
	 * Registered in onResume for the self-test and unknown-SMS actions and unregistered in
	 * onDestroy.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();
	public SMSReceiver smsReceiver = new SMSReceiver();
	private PasswordValidator passwordValidator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		preferences = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
		Intent in = getIntent();
		// Without a TAB extra the pager opens on page 1, the SMS chat tab.
		int tabposition = in.getIntExtra("TAB", 1);
		password_db = in.getStringExtra("PASSWORD_DB");

		// Elapsed whole seconds since the TIME extra, truncated by integer division, are compared
		// with the stored limit. With no TIME extra the default is the current time, so elapsed is
		// 0 and nothing is asked; a notification built 600 s earlier with a 300 s limit gives 600
		// > 300 and prompts.
		if ((System.currentTimeMillis() - in.getLongExtra("TIME",
				System.currentTimeMillis())) / 1000 > preferences
				.getInt("INACTIVITY", Configuration.INACTIVITY_TIME)) {
			new Functions(this).verifyPasswordDialog(this, password_db);
		}

		SharedPreferences.Editor edit = preferences.edit();

		// Keeps the screen on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The identity dialog opens when no identity has been saved or Firebase has no instance
		// token yet.
		if (preferences.getString("IDENTITY", null) == null | FirebaseInstanceId.getInstance().getToken()== null) {
			showRegistrationMenu();
		}

		// The block cipher mode is rewritten to CBC on every start, replacing any earlier value.
		edit.putString("PREFERENCES_BLOCK_CIPHER_MODE", "CBC");
		edit.commit();

		viewPager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();

		Bundle _bundle = new Bundle();
		_bundle.putString("PASSWORD_DB", password_db);

		// The pager adapter gets the database password in a bundle.
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), _bundle);

		viewPager.setAdapter(mAdapter);

		// With three pages a limit of 3 keeps every page's fragment alive while swiping.
		viewPager.setOffscreenPageLimit(3);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Adding Tabs
		for (String tab_name : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}
		actionBar.setSelectedNavigationItem(1);
		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					// Page-to-tab half of the sync; onTabSelected does tab-to-page.
					@Override
					public void onPageSelected(int position) {
						// on changing the page
						// make respected tab selected
						actionBar.setSelectedNavigationItem(position);
					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					public void onPageScrollStateChanged(int arg0) {
					}
				});
		// Runs after the page listener is attached, so the tab bar follows the requested page.
		viewPager.setCurrentItem(tabposition);
	}// End of onCreate

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (backround) {

			Log.i("XXX",
					"MAINACTIVITY_RESUME_FROM_BACKGROUND: INACTIVITY DURATION "
							+ Long.toString((System.currentTimeMillis() - time_activity) / 1000)
							+ " secs");
			// Example: paused, then resumed 400 s later with a 300 s limit gives 400 > 300, and
			// the password dialog opens unless getFlag reports true.
			if ((System.currentTimeMillis() - time_activity) / 1000 > preferences
					.getInt("INACTIVITY", Configuration.INACTIVITY_TIME)) {
				Functions function = new Functions(MainActivity.this);
				boolean flag = function.getFlag();
				if (!flag) {
					function.verifyPasswordDialog(MainActivity.this,
							password_db);
				}
			}
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INTENT_ACTION_GCM_TEST");
		intentFilter.addAction("INTENT_ACTION_SMS_UNKNOWN");
		// Registered again on each resume.
		registerReceiver(messageReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		backround = true;
		// Pause moment in milliseconds, the start of the inactivity interval checked in onResume.
		time_activity = System.currentTimeMillis();
		Log.i("XXX", "MAINACTIVITY_PAUSE");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// For every id but ENCRYPTION_PASSWORD the dialog is shown here and null is returned, so
		// showDialog caches nothing and rebuilds it on each call; the password dialog is returned,
		// so the framework caches and reuses it.
		switch (id) {
		case SETTINGS_ADD_PHONE_NUMBER:

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final EditText editText = new EditText(this);
			final ListView listview = new ListView(this);
			editText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.search_icon, 0, 0, 0);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);

			layout.addView(editText);
			layout.addView(listview);
			builder.setView(layout);

			// Loads every device contact first, because MyAdapter sizes its check states from the
			// lists when constructed.
			getAllContacts(getContentResolver(), null);
			contactAdapter = new MyAdapter();
			listview.setAdapter(contactAdapter);

			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence chars, int start,
						int before, int count) {
					editText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.search_icon, 0, 0, 0);
					// Each keystroke re-queries all contacts with the whole text as filter and
					// installs a fresh adapter, which starts with every box unchecked.
					textlength = editText.getText().length();
					getAllContacts(getContentResolver(), editText.getText()
							.toString());
					listview.setAdapter(new MyAdapter());
				}// END OF ONTEXTCHANGED

				public void afterTextChanged(Editable s) {
				}// END OF AFTERTEXTCHANGED

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
			});

			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK only broadcasts REFRESH_PHONEBOOK; rows were already written as
							// each box changed.
							Intent intent = new Intent("REFRESH_PHONEBOOK");
							intent.putExtra("Refresh", "Refresh");
							sendBroadcast(intent);
						}
					});

			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			builder.show();
			return null;

		case SETTINGS_ADD_GCM_PHONE_NUMBER:

			// Starts the download; LongOperation opens its own picker when the response arrives.
			fetchData(null);
			return null;

		case REGISTER_ON_GCM:

			showRegistrationMenu();
			return null;

		case ENCRYPTION_PASSWORD:

			final DatabaseHandler db = DatabaseHandler.getInstance(
					getApplicationContext(), password_db);
			SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);

			LayoutInflater inflater = LayoutInflater.from(this);
			View dialoglayout = inflater.inflate(
					R.layout.server_address_entry_dialog, null);
			final EditText server_address_edit = (EditText) dialoglayout
					.findViewById(R.id.server_address_edit);
			// Filled with the current master chat password only when the dialog is first created;
			// later showDialog calls reuse this same dialog and field.
			server_address_edit.setText(db.getPasswordForToken("PASSWORD_CHAT"));
			AlertDialog.Builder ad = new AlertDialog.Builder(this);

			ad.setTitle("Change Master Chat Password")
					.setView(dialoglayout)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									String address = server_address_edit
											.getText().toString();
									// Empty input reopens the dialog. Nonempty input is saved only
									// if PasswordValidator accepts it; otherwise the field is
									// cleared and a weak-password alert appears whose OK reopens
									// the dialog.
									if (address != null && address.length() > 0) {
										passwordValidator = new PasswordValidator();
										if (passwordValidator.validate(address))
										{
											db.updatePasswordForToken(
													"TABLE_TOKEN_PASSWORDS",
													"PASSWORD_CHAT", address);
										} else {
											server_address_edit.setText("");
											AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
													.setMessage(
															R.string.alert_weak_password)
													.setPositiveButton(
															R.string.alert_dialog_ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	showDialog(ENCRYPTION_PASSWORD);
																}
															}).create();
											alert.show();
										}

									} else {
										showDialog(ENCRYPTION_PASSWORD);
									}
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});
			return ad.create();

		default:
		}
		return null;
	}// end of show dialog

	/**
	 * Asks for the identity, prefilled with the stored one, in a dialog that back or an outside
	 * touch cannot close. Confirming nonempty text saves it with REGISTERED false and passes the
	 * current Firebase token to Functions.sendRegistrationToServer; with no token yet it only
	 * calls getToken again. Empty text closes the dialog without saving.
	 */
	private void showRegistrationMenu() {
		checkPlayServices();
		String identity = preferences.getString("IDENTITY", null);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialoglayout = inflater.inflate(R.layout.identity_entry_dialog,
				null);
		final EditText server_address_edit = (EditText) dialoglayout
				.findViewById(R.id.server_address_edit);
		TextView username_edit = (TextView) dialoglayout
				.findViewById(R.id.username_view);

		if (identity != null) {
			server_address_edit.setText(preferences
					.getString("IDENTITY", null));
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Set your identity")
				.setView(dialoglayout)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								String address = server_address_edit.getText()
										.toString();
								if (address != null && address.length() > 0) {
									SharedPreferences preferences = getSharedPreferences(
											"SECURE_SMS", Context.MODE_PRIVATE);
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString("IDENTITY", address);
									edit.putBoolean("REGISTERED", false);
									edit.commit();

									String token = FirebaseInstanceId
											.getInstance().getToken();
									if (token != null) {

										new Functions(MainActivity.this)
												.sendRegistrationToServer(token);
									} else {
										FirebaseInstanceId.getInstance()
												.getToken();
									}
								}
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
							}
						});
		AlertDialog alert = ad.create();
		alert.show();

	}

	// save the current state of activity
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}// End of onSaveInstanceState

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}// End of onRestoreInstanceState

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Every change of the search text goes out as an INTENT_SEARCH broadcast with a "Search"
		// extra; returning false leaves the default handling in place.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menuitem_search)
				.getActionView();
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		searchView.setQueryHint("");

		// Broadcast every change of the search text
		SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				Intent intent = new Intent("INTENT_SEARCH");
				intent.putExtra("Search", newText);
				sendBroadcast(intent);
				return false;
			}


			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		};
		searchView.setOnQueryTextListener(textChangeListener);
		return true;
	}

	/**
	 * Page 0 hides all six items, page 1 shows password, add and search, and page 2 shows all but
	 * add. Any other index leaves visibility unchanged, and a null pager counts as page 0.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item_pass = menu.findItem(R.id.menuitem_password);
		MenuItem item_add = menu.findItem(R.id.menuitem_add);
		MenuItem item_search = menu.findItem(R.id.menuitem_search);
		MenuItem item_register = menu.findItem(R.id.menuitem_register);
		MenuItem item_refresh_gcm_database = menu
				.findItem(R.id.menuitem_refresh_gcm_database);
		MenuItem item_check = menu.findItem(R.id.menuitem_check);
		int viewpager_position;
		if (viewPager != null) {
			viewpager_position = viewPager.getCurrentItem();
		} else {
			viewpager_position = 0;
		}
		if (viewpager_position == 0) {
			item_pass.setVisible(false);
			item_add.setVisible(false);
			item_search.setVisible(false);
			item_refresh_gcm_database.setVisible(false);
			item_check.setVisible(false);
			item_register.setVisible(false);
		} else if (viewpager_position == 1) {
			item_pass.setVisible(true);
			item_add.setVisible(true);
			item_search.setVisible(true);
			item_refresh_gcm_database.setVisible(false);
			item_check.setVisible(false);
			item_register.setVisible(false);
		}

		else if (viewpager_position == 2) {
			item_pass.setVisible(true);
			item_add.setVisible(false);
			item_search.setVisible(true);
			item_register.setVisible(true);
			item_refresh_gcm_database.setVisible(true);
			item_check.setVisible(true);
		}

		else {
		}
		return true;
	}

	/**
	 * Each id is tested in turn; only about and add return true directly, the others fall through
	 * to the superclass call.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menuitem_refresh_gcm_database) {
			showDialog(SETTINGS_ADD_GCM_PHONE_NUMBER);

		}

		if (item.getItemId() == R.id.menuitem_register) {
			showDialog(REGISTER_ON_GCM);

		}

		if (item.getItemId() == R.id.menuitem_password) {
			showDialog(ENCRYPTION_PASSWORD);// Change password

		}

		if (item.getItemId() == R.id.menuitem_quit) {
			finish();// quit
		}
		if (item.getItemId() == R.id.menuitem_about) {// about
			FragmentManager fm = getSupportFragmentManager();
			AboutDialogFragment aboutDialogfragment = new AboutDialogFragment();
			// The retained fragment survives configuration changes instead of being recreated.
			aboutDialogfragment.setRetainInstance(true);
			aboutDialogfragment.show(fm, "fragment_name");

			return true;
		}

		if (item.getItemId() == R.id.menuitem_add) {// add
			showDialog(SETTINGS_ADD_PHONE_NUMBER);// Add a contact
			return true;
		}

		if (item.getItemId() == R.id.menuitem_setting) {
			final SharedPreferences preferences = getSharedPreferences(
					"SECURE_SMS", Context.MODE_PRIVATE);
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialoglayout = inflater.inflate(
					R.layout.inactivity_timer, null);

			final EditText inactivity_edit = (EditText) dialoglayout.findViewById((R.id.inactivity_edit));

			// Prefilled with the stored limit in seconds, or Configuration.INACTIVITY_TIME when
			// none is stored.
			inactivity_edit.setText(Integer.toString(preferences
					.getInt("INACTIVITY", Configuration.INACTIVITY_TIME)));

			AlertDialog alert = new AlertDialog.Builder(this)
			.setTitle("Set Inactivity Period")
			.setView(dialoglayout)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									SharedPreferences.Editor edit = preferences.edit();
									try {
										// A value of 0 makes any absence of one second or more
										// prompt, since elapsed whole seconds must only exceed the
										// limit.
										edit.putInt("INACTIVITY",
												Integer.parseInt(inactivity_edit
														.getText().toString()));
									} catch (NumberFormatException e) {
										// an empty or overlong field keeps the period
									}
									edit.commit();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			alert.show();
		}

		if (item.getItemId() == R.id.menuitem_check) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialoglayout = inflater.inflate(
					R.layout.gcm_identity_display, null);

			TextView edit = (TextView) dialoglayout
					.findViewById((R.id.identity_edit));
			TextView edit1 = (TextView) dialoglayout
					.findViewById((R.id.token_edit));

			// Shows "Null" when no identity is stored.
			String preference = preferences.getString("IDENTITY",
					null) == null ? "Null" : preferences.getString(
					"IDENTITY", null);
			edit.setText(preference);
			String token = FirebaseInstanceId.getInstance()
					.getToken()== null ? "Null" : FirebaseInstanceId.getInstance()
					.getToken();
			edit1.setText(token);

			dialog = new AlertDialog.Builder(this)
					.setTitle("Cloud Mesaging Identity")
					.setView(dialoglayout)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			// Sends a self-test to this device's own token with text identity, newline,
			// "SELF_TEST_MESSAGE"; with no saved identity, string concatenation writes "null" in
			// its place.
			sendGCM(FirebaseInstanceId.getInstance()
					.getToken(), preferences.getString(
					"IDENTITY", null)
					+ "\n" + "SELF_TEST_MESSAGE");

		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Plays the click sound and posts message to registrationToken on a background thread through
	 * GcmSender, passing this device's own token as the third argument. An empty message does
	 * nothing, not even the sound. A null own token yields a null result and a "Not Registered
	 * with GCM" toast; a JSON reply whose success count is not 1 shows the raw reply.
	 */
	private void sendGCM(final String registrationToken, String message) {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.click);
		if (message.length() > 0) {
			if (mp != null) {
				mp.setOnCompletionListener(GcmReceiver.RELEASE);
				mp.start();
			}
			AsyncTask<String, Void, String> sendTask = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					GcmSender sender = new GcmSender();
					String response = null;
					String token = FirebaseInstanceId.getInstance()
							.getToken();
					if (token != null) {
						try {
							response = sender.send(registrationToken,
									params[0], token);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return response;
				}

				protected void onPostExecute(String result) {
					if (result == null) {
						Toast.makeText(getApplicationContext(),
								"Not Registered with GCM", Toast.LENGTH_LONG)
								.show();

					} else {
						try {
							JSONObject parentObject = new JSONObject(result);
							Integer status = parentObject.getInt("success");
							if (status != 1) {
								Toast.makeText(getApplicationContext(), result,
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			sendTask.execute(message);
		}
	}

	/**
	 * Runs LongOperation with the registry address as urls[0] and search as urls[1]; a null search
	 * lists every entry.
	 */
	public void fetchData(String search) {
		new LongOperation().execute(
				"http://registry.example/fcm/userdata.php", search, "", "");
	}

	/**
	 * Downloads the registered-user list, fills names with user names and phonenumbers with
	 * registration tokens, then opens a checkbox picker over them. namesCloned and
	 * phonenumbersCloned keep the downloaded entries so the picker's filter can rebuild the shared
	 * lists on each keystroke without another request.
	 */
	public class LongOperation extends
			AsyncTask<String, Void, String> {
		ArrayList<String> namesCloned;
		ArrayList<String> phonenumbersCloned;
		private String error = null;
		/**
		 * Built on the activity's context, shown in onPreExecute and dismissed first in
		 * onPostExecute.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(MainActivity.this.context);
		String data = "";
		int sizeData = 0;
		String searchString = null;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Getting registered users ..");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			searchString = urls[1];

			BufferedReader reader = null;
			String resultJson = "";

			try {
				URL url = new URL(urls[0]);
				URLConnection conn = url.openConnection();
				// Enabling output makes the HTTP request a POST carrying the fixed body below.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(
						conn.getOutputStream());

				wr.write("this string can be anything");
				wr.flush();

				// Get the server response

				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));

				StringBuilder sb = new StringBuilder();
				String line = null;

				// Read Server Response
				while ((line = reader.readLine()) != null) {
					// Append server response in string
					sb.append(line + "\n");
				}

				// Append Server Response To Content String
				resultJson = sb.toString();
				return resultJson;
			} catch (Exception e) {
				// Any failure keeps its message and returns "", so onPostExecute skips parsing and
				// leaves both lists empty.
				error = e.getMessage();
			} finally {

				try {

					reader.close();
				} catch (Exception ex) {
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Cleared before parsing, so a failed request shows an empty picker and a parse error
			// midway shows the entries read so far.
			MainActivity.this.names.clear();
			MainActivity.this.phonenumbers.clear();
			if (error == null) {

				try {

					JSONObject rootObj = new JSONObject(result);

					// Expects an object whose "Android" array holds entries with "name" and
					// "regid"; optString gives "" for a missing key.
					JSONArray arrData = rootObj.getJSONArray("Android");

					for (int i = 0; i < arrData.length(); i++) {
						String name = "";
						String token = "";

						JSONObject obj = arrData.getJSONObject(i);
						name = obj.optString("name");
						token = obj.optString("regid");

						if (searchString != null) {
							if ((MainActivity.this.textlength <= name.length())&& ((name.toLowerCase()).contains(searchString.trim().toLowerCase()))) {
								MainActivity.this.names.add(name);
								MainActivity.this.phonenumbers.add(token);
							}
						} else {
							MainActivity.this.names.add(name);
							MainActivity.this.phonenumbers.add(token);
						}
						// Snapshots are retaken after each entry, so they end holding every kept
						// entry; an empty array leaves them null, and the filter then adds
						// nothing.
						namesCloned = new ArrayList<String>(MainActivity.this.names);
						phonenumbersCloned = new ArrayList<String>(MainActivity.this.phonenumbers);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

			final EditText editText = new EditText(MainActivity.this);
			final ListView listview = new ListView(MainActivity.this);

			editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_icon, 0, 0, 0);

			LinearLayout layout = new LinearLayout(MainActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(editText);
			layout.addView(listview);
			builder.setView(layout);

			contactAdapter = new MyAdapter();
			listview.setAdapter(contactAdapter);

			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence chars, int start,
										  int before, int count) {
					editText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.search_icon, 0, 0, 0);
					textlength = editText.getText().length();
					// Filters the snapshots, not a new download, and copies name and token with
					// the same index j so the pairs stay aligned.
					searchString = editText.getText().toString();

					MainActivity.this.names.clear();
					MainActivity.this.phonenumbers.clear();
					if(namesCloned != null && !namesCloned.isEmpty()){
						for (int j = 0; j < namesCloned.size(); j++) {
							String displayName = namesCloned.get(j);
							if (searchString != null) {
								if ((MainActivity.this.textlength <= displayName.length()) && ((displayName.toLowerCase()).contains(searchString.trim().toLowerCase()))) {
									MainActivity.this.names.add(displayName);
									MainActivity.this.phonenumbers.add(phonenumbersCloned.get(j));
								}
							} else {
								MainActivity.this.names.add(displayName);
								MainActivity.this.phonenumbers.add(phonenumbersCloned.get(j));
							}
						}
					}
					listview.setAdapter(new MyAdapter());
				}// END OF ONTEXTCHANGED

				public void afterTextChanged(Editable s) {
				}// END OF AFTERTEXTCHANGED

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}
			});

			builder.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK only broadcasts REFRESH_GCM_PHONEBOOK; rows were written as each
							// box changed.
							Intent intent = new Intent("REFRESH_GCM_PHONEBOOK");
							intent.putExtra("Refresh", "Refresh");
							sendBroadcast(intent);
						}
					});

			builder.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

			builder.show();
		}
	}

	/**
	 * Clears and refills names and phonenumbers from the device's phone rows, one entry per phone
	 * number, so a contact with two numbers appears twice. A non-null search keeps names at least
	 * textlength long whose lower-cased form contains the trimmed, lower-cased search; a null
	 * search keeps every row.
	 */
	public void getAllContacts(ContentResolver cr, String search) {
		names.clear();
		phonenumbers.clear();
		Cursor phones = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);
		while (phones.moveToNext()) {
			String name = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			if (search != null) {
				if ((textlength <= name.length())
						&& ((name.toLowerCase()).contains(search.trim()
							.toLowerCase()))) {
					names.add(name);
					phonenumbers.add(phoneNumber);
				}
			} else {
				names.add(name);
				phonenumbers.add(phoneNumber);
			}
		}
		phones.close();
	}

	/**
	 * Static, so it reaches the database only through the static password_db. It handles sent
	 * results, delivery reports, incoming texts and SIM state changes by exact action match, and
	 * ignores any broadcast without extras.
	 */
	public static class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extraBundle = intent.getExtras();
			if (extraBundle == null)
				return;

			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals("com.landetor.android.SMS_SENT")) {
				Boolean b = false;
				String result = "";
				int id = 0;
				if (extraBundle != null) {
					id = extraBundle.getInt("primary_key");
				}
				// RESULT_OK marks the row status 1 and returns; the four listed errors show a
				// toast; any other code returns silently.
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						DatabaseHandler db = DatabaseHandler.getInstance(context,
								password_db);
						db.updateRow("TABLE_MESSAGES", id, 1);
						return;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						result = "Transmission failed";
						b = true;
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						result = "Radio off";
						b = true;
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						result = "No PDU defined";
						b = true;
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						result = "No service";
						b = true;
						break;
					default:
						return;
				}
				if (b) {
					Toast t = Toast.makeText(context, result, Toast.LENGTH_LONG);
					t.show();
				}
			}
			if (action.equals("com.landetor.android.SMS_DELIVERED")) {
				int id = 0;
				if (extraBundle != null) {
					id = extraBundle.getInt("primary_key");
				}
				DatabaseHandler db = DatabaseHandler.getInstance(context,
						password_db);
				// Delivery advances status 1 to 2 and 2 to 3; any other status stays as it is.
				int status = db.getSentStatus("TABLE_MESSAGES", id);
				if (status == 1) {
					db.updateRow("TABLE_MESSAGES", id, 2);
				} else if (status == 2) {
					db.updateRow("TABLE_MESSAGES", id, 3);
				}
			}
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				MediaPlayer mp = MediaPlayer
						.create(context, R.raw.incoming_message);
				Bundle bundle = intent.getExtras();

				SmsMessage[] msgs = null;
				String msg_time = "";
				String msg_from = "";
				String msg_body = "";
				if (bundle != null) {
					// ---retrieve the SMS message received---
					Object[] pdus = (Object[]) bundle.get("pdus");

					msgs = new SmsMessage[pdus.length];

					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						if (i == 0) {
							msg_from = msgs[i].getOriginatingAddress();
						}

						msg_body = msg_body + msgs[i].getMessageBody();
					}

					DatabaseHandler db = DatabaseHandler.getInstance(context,
							password_db);

					// Keeps only +, digits, * and #: "+91 98765-43210" becomes "+919876543210" (13
					// chars) and passes, while a short code such as "12345" fails the length check
					// and is dropped with nothing stored or broadcast.
					String phone = msg_from.replaceAll("[^+0-9*#]", "");
					if (phone.length() >= 10) {
						if (db.checkRecvSMSStatus(phone)) {

							String display_string = db.getName(msg_from)+ " : "	+ msg_from;
							MainActivity.sendNotification(context,
									"Incoming Message Received", display_string);

							// When the broadcast is ordered this stops lower-priority receivers
							// from getting the text.
							this.abortBroadcast();

							if (mp != null) {
								mp.setOnCompletionListener(GcmReceiver.RELEASE);
								mp.start();
							}

							Long msg_timestamp = System.currentTimeMillis();
							msg_time = Long.toString(msg_timestamp);
							String encryption_password = db
									.getPassword(msg_from);
							db.addMessage(msg_from, "incoming_message",
									msg_body, msg_time, encryption_password);
							Intent new_intent = new Intent("INTENT_ACTION");
							new_intent.putExtra("SMS_Time", msg_timestamp);
							new_intent.putExtra("SMS_Message", msg_body);
							new_intent.putExtra("SMS_SenderTele",
									msg_from);
							context.sendBroadcast(new_intent);
						} else {
							/**
							 * UNKNOWN Number
							 */
							Intent new_intent = new Intent(
									"INTENT_ACTION_SMS_UNKNOWN");
							new_intent.putExtra("SMS_Message", msg_body);
							new_intent.putExtra("SMS_SenderTele",
									msg_from);
							context.sendBroadcast(new_intent);

						}
					}
				}
			}
			// Only logs the change.
			if (action.equalsIgnoreCase("android.intent.action.SIM_STATE_CHANGED")) {
				Log.d("SimChangedReceiver", "--> SIM state changed <--");

			}

		}
	};

	/**
	 * Inner, not static, because it uses dialog, getApplicationContext and getNameFromNumber of
	 * the running activity.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extraBundle = intent.getExtras();
			if (extraBundle == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals("INTENT_ACTION_GCM_TEST")) {
				String sms_message = extraBundle.getString("SMS_Message");
				// compareTo returns 0 only for an exact match, so only the bare self-test text
				// recolours the views.
				if (sms_message.compareTo("SELF_TEST_MESSAGE") == 0) {
					TextView token = (TextView) dialog
							.findViewById((R.id.token_edit));

					TextView identity = (TextView) dialog
							.findViewById((R.id.identity_edit));
					if (token != null) {
						token.setTextColor(Color.GREEN);
					}
					// A missing REGISTERED key counts as true here.
					if (preferences.getBoolean("REGISTERED", true)) {
						identity.setTextColor(Color.GREEN);
					}
				}
			}

			if (action.equals("INTENT_ACTION_SMS_UNKNOWN")) {

				DatabaseHandler db = DatabaseHandler.getInstance(
						getApplicationContext(), password_db);

				Long time_msg = System.currentTimeMillis();
				String sms_senderTele = extraBundle.getString("SMS_SenderTele");
				String sms_message = extraBundle.getString("SMS_Message");
				String msg_time = Long.toString(time_msg);
				// A new unknown sender gets the master chat password as its SMS password.
				String encryption_password = db.getPasswordForToken("PASSWORD_CHAT");
				Intent new_intent = new Intent("REFRESH_PHONEBOOK");
				String name = getNameFromNumber(sms_senderTele);
				db.addPassword("TABLE_SMS_PASSWORDS", sms_senderTele, name,
						encryption_password);
				// Read back after addPassword, so the message is stored with whatever password the
				// table now holds for this number.
				encryption_password = db.getPassword(sms_senderTele);
				db.addMessage(sms_senderTele, "incoming_message", sms_message,
                        msg_time, encryption_password);


				new_intent.putExtra("SMS_Time", time_msg);
				new_intent.putExtra("SMS_Message", sms_message);
				new_intent.putExtra("SMS_SenderTele", sms_senderTele);
				// Enrols the sender in the SMS phone book under its contact name or "UNKNOWN"
				// before the refresh broadcast, which carries the message extras.
				db.addPhoneNumber("TABLE_PHONE_BOOK", sms_senderTele, name);
				context.sendBroadcast(new_intent);
			}
		}
	};

	/**
	 * Shows names[i] over phonenumbers[i] with a checkbox. Check marks live in mCheckStates keyed
	 * by row position and start unchecked in each new adapter; the lists are read live, so they
	 * must not change while the adapter is shown without a new adapter or a notify.
	 */
	class MyAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		LayoutInflater mInflater;
		private SparseBooleanArray mCheckStates;

		MyAdapter() {
			mCheckStates = new SparseBooleanArray(names.size());
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null) {
				vi = mInflater.inflate(R.layout.row, null);
			}
			TextView text = (TextView) vi.findViewById(R.id.textView1);
			TextView text1 = (TextView) vi.findViewById(R.id.textView2);
			CheckBox cb1 = (CheckBox) vi.findViewById(R.id.checkBox1);
			text.setText(names.get(position));
			text1.setText(phonenumbers.get(position));
			// The tag lets onCheckedChanged find the row position of the box that changed.
			cb1.setTag(position);
			// a recycled row's box must not report its new state as a check
			cb1.setOnCheckedChangeListener(null);
			cb1.setChecked(mCheckStates.get(position, false));
			cb1.setOnCheckedChangeListener(this);

			// Even and odd rows alternate backgrounds.
			if (position % 2 == 0) {
				vi.setBackgroundResource(R.drawable.background_adapter_even);
			} else {
				vi.setBackgroundResource(R.drawable.background_adapter_odd);
			}
			return vi;
		}

		public boolean isChecked(int position) {
			return mCheckStates.get(position, false);
		}

		public void setChecked(int position, boolean isChecked) {
			mCheckStates.put(position, isChecked);
			// Redraws so the box shows the new state; onCheckedChanged only stores, since the box
			// already shows it.
			notifyDataSetChanged();
		}

		public void toggle(int position) {
			setChecked(position, !isChecked(position));
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			mCheckStates.put(position, isChecked);
			DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
			// The target tables follow the page showing when the box changes: page 1 is the SMS
			// book, page 2 the GCM book, and page 0 only records the mark.
			int index = viewPager.getCurrentItem();
			if (isChecked) {
				if (index == 1) {
					db.addPhoneNumber("TABLE_PHONE_BOOK",
							phonenumbers.get(position), names.get(position));
					String encryption_password = db.getPasswordForToken("PASSWORD_CHAT");
					db.addPassword("TABLE_SMS_PASSWORDS",
							phonenumbers.get(position), names.get(position),
							encryption_password);
				} else if (index == 2) {
					db.addPhoneNumber("TABLE_GCM_PHONE_BOOK",
							phonenumbers.get(position), names.get(position));
					String encryption_password = db.getPasswordForToken("PASSWORD_CHAT");
					db.addPassword("TABLE_TOKEN_PASSWORDS",
							phonenumbers.get(position), names.get(position),
							encryption_password);
				}
			} else {
				if (index == 1) {
					db.deletePhoneNo("TABLE_PHONE_BOOK",
							phonenumbers.get(position).replaceAll("[^+0-9*#]", ""));
					db.deletePhoneNo("TABLE_SMS_PASSWORDS",
							phonenumbers.get(position).replaceAll("[^+0-9*#]", ""));
				} else if (index == 2) {
					db.deletePhoneNo("TABLE_GCM_PHONE_BOOK",
							phonenumbers.get(position));
					db.deletePhoneNo("TABLE_TOKEN_PASSWORDS",
							phonenumbers.get(position));
				}
			}
		}

	}

	/**
	 * Scans every phone row and returns the display name of the first whose number contains the
	 * given one, or "UNKNOWN". Both sides keep only +, digits, * and #, then their last ten chars
	 * when at least ten long: "+91 98765 43210" becomes "+919876543210" and then "9876543210".
	 */
	public String getNameFromNumber(String number) {
		String name = "UNKNOWN";
		Cursor phones = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null,
				null, null);

		while (phones.moveToNext()) {
			String _number = phones
					.getString(phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			_number = _number.replaceAll("[^+0-9*#]", "");

			if (_number.length() >= 10) {
				_number = _number.substring(_number.length() - 10);
			}

			number = number.replaceAll("[^+0-9*#]", "");
			if (number.length() >= 10) {
				number = number.substring(number.length() - 10);
			}

			// A match is containment, so a number shorter than ten chars matches any contact
			// holding it, and an empty number matches the first row.
			if (_number.contains(number)) {
				name = phones.getString(phones
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				break;
			}
		}
		phones.close();
		return name;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onResume.
		unregisterReceiver(messageReceiver);
	}// End of onDestroy

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Posts a high-priority notification that relaunches this activity in a fresh task with the
	 * current time as TIME and the database password. Notification id 1 replaces any earlier one,
	 * and request code 1 with FLAG_UPDATE_CURRENT refreshes the earlier pending intent's extras,
	 * so TIME is always the latest notification's; onCreate then measures inactivity from that
	 * moment.
	 */
	public static void sendNotification(Context context_notify,
			String message_1, String message_2) {

		Intent intent = new Intent(context_notify, MainActivity.class);
		intent.putExtra("TIME", System.currentTimeMillis());
		intent.putExtra("PASSWORD_DB", password_db);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK

				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context_notify, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context_notify);

		builder.setContentTitle(context_notify.getString(R.string.ApplicationName));

		builder.setContentText(message_1);
		builder.setSubText(message_2);
		// Ongoing keeps it from being swiped away, and auto-cancel removes it once tapped.
		builder.setOngoing(true);
		builder.setTicker("Tracker");
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		Notification notification = builder.build();

		NotificationManager notificationManager = (NotificationManager) context_notify.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, notification);

	}

	/**
	 * Formats in the device's time zone with a trailing space: 0L in a UTC zone and English locale
	 * gives "00:00 Jan 01, 1970 ".
	 */
	public String humanReadableTime(Long time) {
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"HH:mm MMM dd, yyyy ");
		TimeZone tz = TimeZone.getTimeZone(Time.getCurrentTimezone());
		sdf.setTimeZone(tz);
		String timeString = sdf.format(new Date(time));
		return timeString;
	}

	/**
	 * Returns true in every case.
	 */
	private boolean checkPlayServices() {
		return true;
	}
}// End Of MainActivity
