/*
 * Shows one encrypted chat thread with the contact held in senderTele: it redraws the stored
 * history from the database, appends incoming push messages delivered by a broadcast, and
 * encrypts, stores and sends what the user types. Every bubble is a TextView added to one
 * RelativeLayout and stacked with a BELOW rule on the previous bubble's id, taken from the shared
 * prevTextViewId counter. Long-pressing bubbles collects their row ids in the ids list; the delete
 * and clear controls act on that list and then rebuild the whole thread with cleardisplay followed
 * by displayPastMsg. onResume registers the receiver, re-reads the intent extras and redraws,
 * while onPause unregisters it and records the time used for the inactivity password check. The
 * options menu opens dialogs that clear the chat or set or reset this contact's chat password.
 */
package com.landetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one conversation; password_db opens the DatabaseHandler in each handler, and
 * senderTele picks which contact's messages are drawn, decrypted, sent and marked read.
 */
public class GcmMessageDisplay extends Activity {
    /**
     * Database password from the PASSWORD_DB extra, read in onCreate and again in onResume; it
     * goes to every DatabaseHandler.getInstance call and is handed back to MainActivity by the
     * back button.
     */
    String password_db = null;
    RelativeLayout layout;
    EditText sendMessage;
    /**
     * Id of the most recently added bubble, 0 before any. Each new bubble takes this plus one and
     * is placed BELOW the view with the old value. cleardisplay does not reset it, so ids keep
     * rising across redraws: after bubbles 1 to 3 and a redraw, the next bubbles get 4 and 5.
     */
    int prevTextViewId = 0;

    TextView textViewLast;
    /**
     * Row ids of the bubbles selected by long press, kept as strings; the contains() check keeps
     * each id at most once, the list size feeds the countSelection label, and delete passes the
     * list to deleteGcmMsg before it is cleared.
     */
    List<String> ids = new ArrayList<String>();

    DataEncryptionCrypto mEncrypter = new DataEncryptionCrypto();

    /**
     * Factors applied through RelativeSizeSpan to the message text and to the time line under it,
     * in all three drawing paths.
     */
    float messageTextScale = 1.2f;
    float timeTextScale = 1.0f;

    /**
     * One receiver object, so the instance registered in onResume is the same one unregistered in
     * onPause.
     */
    public MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * Handles INTENT_ACTION_GCM broadcasts while the screen is resumed and appends a bubble only
     * when the sender is the contact of the open conversation.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored before the action is even checked.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = intent.getAction();
                if (action != null && action.equals("INTENT_ACTION_GCM")) {
                    String SMS_Message = extras.getString("SMS_Message");
                    String SMS_SenderTele = extras.getString("SMS_SenderTele");
                    // Bundle.getLong yields 0 when SMS_Time is missing, so the time line then
                    // shows the epoch start in the local zone.
                    Long SMS_Time = extras.getLong("SMS_Time");

                    // Case-insensitive match against the static senderTele; broadcasts for any
                    // other contact are dropped by this screen and nothing is marked read for
                    // them.
                    if (senderTele.equalsIgnoreCase(SMS_SenderTele)) {
                        // Marking the thread read before decrypting means the message counts as
                        // read even when it then fails to decrypt.
                        DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                        db.markAsRead("TABLE_GCM_MESSAGES", SMS_SenderTele);
                        String SMS_Id = extras.getString("SMS_Id");
                        String passwdDefault = db.getPasswordForToken(senderTele);
                        // Decrypts in CBC mode with the password currently stored for this
                        // contact; a null result is shown as Password Mismatch in place of the
                        // text.
                        String message = mEncrypter.decryptText(SMS_Message, passwdDefault, "CBC");
                        if (message == null) message = "Password Mismatch";
                        display(message, SMS_Time, SMS_Id);
                    }
                }
            }
        }
    }

    /**
     * Screen size in pixels, refreshed on every display call; width sets the bubble width cap used
     * by display, the send path and displayPastMsg.
     */
    int height;
    int width;
    /**
     * Appends one incoming bubble when message is non-null, then binds the send box's character
     * counter and its refocus listener. onCreate and onResume call it with all nulls only to
     * measure the screen and bind those listeners. The id argument is captured by the long-press
     * handler as this bubble's selection id.
     */
    public void display(String message, Long SMS_Time, final String id) {

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // Fetched again because cleardisplay and displayPastMsg also assign this field.
        layout = (RelativeLayout)findViewById(R.id.message_display);
        if (message != null) {

            final TextView textView = new TextView(this.getApplicationContext());
            // The leading newline puts the time on its own line below the message text.
            String time_display = "\n"+humanReadableTime(SMS_Time);
            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            ForegroundColorSpan fcsText = new ForegroundColorSpan(Color.WHITE);
            // Spans over the full message length colour it white and scale it; the time part
            // appended below keeps its own yellow, italic and size spans.
            builder.setSpan(fcsText, 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(messageTextScale), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableStringBuilder timeBuilder = new SpannableStringBuilder(time_display);
            ForegroundColorSpan fcsTime = new ForegroundColorSpan(Color.YELLOW);
            StyleSpan bssTime = new StyleSpan(Typeface.ITALIC); // Span to make text italic
            timeBuilder.setSpan(fcsTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            timeBuilder.setSpan(bssTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            timeBuilder.setSpan(new RelativeSizeSpan(timeTextScale), 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            builder.append(timeBuilder);

            textView.setText(builder);
            textView.setBackgroundResource(R.drawable.chat_background);
            // New id is one more than the last; prevTextViewId is advanced only after the BELOW
            // rule that still needs the previous id.
            int newid = prevTextViewId + 1;
            textView.setId(newid);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 20;
            lp.rightMargin = 20;
            lp.topMargin = 20;
            // Width cap worked through: on a 1080 px wide screen 0.7*1080 = 756 and 756/10 = 75.6,
            // so a message of 76 or more characters gets a fixed 756 px width and wraps, while
            // shorter ones keep wrap_content.
            if (message.length() > (0.7*width)/10) lp.width = (int)(0.7*width);//Prevents the box from occupying the entire screen if the text is long.
            // Stacks the bubble under the previous one; the very first (prevTextViewId 0) gets no
            // BELOW rule and sits at the top.
            if (prevTextViewId != 0) lp.addRule(RelativeLayout.BELOW, prevTextViewId);
            // Incoming messages sit on the right edge, as in displayPastMsg.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            textView.setLayoutParams(lp);
            //Allow focus on textview
            textView.setFocusableInTouchMode(true);
            prevTextViewId = newid;

            textView.setLongClickable(true);
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //Show the selection overlay and delete option, and mark the message as selected
                    if (!ids.contains(id)) {
                        // The overlay is full width and pinned to the bubble's top and bottom, so
                        // it takes the bubble's height; it is added as one more child of the same
                        // layout, which is why only a full redraw removes it.
                        ImageView iv = new ImageView(GcmMessageDisplay.this);
                        iv.setImageResource(R.drawable.selection_overlay);
                        RelativeLayout.LayoutParams lpSO = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lpSO.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                        lpSO.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                        iv.setLayoutParams(lpSO);
                        layout.addView(iv);

                        // Entering selection mode: delete and clear become visible and back is
                        // hidden until clear or delete restores the bar.
                        findViewById(R.id.deleteImage).setVisibility(View.VISIBLE);
                        findViewById(R.id.clearSelection).setVisibility(View.VISIBLE);
                        findViewById(R.id.backImage).setVisibility(View.INVISIBLE);
                        ids.add(id);
                        TextView countSelection = (TextView) findViewById(R.id.countSelection);
                        countSelection.setVisibility(View.VISIBLE);
                        // The label shows how many distinct bubbles are selected, e.g. 2 after
                        // long-pressing two different messages.
                        countSelection.setText(Integer.toString(ids.size()));
                    }
                    // Returning true consumes the long press, also when the bubble was already
                    // selected, so no ordinary click follows it.
                    return true;
                }
            });
            layout.addView(textView);

            // The scroll is posted so it runs after the new bubble has been laid out; an immediate
            // fullScroll would stop at the old bottom.
            final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });

            textViewLast = textView;
        }

        // This part runs even when message is null.
        sendMessage = (EditText) findViewById(R.id.send_message);
        final TextView characterCount = (TextView) findViewById(R.id.characterCount);
        final TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of 2000 characters remain, e.g. 15 typed gives 1985; it only
                // displays the count and does not block longer input.
                characterCount.setText(String.valueOf(2000 - s.length()));
            }
            public void afterTextChanged(Editable s) {
            }
        };
        sendMessage.addTextChangedListener(mTextEditorWatcher);

        //Refocus on the text box whenever it loses focus
        sendMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Created on the UI thread where display runs, so the posted refocus runs on that
            // thread too.
            final Handler handler = new Handler();

            @Override
            public void onFocusChange(View view, boolean b) {
                // b is the new focus state; only a loss of focus schedules the refocus.
                if (!b) {//onFocusLost
                    // The 10 ms delay lets the current focus change finish before focus is
                    // requested back, instead of requesting it inside the focus callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage.setFocusableInTouchMode(true);
                            sendMessage.requestFocus();
                        }
                    }, 10L);
                }
            }
        });

    }

    /**
     * Dialog ids that onMenuItemSelected passes to showDialog and onCreateDialog switches on.
     */
    public static final int DELETE_CHAT = 1;
    public static final int RESET_PASSWORD = 2;
    public static final int SET_PASSWORD = 3;

    /**
     * Loads the layout, reads the intent extras, wires the send, back, clear and delete controls,
     * then draws the stored thread. senderTele and password_db are set first because every
     * listener below looks up this contact or opens the database with them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_display_fcm);

        Intent intent = getIntent();
        password_db = intent.getStringExtra("PASSWORD_DB");
        final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
        senderTele = intent.getStringExtra("receiverTele");
        //Click sound played on send
        final MediaPlayer mp = MediaPlayer.create(this, R.raw.click);

        // Kept for the Toast in onPostExecute, where this would refer to the AsyncTask.
        final Activity activity = this;
        final Button sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Empty text sends nothing and leaves the screen unchanged.
                sendMessage = (EditText) findViewById(R.id.send_message);
                String message = sendMessage.getText().toString();
                if (message.length() > 0) {
                    //Explicitly specify encryption to be CBC
                    String encrypted_message = mEncrypter.encryptText(message, db.getPasswordForToken(senderTele), "CBC");
                    // The message is stored first as an outgoing row stamped with the current
                    // millis; the returned row id later marks that row sent and becomes this
                    // bubble's selection id.
                    final Integer insertedRowId = db.addGcmMessage("outgoing_message", senderTele, encrypted_message, Long.toString(System.currentTimeMillis()), db.getPasswordForToken(senderTele));
                    // MediaPlayer.create returns null when the sound cannot be prepared, so the
                    // click is skipped in that case.
                    if (mp != null) {
                        mp.start();
                    }
                    sendMessage.setFocusableInTouchMode(true);
                    // Clearing the box also fires the TextWatcher bound by display, so the counter
                    // returns to 2000.
                    sendMessage.setText("");
                    TextView textView = new TextView(getApplicationContext());

                    String time_display = "\n" + humanReadableTime(System.currentTimeMillis());
                    SpannableStringBuilder builder = new SpannableStringBuilder(message);
                    ForegroundColorSpan fcsText = new ForegroundColorSpan(Color.WHITE);
                    builder.setSpan(fcsText, 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.setSpan(new RelativeSizeSpan(messageTextScale), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    SpannableStringBuilder timeBuilder = new SpannableStringBuilder(time_display);
                    ForegroundColorSpan fcsTime = new ForegroundColorSpan(Color.YELLOW);
                    StyleSpan bssTime = new StyleSpan(Typeface.ITALIC); // Span to make Time italic
                    timeBuilder.setSpan(fcsTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    timeBuilder.setSpan(bssTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    timeBuilder.setSpan(new RelativeSizeSpan(timeTextScale), 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    builder.append(timeBuilder);

                    textView.setText(builder);
                    // Own-message background, and no ALIGN_PARENT rule, so the bubble stays on the
                    // default left side like own messages in displayPastMsg.
                    textView.setBackgroundResource(R.drawable.own_message_background);

                    // Same id and stacking scheme as display; newid is also captured by
                    // onPostExecute to find this bubble again.
                    int newid = prevTextViewId + 1;
                    textView.setId(newid);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 20;
                    lp.rightMargin = 20;
                    lp.topMargin = 20;
                    if (message.length() > (0.7*width)/10) lp.width = (int)(0.7*width);//Prevents the box from occupying the entire screen if the text is long.
                    if (prevTextViewId != 0) lp.addRule(RelativeLayout.BELOW, prevTextViewId);
                    lp.addRule(RelativeLayout.ABOVE, R.id.send_message);
                    textView.setLayoutParams(lp);
                    //Allow focus on textview
                    textView.setFocusableInTouchMode(true);
                    prevTextViewId = newid;

                    // Captured as a string to match the string ids held in the ids list.
                    final String id = insertedRowId.toString();
                    textView.setLongClickable(true);
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            //Show the selection overlay and delete option, and mark the message as selected
                            if (!ids.contains(id)) {
                                ImageView iv = new ImageView(GcmMessageDisplay.this);
                                iv.setImageResource(R.drawable.selection_overlay);
                                RelativeLayout.LayoutParams lpSO = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpSO.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                                lpSO.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                                iv.setLayoutParams(lpSO);
                                layout.addView(iv);

                                findViewById(R.id.deleteImage).setVisibility(View.VISIBLE);
                                findViewById(R.id.clearSelection).setVisibility(View.VISIBLE);
                                findViewById(R.id.backImage).setVisibility(View.INVISIBLE);
                                ids.add(id);
                                TextView countSelection = (TextView) findViewById(R.id.countSelection);
                                countSelection.setVisibility(View.VISIBLE);
                                countSelection.setText(Integer.toString(ids.size()));
                            }
                            return true;
                        }
                    });
                    layout.addView(textView);

                    final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
                    scroll.post(new Runnable() {
                        public void run() {
                            scroll.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    textViewLast = textView;

                    //Send The Message
                    new AsyncTask<String, Void, String>() {
                        // Runs off the UI thread: reads the TOKEN and IDENTITY preferences and
                        // sends the identity, a newline and a new CBC encryption of params[0], the
                        // plain message. A JSONException is printed and leaves the response null.
                        @Override
                        protected String doInBackground(String... params) {
                            SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
                            String token = settings.getString("TOKEN", null);
                            GcmSender sender = new GcmSender();
                            String response = null;
                            try {
                                //Explicitly specify encryption to be CBC
                                response = sender.send(senderTele, settings.getString("IDENTITY", null)+"\n"+mEncrypter.encryptText(params[0], db.getPasswordForToken(senderTele), "CBC"), token);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return response;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // A null response leaves the bubble without a tick and the stored row
                            // unmarked.
                            if (result == null) {
                                return;
                            }
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(result);
                                // Reads the counters of the send response; success 1 means this
                                // single recipient accepted the message.
                                Integer success = jsonObject.getInt("success");
                                if (success == 1) {
                                    // Looks the bubble up by the id it was given when it was
                                    // drawn.
                                    TextView textView = (TextView)layout.findViewById(newid);
                                    Drawable img = getResources().getDrawable( R.drawable.btn_check_buttonless_on );
                                    // The tick is drawn 41 by 72 px to the right of the text;
                                    // setCompoundDrawables needs the bounds set first.
                                    img.setBounds( 0, 0, 41, 72 );
                                    textView.setCompoundDrawables(null, null, img, null);
                                    DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                                    // Marks the stored row as sent with status 1, which
                                    // displayPastMsg turns into the same tick on a later redraw.
                                    db.updateRow("TABLE_GCM_MESSAGES", insertedRowId, 1);
                                } else {
                                    // failure 1 means the send was rejected; results[0].error
                                    // holds the reason, shown as the contact's name, the word is,
                                    // and that reason.
                                    Integer fail = jsonObject.getInt("failure");
                                    if (fail == 1) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                                        // The first results element is read as a string and parsed
                                        // again into an object.
                                        JSONObject res = new JSONObject(jsonArray.getString(0));
                                        String reason = res.getString("error");
                                        Toast.makeText(activity, db.getGcmName(senderTele) + " is " + reason, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed response is only printed; the bubble keeps no tick.
                                e.printStackTrace();
                            }
                        }
                    }.execute(message);
                }
            }
        });

        // Set a click listener on the back button
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the main screen
                Intent startIntent = new Intent(getApplication(), com.landetor.android.MainActivity.class);
                // Returns to MainActivity on tab 3 with the database password, then finishes this
                // screen so it leaves the back stack.
                startIntent.putExtra("TAB", 3);
                startIntent.putExtra("PASSWORD_DB", password_db);
                startActivity(startIntent);
                finish();
            }
        });

        // The layout's phone icon stays hidden on this screen.
        findViewById(R.id.phoneImage).setVisibility(View.GONE);//Hide the phone image for GCM

        // Clear selection changes no data: it wipes and redraws the thread to drop the overlays,
        // empties ids and restores the normal bar.
        findViewById(R.id.clearSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Clear the display and display the messages and conversation thread again
                cleardisplay();
                displayPastMsg(senderTele);

                //Clear The Ids selected
                ids.clear();
                //Hide delete Button
                findViewById(R.id.deleteImage).setVisibility(View.INVISIBLE);
                //Hide Clear
                findViewById(R.id.clearSelection).setVisibility(View.INVISIBLE);
                //Display Back
                findViewById(R.id.backImage).setVisibility(View.VISIBLE);
                //Clear Selection Count
                final TextView countSelection = (TextView) findViewById(R.id.countSelection);
                countSelection.setVisibility(View.INVISIBLE);
                // ids was just cleared, so this writes 0.
                countSelection.setText(Integer.toString(ids.size()));
            }
        });

        final ImageView delete = (ImageView) findViewById(R.id.deleteImage);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Delete the messages
                DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                // Deletes every selected row before the redraw, so the removed messages do not
                // come back.
                db.deleteGcmMsg(ids);
                //Clear the display and display the messages and conversation thread again
                cleardisplay();
                displayPastMsg(senderTele);
                //Clear The Ids selected
                ids.clear();
                //Hide delete Button
                delete.setVisibility(View.INVISIBLE);
                //Hide Clear
                findViewById(R.id.clearSelection).setVisibility(View.INVISIBLE);
                //Display Back
                findViewById(R.id.backImage).setVisibility(View.VISIBLE);
                //Clear Selection Count
                final TextView countSelection = (TextView) findViewById(R.id.countSelection);
                countSelection.setVisibility(View.INVISIBLE);
                countSelection.setText(Integer.toString(ids.size()));
            }
        });


        //Display the contact name and number in the top bar
        TextView cnumberText = (TextView) findViewById(R.id.receiverTele);
        if (senderTele != null) {
            // Header shows the contact's name and the first and last ten characters of senderTele
            // joined by three dots; senderTele needs at least ten characters or substring throws.
            cnumberText.setText(db.getName(senderTele) + "\n" + senderTele.substring(0,10)+"..."+senderTele.substring(senderTele.length()-10));
        }

        //Clear the display and display the messages and conversation thread again
        cleardisplay();
        //Display Saved conversations for this number
        displayPastMsg(senderTele);
        // Called after the history is drawn, to measure the screen and bind the counter and
        // refocus listeners; no bubble is added.
        display(null, null, null);
        // Everything in this thread counts as read once it is on screen.
        db.markAsRead("TABLE_GCM_MESSAGES", senderTele);

    }

    // Displays the Past Saved Message
    public void displayPastMsg(String receiverNumber) {
        // Adds bubbles for receiverNumber's stored messages in the order getGcmMessages returns
        // them, passing 10 as its limit argument, each decrypted with the password stored on its
        // own row. Callers run cleardisplay first, since this only appends views.
        DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
        final Integer lowerLimit = 10;
        final String encryptionScheme = "CBC";
        layout = (RelativeLayout)findViewById(R.id.message_display);
        // Each element nests as (((((isOwn, ciphertext), time millis string), row id), sent
        // status), password), unpacked from the outside in below.
        List<Pair> sentConversations = db.getGcmMessages(receiverNumber, lowerLimit);
        if (sentConversations != null && !sentConversations.isEmpty()) {
            for (Pair thisOne : sentConversations) {

                String password = (String) thisOne.second;
                Pair statusPair = (Pair) thisOne.first;
                Integer sentStatus = (Integer) statusPair.second;
                Pair idPair = (Pair) statusPair.first;
                Pair timePair = (Pair) idPair.first;
                final String id = (String) idPair.second;
                Pair messagePair = (Pair) timePair.first;
                String message;
                message = mEncrypter.decryptText((String) messagePair.second, password, encryptionScheme);
                // A row whose password no longer decrypts shows Password Mismatch instead of
                // stopping the redraw.
                if (message == null) message = "Password Mismatch";

                final TextView textView = new TextView(this.getApplicationContext());
                // The stored time is a string of epoch millis parsed back for display; a
                // non-numeric value throws NumberFormatException.
                String time_display = "\n"+humanReadableTime(Long.parseLong((String) timePair.second));
                SpannableStringBuilder builder = new SpannableStringBuilder(message);
                ForegroundColorSpan fcsText = new ForegroundColorSpan(Color.WHITE);
                builder.setSpan(fcsText, 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(messageTextScale), 0, message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                SpannableStringBuilder timeBuilder = new SpannableStringBuilder(time_display);
                ForegroundColorSpan fcsTime = new ForegroundColorSpan(Color.YELLOW);
                StyleSpan bssTime = new StyleSpan(Typeface.ITALIC); // Span to make text italic
                timeBuilder.setSpan(fcsTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                timeBuilder.setSpan(bssTime, 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                timeBuilder.setSpan(new RelativeSizeSpan(timeTextScale), 0, time_display.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                builder.append(timeBuilder);

                textView.setText(builder);
                textView.setBackgroundResource(R.drawable.chat_background);
                int newid = prevTextViewId + 1;
                textView.setId(newid);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = 20;
                lp.rightMargin = 20;
                lp.topMargin = 20;
                if (message.length() > (0.7*width)/10) lp.width = (int)(0.7*width);//Prevents the box from occupying the entire screen if the text is long.
                if (prevTextViewId != 0) lp.addRule(RelativeLayout.BELOW, prevTextViewId);
                // Own messages go left and replace the chat_background set above with the own
                // background; the rest go right, matching display and the send path.
                if ((Boolean) messagePair.first) {//if it is a message from me
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    textView.setBackgroundResource(R.drawable.own_message_background);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                textView.setLayoutParams(lp);
                prevTextViewId = newid;
                //Allow focus on textview
                textView.setFocusableInTouchMode(true);
                textView.setLongClickable(true);
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //Show the selection overlay and delete option, and mark the message as selected
                        if (!ids.contains(id)) {
                            ImageView iv = new ImageView(GcmMessageDisplay.this);
                            iv.setImageResource(R.drawable.selection_overlay);
                            RelativeLayout.LayoutParams lpSO = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lpSO.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
                            lpSO.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                            iv.setLayoutParams(lpSO);
                            layout.addView(iv);

                            findViewById(R.id.deleteImage).setVisibility(View.VISIBLE);
                            findViewById(R.id.clearSelection).setVisibility(View.VISIBLE);
                            findViewById(R.id.backImage).setVisibility(View.INVISIBLE);
                            ids.add(id);
                            TextView countSelection = (TextView) findViewById(R.id.countSelection);
                            countSelection.setVisibility(View.VISIBLE);
                            countSelection.setText(Integer.toString(ids.size()));
                        }
                        return true;
                    }
                });
                // In selection mode, detected by the delete icon being visible, a plain tap
                // selects as well by running the long-press handler; outside it a tap does
                // nothing.
                textView.setClickable(true);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (findViewById(R.id.deleteImage).getVisibility() == View.VISIBLE) {
                            v.performLongClick();
                        }
                    }
                });
                //Display a tick if sent
                if (sentStatus.intValue() == 1) {
                    // Status 1 is what onPostExecute stores after a successful send; the same 41
                    // by 72 px tick is shown.
                    Drawable img = this.getResources().getDrawable( R.drawable.btn_check_buttonless_on );
                    img.setBounds( 0, 0, 41, 72 );
                    textView.setCompoundDrawables(null, null, img, null);
                }
                layout.addView(textView);

                // Each bubble posts a scroll; they run after layout, so the view ends at the
                // bottom of the thread.
                final ScrollView scroll = (ScrollView) findViewById(R.id.scrollview);
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
                });

                textViewLast = textView;
            }
        }
    }

    /**
     * Checks the inactivity timeout, registers the receiver, re-reads the extras and redraws the
     * thread; it also runs right after onCreate on the first start.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Ask for the password again after the inactivity timeout
        SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        // backround becomes true at the first onPause, so the timeout is checked only when
        // returning from the background.
        if (backround) {
            Log.i("XXX","GCM_RESUME_FROM_BACKGROUND: INACTIVITY DURATION "+Long.toString((System.currentTimeMillis()-time_activity)/1000)+" secs");
            // Integer seconds since the last pause against the INACTIVITY setting, falling back to
            // Configuration.INACTIVITY_TIME: 400000 ms away is 400 s, above a 300 s setting, so
            // the password dialog shows unless function.getFlag() is true; 300999 ms truncates to
            // 300 s and does not.
            if ((System.currentTimeMillis() - time_activity)/1000 > settings.getInt("INACTIVITY", Configuration.INACTIVITY_TIME)) {
                Functions function = new Functions(this);
                if (!function.getFlag()) function.verifyPasswordDialog(this, password_db);
            }
        } else {
            Log.i("XXX","GCM_RESUME_START at "+humanReadableTime(time_activity));
        }

        //Register the BroadcastReceiver for GCM
        IntentFilter filter = new IntentFilter();
        // Must match the action string checked in MessageReceiver.onReceive.
        filter.addAction("INTENT_ACTION_GCM");

        // Register the receiver
        registerReceiver(messageReceiver, filter);

        //Ensure the extras are read
        Intent intent = getIntent();
        // Read again from this activity's own intent, since the static senderTele is shared by
        // every instance of the class.
        senderTele = intent.getStringExtra("receiverTele");
        password_db = intent.getStringExtra("PASSWORD_DB");

        //Display the contact name and number in the top bar
        TextView cnumberText = (TextView) findViewById(R.id.receiverTele);
        DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
        if (senderTele != null) {
            // Same header as onCreate, but the name comes from getGcmName.
            cnumberText.setText(db.getGcmName(senderTele) + "\n" + senderTele.substring(0, 10) + "..." + senderTele.substring(senderTele.length()-10));
        }

        //Clear the display and display the messages and conversation thread again
        cleardisplay();
        //Display Saved conversations for this number
        displayPastMsg(senderTele);
        // Measures the screen and binds the send box listeners again after the redraw.
        display(null, null, null);
        db.markAsRead("TABLE_GCM_MESSAGES", senderTele);
    }

    /**
     * Time of the last pause, or of construction before any pause; onResume measures inactivity
     * from it.
     */
    long time_activity = System.currentTimeMillis();
    /**
     * Set at the first onPause and never reset.
     */
    boolean backround = false;
    @Override
    public void onPause() {
        super.onPause();
        backround = true;
        // Recorded after the flag so the next onResume compares against this pause.
        time_activity = System.currentTimeMillis();
        Log.i("XXX","GCM_PAUSE");
        //onResume registers it again and redraws the chat from the database
        unregisterReceiver(messageReceiver);
    }

    //Clear The Display and all textview ids
    private void cleardisplay() {
        // Removes every bubble and overlay; prevTextViewId and ids are left as they are, so
        // callers reset the selection themselves.
        layout = (RelativeLayout)findViewById(R.id.message_display);
        layout.removeAllViews();
    }

    /**
     * Static, so it is shared by all instances and read by MessageReceiver; onCreate and onResume
     * set it from the receiverTele extra.
     */
    public static String senderTele;
    /**
     * Formats epoch millis as hour:minute, short month, day and four-digit year with a trailing
     * space, in the device's current time zone; a null argument throws when it is unboxed.
     */
    public String humanReadableTime(Long SMS_Time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MMM dd, yyyy ");
        sdf.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        return sdf.format(new Date(SMS_Time));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each menu id opens its own dialog; the ids differ, so at most one branch matches, and
        // the item is still passed to super.
        if (item.getItemId() == R.id.menuitem_delete_chat) {
            showDialog(DELETE_CHAT);
        }
        if (item.getItemId() == R.id.menuitem_set_password) {
            showDialog(SET_PASSWORD);
        }
        if (item.getItemId() == R.id.menuitem_reset_password) {
            showDialog(RESET_PASSWORD);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each case builds and shows its AlertDialog itself and returns null, so showDialog caches
        // nothing and every later showDialog with that id builds a fresh dialog with current data.
        switch (id) {
            case DELETE_CHAT: {
                final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                String title = "Clear Chat with " + db.getGcmName(senderTele);
                new AlertDialog.Builder(this)
                        .setTitle(title).setMessage("Are you sure you want to clear ALL messages in this conversation")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            // Deletes the whole conversation with senderTele and redraws, which
                            // leaves the thread empty.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Delete All messages from the selected chat with the number in the database
                                db.deleteAllMsg("TABLE_GCM_MESSAGES", senderTele);
                                //Clear the display and display the messages and conversation thread again
                                cleardisplay();
                                displayPastMsg(senderTele);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create().show();
                return null;
            }
            case RESET_PASSWORD: {
                final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);
                String title = "Reset Password for " + db.getGcmName(senderTele) + " to default";
                new AlertDialog.Builder(this)
                        .setTitle(title).setMessage("Are you sure you want to reset chat password to DEFAULT")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
                                // The default chat password comes from the PASSWORD_CHAT
                                // preference, with a built-in fallback, and becomes this contact's
                                // stored password.
                                String defaultPass = settings.getString("PASSWORD_CHAT", "ChangeMePlease60#");
                                db.updatePasswordForToken("TABLE_TOKEN_PASSWORDS", senderTele, defaultPass);
                                //Clear the display and display the messages and conversation thread again
                                cleardisplay();
                                // Redraws so the thread is rebuilt after the password change.
                                displayPastMsg(senderTele);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                return null;
            }
            case SET_PASSWORD: {

                final DatabaseHandler db = DatabaseHandler.getInstance(getApplicationContext(), password_db);

                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.change_password, null);
                //Display the existing password
                String existing_password = db.getPasswordForToken(senderTele);
                TextView old_pass = (TextView) textEntryView.findViewById(R.id.txt_existing_password_string);
                old_pass.setText(existing_password);
                //Prefill the new password with the existing one
                final EditText new_password = (EditText) textEntryView.findViewById(R.id.edit_new_password_string);
                new_password.setText(existing_password);

                String title = "Change Password for " + db.getGcmName(senderTele);
                new AlertDialog.Builder(this).setTitle(title).setView(textEntryView)
                        .setMessage(R.string.alert_weak_password)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String password = new_password.getText().toString();
                                // A rejected password shows the weak-password notice, whose OK
                                // calls showDialog(SET_PASSWORD) again; that rebuilds this dialog
                                // prefilled with the still-stored old password, so the typed text
                                // is not kept.
                                final boolean valid = new PasswordValidator().validate(password);
                                if (valid) {//If the password passes validation
                                    db.updatePasswordForToken("TABLE_TOKEN_PASSWORDS", senderTele, password);
                                    //Display the messages again
                                    cleardisplay();
                                    displayPastMsg(senderTele);
                                } else {
                                    new AlertDialog.Builder(GcmMessageDisplay.this)
                                            .setMessage(R.string.alert_weak_password)
                                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showDialog(SET_PASSWORD);
                                                }
                                            }).create().show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                return null;
            }
        }
        // Any other id also returns null, so showDialog shows nothing for it.
        return null;
    }
}
