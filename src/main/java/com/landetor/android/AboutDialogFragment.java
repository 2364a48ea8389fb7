/*
 * Shows an about dialog whose title is the app name followed by the installed version name, looked
 * up from the package manager. The body is one styled text built by appending three paragraphs
 * into a SpannableStringBuilder, each already carrying its own size and colour spans, and then set
 * on the about TextView in a single call.
 */
package com.landetor.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Provides about dialog
 */
public class AboutDialogFragment extends DialogFragment {

  SpannableStringBuilder aboutText;
  SpannableStringBuilder secondText;
  SpannableStringBuilder thirdText;
  SpannableStringBuilder emptyText;
  SpannableStringBuilder spacer;
  SpannableString spannable;

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    View view = layoutInflater.inflate(R.layout.fragment_dialog_about, viewGroup);
    String versionName = "";
    int versionCode = -1;
    PackageInfo packageInfo = null;
    try {
      // Flag 0 asks for no extra package details, since only the version fields are read.
      packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    versionName = packageInfo.versionName;
    versionCode = packageInfo.versionCode;

    // With a versionName of "2.0", for example, the title reads "Secure Messaging 2.0".
    getDialog().setTitle(Configuration.APP_NAME_VERSION + " " + versionName);

    TextView txtAbout = (TextView) view.findViewById(R.id.about);

    aboutText = new SpannableStringBuilder("Secure Messaging is a SMS/Text Encryption application  that allows you to protect your privacy while communicating with friends. Using Secure Messaging, you can send SMS or text messages with complete privacy. It allows you to encrypt/decrypt AES 256 bit (key length) text messages.");
    // RelativeSizeSpan of 1.05 draws the text 5% larger than the TextView's size, and both spans
    // cover the whole paragraph from 0 to its length.
    aboutText.setSpan(new RelativeSizeSpan(1.05f), 0, aboutText.length(), 0);
    aboutText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, aboutText.length(), 0);

    // The leading space keeps this paragraph from running into the last sentence of the first one
    // when appended.
    secondText = new SpannableStringBuilder(" Secure Messaging uses the AES encryption protocol to provide privacy for every message, every time. All messages are encrypted locally and are stored in a encrypted Sqlite Database, so if your phone is lost or stolen, your messages are protected. Once in a chat window you can change password such that for each person you have a seperate password.");
    secondText.setSpan(new RelativeSizeSpan(1.05f), 0, secondText.length(), 0);
    secondText.setSpan(new ForegroundColorSpan(Color.RED), 0, secondText.length(), 0);
    // Appending another spanned builder carries its spans along, so this paragraph stays red
    // inside the combined text while the first stays black.
    aboutText.append(secondText);

    thirdText = new SpannableStringBuilder("In order to use the SMS feature ,firstly, change  the master chat password having min six characters  by going to Settings-> Set Encryption Password. The password must have atleast one digit, one lowercase, one upper case and one special character. Secondly, add your friends' mobile number in the phone book. Note that you will be able to send/receive message only with friends having same Master chat password");
    thirdText.setSpan(new RelativeSizeSpan(1.05f), 0, thirdText.length(), 0);
    thirdText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, thirdText.length(), 0);
    // This is appended after the red paragraph, so its black span switches the colour back for the
    // rest of the text.
    aboutText.append(thirdText);

    // This builder has length 0, so its spans cover 0 to 0 and appending it adds no characters to
    // what is shown.
    emptyText = new SpannableStringBuilder("");
    emptyText.setSpan(new RelativeSizeSpan(1.05f), 0, emptyText.length(), 0);
    emptyText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, emptyText.length(), 0);
    emptyText.setSpan(new StyleSpan(Typeface.ITALIC), 0, emptyText.length(), 0);
    aboutText.append(emptyText);

    // Passing the builder itself rather than a String keeps all the size and colour spans in the
    // displayed text.
    txtAbout.setText(aboutText);

    return view;
  }


}
