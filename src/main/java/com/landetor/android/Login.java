package com.landetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/*
 * Entry activity: asks the user to set or enter the master database password
 * before the main (tabbed) activity is started.
 */

public class Login extends Activity
{
	// Pref key recording whether the welcome dialog was shown.
	final String welcomeScreenShownPref = "welcomeScreenShown";
	boolean backround = false;
	long time_activity = System.currentTimeMillis();
	String password_db = null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SQLiteDatabase.loadLibs(this);

		SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// //////////////////////////////////////////////////////////
		// General housekeeping. Check for changes and react to them.
		// //////////////////////////////////////////////////////////
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		int versionCode = pInfo.versionCode;

		if (settings.getString("PASSWORD", null) == null) {
			Functions fn = new Functions(this);
			fn.showPasswordDialogLogin(this);
		}
		else{
			Functions fn = new Functions(this);
			fn.verifyPasswordDialogLogin(this);
		}

		boolean oldVersion = settings.getBoolean(version, true);

		// App directory creation on external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "SECURE_MESSAGING").mkdirs();
		}
		else // no external storage mounted: fall back to phone memory
		{
			new File(this.getFilesDir().getParent() + File.separator + "SECURE_MESSAGING").mkdirs();
		}
		if (oldVersion)
		{
			// Mark this version as seen
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(version, false);
			edit.commit();
		}

		// This is a brand-new installation
		Boolean welcomeScreenShown = settings.getBoolean(welcomeScreenShownPref, false);
		if (!welcomeScreenShown)
		{
			// Welcome Note
			new AlertDialog.Builder(this).setIcon(R.drawable.icon_small).setTitle(R.string.whatsNewTitle).setMessage(R.string.whatsNewText).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}).show();

			// record the fact that the welcome dialog was shown.
			SharedPreferences.Editor editor1 = settings.edit();
			editor1.putBoolean(welcomeScreenShownPref, true);
			editor1.commit();
		}
	}

	public void onResume() 
	{
		super.onResume();
		SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
		if (backround){
			// Log session duration
			Log.i("XXX", "LOGIN_RESUME_FROM_BACKGROUND: INACTIVITY DURATION " + Long.toString((System.currentTimeMillis()-time_activity)/1000) + " secs");
			if ((System.currentTimeMillis()-time_activity)/1000 > settings.getInt("INACTIVITY", Configuration.INACTIVITY_TIME))
			{
				Functions obj = new Functions(Login.this);
				// Show Password Dialog
				if (!obj.getFlag())obj.verifyPasswordDialog(Login.this,password_db);
			}
		}
	}
	
	public void onPause() 
	{
		super.onPause();
		backround = true;
		time_activity = System.currentTimeMillis();
		Log.i("XXX","LOGIN_PAUSE");
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}
}
