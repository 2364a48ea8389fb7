/*
 * Runs one encrypted SMS conversation screen: it reads the contact number, the database key and
 * the chat password from the launching intent and the database, then builds the chat from stored
 * rows as a column of text bubbles. Sending encrypts the text, stores it, sends it as an SMS and
 * appends a bubble whose view id is the new row id. The sent and delivered broadcast receivers use
 * that same id to find the bubble and mark it with a check icon. Incoming texts arrive through
 * MessageReceiver, and long presses collect row ids for deletion. The options menu opens dialogs
 * that clear the chat or change the contact's password, and a resume after a long pause asks for
 * the password again.
 */
package com.landetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps its bubbles chained through prevTextViewId, so any code that adds a bubble must reset or
 * update that field in the same way the existing paths do.
 */
public class MessageDisplay extends Activity {

    /**
     * Ids handed to showDialog from onMenuItemSelected and matched in the switch in
     * onCreateDialog.
     */
    public static final int DELETE_CHAT=1;
    public static final int SET_PASSWORD=2;
    public static final int RESET_PASSWORD=3;

    /**
     * Static, so MessageReceiver can compare incoming senders against it; both onCreate and
     * onResume reload it from the "receiverTele" extra.
     */
    public static String senderTele;
    /**
     * Chat password for the current contact, used to encrypt outgoing text and to decrypt live
     * incoming text; the set and reset dialogs replace it.
     */
    public static String password;
    /**
     * Database key from the "PASSWORD_DB" extra; every DatabaseHandler.getInstance call here
     * passes it, and it is handed on to MainActivity and to the inactivity password check.
     */
    String password_db = null;
    /**
     * View id of the most recently placed bubble, which is the next bubble's BELOW anchor; 0 means
     * the layout is empty, so the next bubble pins to the top.
     */
    int prevTextViewId = 0;
    /**
     * Most recently added bubble, reassigned by every path that appends one.
     */
    TextView textViewLast;
    EditText sendMessage;
    /**
     * Row ids, as strings, of the bubbles currently selected by long press; its size is shown in
     * the selection counter and the list is handed to deleteMsg.
     */
    List<String> ids = new ArrayList<String>();
    RelativeLayout layout;
    /**
     * Screen size in pixels, filled in by display(); width sets the 70 percent wrap threshold for
     * bubbles.
     */
    int width;
    int height;
    /**
     * Relative text sizes: message text is drawn at 1.2 times the base size and the timestamp line
     * (rs1) at 1.0.
     */
    float rs = 1.2f;
    float rs1 = 1.0f;

    /**
     * Stays false until the first onPause, so onResume checks inactivity only after the screen has
     * actually been in the background.
     */
    boolean backround = false;
    /**
     * Holds the creation time, then the time of the last pause; onResume subtracts it from the
     * current time to get the inactivity span.
     */
    long time_activity = System.currentTimeMillis();

    /**
     * Shared cipher helper for all encryptText and decryptText calls in this class, always used in
     * "CBC" mode.
     */
    DataEncryptionCrypto mEncrypter = new DataEncryptionCrypto();

    // Create message receiver
    public MessageReceiver messageReceiver = new MessageReceiver();
    // The sent and delivered report receivers, released when the chat is destroyed.
    BroadcastReceiver sentReceiver, deliveredReceiver;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call below, or those lookups return
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_display1);

        Intent intent = getIntent();
        senderTele = intent.getStringExtra("receiverTele");
        //For pw based encryption
        password_db = intent.getStringExtra("PASSWORD_DB");
        // Declared final so the send button's listener can reuse the same handler instance.
        final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(),password_db);

        // Loads the per-contact password that the send path below uses for encryption.
        password = db.getPassword(senderTele);

        // MediaPlayer.create returns null when the sound cannot be prepared, which is why the send
        // path checks mp before starting it.
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.click);

        Button sendBtn = (Button)findViewById(R.id.btnSend);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Looked up on every click and stored in the field, so later code works with the
                // same input view.
                sendMessage = (EditText) findViewById(R.id.send_message);
                String sendText =  sendMessage.getText().toString();

                // An empty input does nothing: no row, no SMS, no bubble.
                if(sendText.length() > 0){

                    // Stores the encrypted text with the current time in milliseconds; the
                    // returned row key becomes the bubble's view id and the PendingIntent request
                    // code, which links the send reports to this bubble.
                    Integer primaryKey =  db.addMessage( "outgoing_message", senderTele,
                            mEncrypter.encryptText(sendText,password,"CBC"), Long.toString(System.currentTimeMillis()),password);

                    // The text is encrypted again for the SMS body, and the row key is passed
                    // twice so both report extras carry it.
                    sendSMS(senderTele, mEncrypter.encryptText(sendText,password,"CBC"), primaryKey, primaryKey);

                    if(mp != null){

                        // Plays the click sound only once the message has been stored and handed
                        // to SmsManager.
                        mp.start();
                    }


                    // Keeps the input focusable by touch before clearing it for the next message.
                    sendMessage.setFocusableInTouchMode(true);
                    sendMessage.setText("");

                    TextView textView = new TextView(getApplicationContext());

                    // The leading newline puts the timestamp on its own line under the message
                    // text inside the same TextView.
                    String now = "\n"+humanReadableTime(System.currentTimeMillis());

                    // Message text is styled white at size rs; its spans cover exactly the typed
                    // length.
                    SpannableStringBuilder str1 = new SpannableStringBuilder(sendText);
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);

                    str1.setSpan(fcs, 0, sendText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    str1.setSpan(new RelativeSizeSpan(rs), 0, sendText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    // Timestamp line is styled yellow, italic, at size rs1, then appended, so each
                    // bubble holds both parts in one styled string.
                    SpannableStringBuilder str2 = new SpannableStringBuilder(now);
                    ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.YELLOW);
                    StyleSpan bss2 = new StyleSpan(Typeface.ITALIC);


                    str2.setSpan(fcs2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    str2.setSpan(bss2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    str2.setSpan(new RelativeSizeSpan(rs1), 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    str1.append(str2);

                    textView.setText(str1);


                    // Same background that displayPastMsg gives to rows whose flag is true, so a
                    // bubble sent here looks the same after the chat is rebuilt.
                    textView.setBackgroundResource(R.drawable.own_message_background);
                    // Using the row key as view id lets the sent and delivered receivers find this
                    // bubble with layout.findViewById.
                    int newTextViewId = primaryKey.intValue();
                    textView.setId(newTextViewId);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);

                    // Fixed 20 px margins on the left, right and top separate bubbles from each
                    // other and from the screen edges.
                    params.leftMargin = 20;
                    params.rightMargin = 20;
                    params.topMargin = 20;

                    // Texts longer than a tenth of 70 percent of the screen width get a fixed
                    // width instead of wrap_content; with width 1080 the limit is 75.6, so a
                    // 76-character text gets a 756 px bubble that wraps.
                    if(sendText.length() > (width * 0.7)/10){

                        params.width= (int) (width * 0.7);
                    }

                    // Stacks the bubble under the previous one, or at the top when the layout is
                    // empty.
                    if(prevTextViewId != 0)
                        params.addRule(RelativeLayout.BELOW, prevTextViewId);
                    else
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Also anchors the bubble above the send_message view.
                    params.addRule(RelativeLayout.ABOVE, R.id.send_message);


                    textView.setLayoutParams(params);

                    textView.setFocusableInTouchMode(true);

                    // Must be updated after the rules are set, so the next bubble stacks under
                    // this one.
                    prevTextViewId = newTextViewId;

                    // The id kept for selection comes from findLastId, read right after the
                    // insert, rather than from primaryKey.
                    final String id = db.findLastId();

                    textView.setLongClickable(true);
                    textView.setOnLongClickListener(new OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            // Ignores a second long press on a bubble that is already selected, so
                            // neither the overlay nor the id is added twice.
                            if(!ids.contains(id)){
                                // Overlay spans the full width and is aligned to the bubble's top
                                // and bottom through its view id, marking it as selected.
                                ImageView overlay = new ImageView(MessageDisplay.this);
                                overlay.setImageResource(R.drawable.selection_overlay);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                                params.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                                params.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                                overlay.setLayoutParams(params);
                                // Entering selection mode: delete and clear-selection icons show
                                // and the back icon hides until the selection is cleared or
                                // deleted.
                                layout.addView(overlay);
                                ((ImageView)findViewById(R.id.deleteImage)).setVisibility(View.VISIBLE);
                                ((ImageView)findViewById(R.id.clearSelection)).setVisibility(View.VISIBLE);
                                ((ImageView)findViewById(R.id.backImage)).setVisibility(View.INVISIBLE);
                                // The counter shows the list size, so the first selection shows 1.
                                ids.add(id);
                                TextView countSelect = (TextView)findViewById(R.id.countSelection);
                                countSelect.setVisibility(View.VISIBLE);
                                countSelect.setText(Integer.toString(ids.size()));
                            }


                            return true;       // return true to tell that we don't expect the click
                            // event to be handled again
                        }
                    });



                    // Bubble is added only after its id, rules and listeners are all set.
                    layout.addView(textView);
                    final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
                    // Posting the scroll defers it until after the next layout pass, so the new
                    // bubble has a size when the view scrolls to the bottom.
                    scroll.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                    // Tracks the newest bubble.
                    textViewLast = textView;
                }


            }
        });




        // Back icon; hidden during selection mode.
        ImageView backBtn = (ImageView)findViewById(R.id.backImage);
        backBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Returns to MainActivity on tab 1 and passes the database key on; finish removes
                // this chat from the back stack.
                Intent messageDisplay = new Intent(getApplication(), MainActivity.class);
                messageDisplay.putExtra("TAB", 1);
                messageDisplay.putExtra("PASSWORD_DB", password_db);
                startActivity(messageDisplay);
                finish();

            }
        });



        // Dial icon for the current contact.
        ImageView phoneCallBtn = (ImageView)findViewById(R.id.phoneImage);
        phoneCallBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + senderTele));
                startActivity(phoneIntent);

            }
        });



        // Clear-selection icon; visible only during selection mode.
        ImageView clearAll = (ImageView)findViewById(R.id.clearSelection);
        clearAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Rebuilding from the database removes every overlay, because cleardisplay empties
                // the layout before displayPastMsg adds the rows back.
                cleardisplay();
                displayPastMsg(senderTele);
                // Empties the selection, so the counter below is set to 0 before it is hidden.
                ids.clear();
                ((ImageView)findViewById(R.id.deleteImage)).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.clearSelection)).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.backImage)).setVisibility(View.VISIBLE);
                TextView countSelect = (TextView)findViewById(R.id.countSelection);
                countSelect.setVisibility(View.INVISIBLE);
                countSelect.setText(Integer.toString(ids.size()));
            }
        });


        // Declared final so its own click listener can hide it.
        final ImageView deleteButton = (ImageView)findViewById(R.id.deleteImage);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(),password_db);
                // Removes the selected rows first, then rebuilds the view, so the deleted bubbles
                // do not come back.
                db.deleteMsg(ids);
                cleardisplay();
                displayPastMsg(senderTele);
                // Clearing the list after the rebuild resets selection mode to match the new,
                // overlay-free layout.
                ids.clear();

                deleteButton.setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.clearSelection)).setVisibility(View.INVISIBLE);
                ((ImageView)findViewById(R.id.backImage)).setVisibility(View.VISIBLE);
                TextView countSelect = (TextView)findViewById(R.id.countSelection);
                countSelect.setVisibility(View.INVISIBLE);
                countSelect.setText(Integer.toString(ids.size()));
            }
        });




        // Header showing the contact's stored name above the number.
        TextView reciever = (TextView)findViewById(R.id.receiverTele);

        // The header stays unchanged when no number was passed in.
        if(senderTele != null)
            reciever.setText(db.getName(senderTele)+"\n"+senderTele);


        // Empties the layout before loading history, so the rows are not added twice.
        cleardisplay();
        displayPastMsg(senderTele);
        // Null arguments add no bubble; the call only measures the screen, sets layout and
        // attaches the input's text and focus listeners.
        display(null, null, null);

        // Opening the chat marks this contact's rows as read.
        db.markAsRead("TABLE_MESSAGES", senderTele);

        //Broadcast receiver when message is successfully sent
        registerAppReceiver(sentReceiver = new BroadcastReceiver(){
            // Handles the SMS_SENT broadcast fired by sendSMS's sent PendingIntent; it stays
            // registered until onDestroy.
            @Override
            public void onReceive(Context arg0, Intent intent) {

                // A report without extras leaves the key at 0, so the bubble lookup below finds
                // nothing.
                Bundle extras = intent.getExtras();
                int primaryKey = 0;

                if (extras != null) {
                    primaryKey = extras.getInt("primary_key");
                }

                String s = "";
                Boolean transmissionError = false;
                // Result codes not listed here leave s empty and transmissionError false, so they
                // produce no toast.
                switch(getResultCode())
                {
                    case Activity.RESULT_OK:
                        s = "Transmission successful";
                        // Works because every bubble's view id is its row id; the lookup gives
                        // null when that bubble is not on screen, for example after a rebuild with
                        // a different set of rows.
                        TextView textView = (TextView)layout.findViewById(primaryKey);


                        Drawable myIcon = getResources().getDrawable( R.drawable.btn_check_buttonless_off );
                        // setCompoundDrawables uses the drawable's own bounds, so they must be set
                        // first or the icon draws at zero size.
                        myIcon.setBounds( 0, 0, 41, 72 ); // set the image size.

                        if(textView != null)
                            textView.setCompoundDrawables(null, null,myIcon,null);

                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        s = "Transmission failed";
                        transmissionError = true;
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        s = "Radio off";
                        transmissionError = true;
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        s = "No service";
                        transmissionError = true;
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        s = "No PDU defined";
                        transmissionError = true;
                        break;
                }

                // Only failures show a toast; success shows just the icon on the bubble.
                if(transmissionError) Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();


            }
        }, new IntentFilter("com.landetor.android.SMS_SENT"));



        //Broadcast receiver when message is delivered
        registerAppReceiver(deliveredReceiver = new BroadcastReceiver(){
            // Handles the SMS_DELIVERED broadcast; it swaps the bubble's icon to the checked
            // state, the same one displayPastMsg shows for status 2.
            @Override
            public void onReceive(Context arg0, Intent arg1) {

                // Missing extras leave the key at 0, as in the sent receiver.
                Bundle extras = arg1.getExtras();
                int primaryKey = 0;

                if (extras != null) {
                    primaryKey = extras.getInt("primary_key");
                }

                // May be null when the bubble is not in the current layout, which the check below
                // guards.
                TextView textView = (TextView)layout.findViewById(primaryKey);

                // Fixed 41 by 72 bounds, matching the sent icon, so the swap does not change the
                // bubble's size.
                Drawable myIcon = getResources().getDrawable( R.drawable.btn_check_buttonless_on );
                myIcon.setBounds( 0, 0, 41, 72 ); // set the image size.

                if(textView != null)
                    textView.setCompoundDrawables(null, null,myIcon,null);

            }
        }, new IntentFilter("com.landetor.android.SMS_DELIVERED"));

    }

    /**
     * Adds one incoming bubble when text is non-null; every call also refreshes the screen size
     * and layout, and attaches another text watcher and focus listener to the input.
     */
    public void display(String text, Long timeStamp,String strId){

        // Screen width in pixels is needed for the wrap threshold used by all bubble builders.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // Caches the container that the long-press overlays and the receivers' lookups use.
        layout = (RelativeLayout) findViewById(R.id.message_display);


        // A null text skips straight to the input listeners, which is how onCreate and onResume
        // use this method.
        if(text != null){
            TextView textView = new TextView(getApplicationContext());

            // timeStamp must be non-null here, since humanReadableTime unboxes it.
            String now = "\n"+humanReadableTime(timeStamp);

            SpannableStringBuilder str1 = new SpannableStringBuilder(text);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);

            str1.setSpan(fcs, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str1.setSpan(new RelativeSizeSpan(rs), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableStringBuilder str2 = new SpannableStringBuilder(now);
            ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.YELLOW);
            StyleSpan bss2 = new StyleSpan(Typeface.ITALIC);


            str2.setSpan(fcs2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str2.setSpan(bss2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str2.setSpan(new RelativeSizeSpan(rs1), 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            str1.append(str2);

            textView.setText(str1);

            textView.setBackgroundResource(R.drawable.chat_background);
            // strId must hold a decimal integer; otherwise parseInt throws NumberFormatException
            // before the bubble is added.
            int newTextViewId = Integer.parseInt(strId);

            textView.setId(newTextViewId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            params.leftMargin = 20;
            params.rightMargin = 20;
            params.topMargin = 20;

            // Same rule as the send path: above (width times 0.7) divided by 10 characters the
            // bubble is fixed at 70 percent of the screen width.
            if(text.length() > (width * 0.7)/10){

                params.width=(int) (width * 0.7);
            }

            if(prevTextViewId != 0)
                params.addRule(RelativeLayout.BELOW, prevTextViewId);
            else
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Right alignment and chat_background match how displayPastMsg draws rows whose flag
            // is false.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView.setLayoutParams(params);

            textView.setFocusableInTouchMode(true);

            // Chains the next bubble under this one.
            prevTextViewId = newTextViewId;

            textView.setLongClickable(true);
            textView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Selection uses the row id passed in, so it matches the id deleteMsg
                    // receives.
                    if(!ids.contains(strId)){
                        ImageView overlay = new ImageView(MessageDisplay.this);
                        overlay.setImageResource(R.drawable.selection_overlay);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                        params.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                        params.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                        overlay.setLayoutParams(params);
                        // Same selection-mode switch as the other bubble builders.
                        layout.addView(overlay);
                        ((ImageView)findViewById(R.id.deleteImage)).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.clearSelection)).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.backImage)).setVisibility(View.INVISIBLE);
                        ids.add(strId);
                        TextView countSelect = (TextView)findViewById(R.id.countSelection);
                        countSelect.setVisibility(View.VISIBLE);
                        countSelect.setText(Integer.toString(ids.size()));
                    }

                    return true;       // return true to tell that we don't expect the click
                    // event to be handled again
                }
            });

            // Bubble joins the layout only after its listeners are attached.
            layout.addView(textView);
            final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
            scroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            textViewLast = textView;


        }
        // Re-fetched on every call so the listeners attach to the current input view.
        sendMessage = (EditText) findViewById(R.id.send_message);
        final TextView charactersLeft =  (TextView)findViewById(R.id.characterCount);


        final TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // With 30 characters typed the counter shows 80; past 110 characters it goes negative,
            // since nothing here limits the input.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Shows how many of the 110 characters are left
                charactersLeft.setText(String.valueOf(110 -s.length()));
            }

            public void afterTextChanged(Editable s) {



            }
        };

        // Each call adds another watcher, and each of them writes the same value.
        sendMessage.addTextChangedListener(mTextEditorWatcher);
        // Whenever the input loses focus, it takes focus back 10 ms later.
        sendMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            final Handler handler = new Handler();

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Posting with a short delay lets the current focus change finish before focus
                    // is requested again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage.setFocusableInTouchMode(true);
                            sendMessage.requestFocus();
                        }
                    }, 10);
                }
            }
        });

    }

    /**
     * Rebuilds the chat from stored rows, so callers run cleardisplay first; each row is decrypted
     * with its own stored password.
     */
    public void displayPastMsg(String senderTele){

        // Resetting the chain makes the first loaded row pin to the top of the layout.
        prevTextViewId = 0;
        DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(),password_db);
        List<Pair<Pair<Pair<Pair<Pair<Boolean, String>, String>,String>,Integer>,String>> messages;

        layout = (RelativeLayout) findViewById(R.id.message_display);

        // The raw List cast accepts the nested Pair structure returned by the handler.
        messages = (List) db.getMessages(senderTele, 10);

        // An empty or null history leaves the layout as cleardisplay left it.
        if(messages == null || messages.isEmpty())
            return;

        // Each entry nests as ((((flag, ciphertext), timestamp), id), status) paired with the
        // row's password, and the lines below unwrap it from the outside in.
        for (Pair<Pair<Pair<Pair<Pair<Boolean, String>, String>,String>,Integer>,String> pairMsg : messages){

            String rowPassword = pairMsg.second;
            Pair<Pair<Pair<Pair<Boolean, String>, String>,String>,Integer> msg = pairMsg.first;
            Integer status = msg.second;
            Pair<Pair<Pair<Boolean, String>, String>,String> msgWithId = msg.first;
            final String id = msgWithId.second;
            Pair<Pair<Boolean, String>, String> msgWithTime = msgWithId.first;
            String timeStamp = msgWithTime.second;

            Pair<Boolean, String> messagePair = msgWithTime.first;

            // Uses the password stored with the row instead of the current chat password, so
            // changing the chat password does not change how existing rows are decrypted.
            String message_text = mEncrypter.decryptText(messagePair.second,rowPassword,"CBC");

            // A null result from decryption is shown as "Password Mismatch" rather than dropping
            // the row.
            if(message_text == null)
                message_text = "Password Mismatch";

            TextView textView = new TextView(getApplicationContext());

            // The stored timestamp is a millisecond count kept as a string, parsed back before
            // formatting.
            String now = "\n"+humanReadableTime(Long.parseLong(timeStamp));

            SpannableStringBuilder str1 = new SpannableStringBuilder(message_text);
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);

            str1.setSpan(fcs, 0, message_text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str1.setSpan(new RelativeSizeSpan(rs), 0, message_text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableStringBuilder str2 = new SpannableStringBuilder(now);
            ForegroundColorSpan fcs2 = new ForegroundColorSpan(Color.YELLOW);
            StyleSpan bss2 = new StyleSpan(Typeface.ITALIC);


            str2.setSpan(fcs2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str2.setSpan(bss2, 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str2.setSpan(new RelativeSizeSpan(rs1), 0, now.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            str1.append(str2);

            textView.setText(str1);

            textView.setBackgroundResource(R.drawable.chat_background);

            // The row id as view id lets the delivery receivers and the selection overlays find
            // this bubble.
            int newTextViewId = Integer.parseInt(id);
            textView.setId(newTextViewId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            params.leftMargin = 20;
            params.rightMargin = 20;
            params.topMargin = 20;

            // Same width rule as the other builders, measured on the decrypted text.
            if(message_text.length() > (width * 0.7)/10){

                params.width=(int) (width * 0.7);
            }

            if(prevTextViewId != 0)
                params.addRule(RelativeLayout.BELOW, prevTextViewId);
            else
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);


            // A true flag moves the bubble to the left with the own-message background, replacing
            // the chat_background set above; false keeps chat_background and aligns it right.
            if(messagePair.first){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textView.setBackgroundResource(R.drawable.own_message_background);
            }
            else{
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }


            textView.setLayoutParams(params);

            // Updated before the listeners are attached, so the chain holds even if setup below
            // fails.
            prevTextViewId = newTextViewId;

            textView.setFocusableInTouchMode(true);

            textView.setLongClickable(true);
            textView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // The final id captured per row keeps each listener tied to its own bubble.
                    if(!ids.contains(id)){
                        ImageView overlay = new ImageView(MessageDisplay.this);
                        overlay.setImageResource(R.drawable.selection_overlay);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                        params.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                        params.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                        overlay.setLayoutParams(params);
                        layout.addView(overlay);
                        ((ImageView)findViewById(R.id.deleteImage)).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.clearSelection)).setVisibility(View.VISIBLE);
                        ((ImageView)findViewById(R.id.backImage)).setVisibility(View.INVISIBLE);
                        ids.add(id);
                        TextView countSelect = (TextView)findViewById(R.id.countSelection);
                        countSelect.setVisibility(View.VISIBLE);
                        countSelect.setText(Integer.toString(ids.size()));
                    }


                    return true;       // return true to tell that we don't expect the click
                    // event to be handled again
                }
            });

            // A tap adds to the selection only in selection mode, which is when the delete icon is
            // visible. It selects as a long press does.
            textView.setClickable(true);
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The delete icon's visibility is the selection-mode flag, so no separate
                    // state field is needed.
                    ImageView deleteImage = (ImageView)findViewById(R.id.deleteImage);

                    // performLongClick runs the long-press listener above, which ignores bubbles
                    // that are already selected.
                    if(deleteImage.getVisibility() == View.VISIBLE)
                        v.performLongClick();
                }
            });



            // 1 = sent, 2 = delivered
            if(status.intValue() == 1){

                // Status 1 gets the same unchecked icon that the sent receiver uses.
                Drawable myIcon = getResources().getDrawable( R.drawable.btn_check_buttonless_off );
                myIcon.setBounds( 0, 0, 41, 72 ); // set the image size.
                textView.setCompoundDrawables(null, null,myIcon,null);
            }
            else if(status.intValue() == 2){

                // Status 2 gets the checked icon that the delivered receiver uses; other status
                // values get no icon.
                Drawable myIcon = getResources().getDrawable( R.drawable.btn_check_buttonless_on );
                myIcon.setBounds( 0, 0, 41, 72 ); // set the image size.
                textView.setCompoundDrawables(null, null,myIcon,null);
            }


            // Added in query order, so the list order from getMessages is the on-screen order.
            layout.addView(textView);

            final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
            // Deferred scroll runs after layout, leaving the newest row in view.
            scroll.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            textViewLast = textView;


        }

    }

    /**
     * Handles broadcasts with action "INTENT_ACTION" while the screen is resumed; a message is
     * shown only when its sender matches the open chat.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            // Broadcasts without extras are ignored.
            if(extras != null){

                String intentAction = intent.getAction();
                if(intentAction != null){

                    // The filter set up in onResume already limits the action; this check repeats
                    // it.
                    if(intentAction.equals("INTENT_ACTION")){

                        String message = extras.getString("SMS_Message");
                        String sender = extras.getString("SMS_SenderTele");


                        // Keeps only the last ten characters, so numbers with and without a
                        // country prefix compare equal; "+4412345678901" becomes "2345678901", and
                        // shorter numbers are left as they are.
                        if(sender.length() >= 10)
                            sender = sender.substring(sender.length()-10);

                        Long timeStamp = extras.getLong("SMS_Time");

                        String senderTemp = MessageDisplay.senderTele;

                        // The open chat's number is cut the same way before the comparison.
                        if(senderTemp.length() >= 10)
                            senderTemp = senderTemp.substring(senderTemp.length()-10);

                        // The case-insensitive match only matters if the numbers contain letters.
                        if(senderTemp.equalsIgnoreCase(sender)){

                            DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(),password_db);
                            // Marks the chat read right away, since the message is shown in the
                            // open chat.
                            db.markAsRead("TABLE_MESSAGES", senderTele);

                            // Takes the newest row id as the bubble id, so the incoming message's
                            // row must already be stored when this broadcast arrives.
                            String msgId = db.findLastId();
                            // Decrypts with the current chat password, not a per-row one; a null
                            // result is shown as "Password Mismatch".
                            String message_text = mEncrypter.decryptText(message, password,"CBC");
                            if(message_text == null)
                                message_text = "Password Mismatch";

                            // Appends the bubble under the current last one without rebuilding the
                            // chat.
                            display(message_text, timeStamp, msgId);
                        }
                    }
                }
            }
        }

    };


    /**
     * Re-registers the incoming receiver, reloads contact and password, and rebuilds the chat;
     * after a pause it first checks how long the screen was away.
     */
    @Override
    public void onResume(){

        super.onResume();

        // The "INACTIVITY" preference holds the limit in seconds, falling back to
        // Configuration.INACTIVITY_TIME.
        SharedPreferences get_preferences = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        //check inactivity if resume from background
        if(backround){

            // Logs the elapsed time in whole seconds, using the same formula as the check below.
            Log.i("XXX","SMS_CHAT_RESUME_FROM_BACKGROUND: INACTIVITY DURATION "+Long.toString(((System.currentTimeMillis() - time_activity) / 1000))+" secs");
            long current_activity = System.currentTimeMillis();
            // Integer division drops milliseconds: paused for 125,900 ms gives 125 s.
            long inactivity_period = (current_activity - time_activity) / 1000 ;

            // Only spans strictly longer than the limit ask for the password again.
            if(inactivity_period > get_preferences.getInt("INACTIVITY", Configuration.INACTIVITY_TIME))
            {
                Functions f = new Functions(this);
                // Hands the database key to the verification dialog.
                f.verifyPasswordDialog(this, password_db);
            }
        }
        else{
            // A first start logs the creation time instead of checking inactivity.
            Log.i("XXX","SMS_CHAT_RESUME_START at "+humanReadableTime(time_activity));
        }

        // Register messageReceiver to receive incoming message events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_ACTION");
        // Paired with the unregister in onPause, so live messages reach this screen only while it
        // is in the foreground.
        registerAppReceiver(messageReceiver, intentFilter);

        Intent intent = getIntent();
        // Reloaded here because the static field may have been overwritten while paused.
        senderTele = intent.getStringExtra("receiverTele");

        TextView reciever = (TextView)findViewById(R.id.receiverTele);
        final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(),password_db);
        if(senderTele != null)
            reciever.setText(db.getName(senderTele)+"\n"+senderTele);

        // Reloads the password in case it was changed elsewhere while paused.
        password = db.getPassword(senderTele);

        // Full rebuild from the database, which also shows any messages received while paused.
        cleardisplay();
        displayPastMsg(senderTele);
        display(null, null, null);

        // Rows that arrived while paused are marked read now that they are on screen.
        db.markAsRead("TABLE_MESSAGES", senderTele);

    }

    /**
     * Sets the flags that onResume uses to decide whether to check inactivity.
     */
    @Override
    public void onPause() {
        super.onPause();

        // From here on every resume measures the time spent away.
        backround = true;
        // Pause time is the start of the inactivity span.
        time_activity= System.currentTimeMillis();
        Log.i("XXX","SMS_CHAT_PAUSE");
        // onResume registers it again and rebuilds the chat from the database
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        // Releases the two report receivers registered in onCreate; reports that arrive afterwards
        // are not handled.
        super.onDestroy();
        unregisterReceiver(sentReceiver);
        unregisterReceiver(deliveredReceiver);
    }

    /**
     * Empties the bubble container, removing overlays too; callers follow it with displayPastMsg,
     * which resets prevTextViewId.
     */
    private void cleardisplay(){

        layout = (RelativeLayout) findViewById(R.id.message_display);
        layout.removeAllViews();
    }

    /**
     * Registers every receiver in this class the same way.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){

        // From Android 13 (TIRAMISU), registration must state export status; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * textViewId is only added as an extra; the receivers read primary_key.
     */
    private void sendSMS(String phoneNumber, String message, Integer id,Integer textViewId)
    {
        // Both PendingIntents use the message's row id as request code, so each message keeps its own reports.
        Intent sentIntent = new Intent("com.landetor.android.SMS_SENT");
        sentIntent.putExtra("primary_key", id);
        sentIntent.putExtra("textViewId", textViewId);
        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same action and
        // request code already exists.
        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), id,sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deliveredIntent = new Intent("com.landetor.android.SMS_DELIVERED");
        deliveredIntent.putExtra("primary_key", id);
        deliveredIntent.putExtra("textViewId", textViewId);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), id,deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Sends the encrypted text as one SMS with no service center address; the two
        // PendingIntents fire the SMS_SENT and SMS_DELIVERED broadcasts handled in onCreate.
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }




    /**
     * Formats epoch milliseconds as 24-hour time, then abbreviated month, day and four-digit year,
     * with a trailing space; a null argument throws when it is unboxed.
     */
    public String humanReadableTime(Long timeStamp){

        SimpleDateFormat s = new SimpleDateFormat("HH:mm MMM dd, yyyy ");
        // Time.getCurrentTimezone gives the device's current zone, so times follow the phone's
        // zone setting.
        s.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        return s.format(new Date(timeStamp));
    }

    //menu items for clear chat, set password and reset password

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Each menu item opens its dialog through the legacy showDialog path, which calls
     * onCreateDialog.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        if (item.getItemId() ==  R.id.menuitem_delete_chat)
        {
            showDialog(DELETE_CHAT);
        }
        if (item.getItemId() ==  R.id.menuitem_set_password)
        {
            showDialog(SET_PASSWORD);
        }
        if (item.getItemId() ==  R.id.menuitem_reset_password)
        {
            showDialog(RESET_PASSWORD);
        }
        // Still passes the item on to the default handling after opening a dialog.
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Each case builds and shows its own dialog and returns null, so the activity caches nothing
     * and every showDialog call runs the case again.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DELETE_CHAT:
                // Cancel does nothing; OK deletes all of this contact's rows and rebuilds the now
                // empty chat.
                new AlertDialog.Builder(this)
                        .setTitle("Clear Chat")
                        .setMessage("Are you sure you want to clear ALL messages in this conversation")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                                // Removes every row for this contact, not just the selected ones.
                                db.deleteAllMsg("TABLE_MESSAGES",senderTele);
                                cleardisplay();
                                displayPastMsg(senderTele);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
                // Null because the dialog was already shown above.
                return null;
            case SET_PASSWORD:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Inflated fresh on each opening, so the fields reflect the current password.
                final View set_password = factory.inflate(R.layout.change_password, null);
                // show the current chat password
                final TextView existing_password = ((TextView)set_password.findViewById(R.id.txt_existing_password_string));
                // Shows the current password in plain text and pre-fills it as the new value.
                existing_password.setText(password);
                final EditText new_password = ((EditText)set_password.findViewById(R.id.edit_new_password_string));
                new_password.setText(password);
                new AlertDialog.Builder(this)
                        .setTitle("Change Password")
                        .setView(set_password)
                        .setMessage(R.string.alert_weak_password)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                                // Read when OK is pressed, not when the dialog opens.
                                String new_password_string = new_password.getText().toString();
                                PasswordValidator pv = new PasswordValidator();
                                // Only a value that PasswordValidator accepts is saved; otherwise
                                // a notice appears whose OK reopens this dialog.
                                if (pv.validate(new_password_string)) {
                                    password = new_password_string;
                                    // update password in chat db
                                    db.updatePassword("TABLE_SMS_PASSWORDS", senderTele, password);
                                    cleardisplay();
                                    // Rebuild after the change; stored rows still decrypt with
                                    // their own row passwords.
                                    displayPastMsg(senderTele);
                                }
                                else
                                {
                                    new AlertDialog.Builder(MessageDisplay.this)
                                            .setMessage(R.string.alert_weak_password)
                                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Reopening runs this case again with the unsaved
                                                    // current password pre-filled.
                                                    showDialog(SET_PASSWORD);
                                                }
                                            })
                                            .create().show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
                return null;
            case RESET_PASSWORD:

                // Cancel leaves the password unchanged.
                new AlertDialog.Builder(this)
                        .setTitle("Reset Password")
                        .setMessage("Are you sure you want to reset chat password to DEFAULT")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                SharedPreferences get_preferences = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
                                // Takes the app-wide default chat password from the
                                // "PASSWORD_CHAT" preference, with a built-in fallback when it is
                                // unset.
                                password = get_preferences.getString("PASSWORD_CHAT", "ChangeMePlease60#");
                                DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                                // Saves the default as this contact's password, so the next
                                // outgoing message is encrypted with it.
                                db.updatePassword("TABLE_SMS_PASSWORDS", senderTele, password);
                                cleardisplay();
                                displayPastMsg(senderTele);

                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
                return null;
        }
        // Unknown dialog ids give no dialog.
        return null;
    }

}
