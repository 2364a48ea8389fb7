/*
 * Stores contacts, SMS and GCM messages, and per-number or per-token passwords in one
 * SQLCipher-encrypted database that is opened with a caller-supplied password. getInstance builds
 * a single shared instance; its constructor picks the storage directory, creates the six tables,
 * then reopens the file read-write into db, which every query and update method uses. Phone
 * lookups mostly match on the last ten characters of a number with a suffix LIKE, so stored
 * numbers with different prefixes still match. close() drops the shared instance so the next
 * getInstance call reopens the file.
 */
package com.landetor.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DatabaseHandler {

  /**
   * Handle from openOrCreateDatabase; getWritableDatabase and getReadableDatabase overwrite it, so
   * after construction it points at the same read-write handle as db, and close() closes that one.
   */
  public SQLiteDatabase database;

  /**
   * Read-write handle that every query, insert, update and delete in this class goes through; it
   * is set only at the end of the constructor.
   */
  SQLiteDatabase db;

  /**
   * Shared instance; null until the first successful getInstance call and again after close().
   */
  private static DatabaseHandler sInstance;

  public static DatabaseHandler getInstance(Context context,
      String dbPassword) {

  // Use the application context, which will ensure that you

  // don't accidentally leak an Activity's context.

    if (sInstance == null) {
      // If construction throws SQLiteException, null is returned and the next call tries to build
      // the instance again.
      try {
        sInstance = new DatabaseHandler(context.getApplicationContext(), dbPassword);
      } catch (SQLiteException e) {
        sInstance = null;
      }

    }
    return sInstance;
  }

  /**
   * Directory that holds the database file; the constructor sets it and the reopen helpers use it
   * to find the same file.
   */
  String DATABASE_FILE_PATH = null;

  private DatabaseHandler(Context context, String dbPassword) {
    // With external storage mounted the file goes under its root, otherwise under the parent of
    // the app's files directory, in a SECURE_MESSAGING folder in both cases.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    // We can read and write the media
    DATABASE_FILE_PATH = (new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"SECURE_MESSAGING")).toString();
    } else {
      DATABASE_FILE_PATH = (new File(context.getFilesDir().getParent()+File.separator+"SECURE_MESSAGING")).toString();
    }

    database = SQLiteDatabase.openOrCreateDatabase(DATABASE_FILE_PATH + File.separator + "Secure_Messaging_1", dbPassword, null);
    // Each CREATE TABLE has its own try because it throws once the table exists, as on every
    // launch after the first; separate catches let the remaining statements still run.
    try {
      database.execSQL("CREATE TABLE " + "TABLE_SMS_PASSWORDS" +
        "(" + "KEY_PHONE_NO" + " TEXT NOT NULL," +
        "KEY_NAME" + " TEXT NOT NULL," +
        "KEY_PASSWORD" + " TEXT NOT NULL" + " , UNIQUE(" + "KEY_PHONE_NO" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    try {
      database.execSQL("CREATE TABLE " + "TABLE_TOKEN_PASSWORDS" +
        "(" + "KEY_TOKEN" + " TEXT NOT NULL," +
        "KEY_NAME" + " TEXT NOT NULL," +
        "KEY_PASSWORD" + " TEXT NOT NULL" + " , UNIQUE(" + "KEY_TOKEN" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    try {
      database.execSQL("CREATE TABLE " + "TABLE_GCM_PHONE_BOOK" + "(" + "KEY_PHONE_NO" + " TEXT NOT NULL," +
        "KEY_NAME" + " TEXT NOT NULL," +
        "KEY_SEND_SMS" + " TEXT NOT NULL, " +
        "KEY_RECV_SMS" + " TEXT NOT NULL" + " , UNIQUE(" + "KEY_PHONE_NO" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    try {
      database.execSQL("CREATE TABLE " + "TABLE_GCM_MESSAGES" + "(" + "KEY_PRIMARY" + " INTEGER PRIMARY KEY ASC," +
        "KEY_PHONE_NO_SENDER" + " TEXT NOT NULL," +
        "KEY_PHONE_NO_RECEIVER" + " TEXT NOT NULL," +
        "KEY_TIME" + " TEXT NOT NULL," +
        "KEY_MESSAGE" + " TEXT NOT NULL," +
        "KEY_READ_STATUS" + " TEXT NOT NULL," +
        "KEY_SENT_STATUS" + " INTEGER NOT NULL," +
        "KEY_PASSWORD" + " TEXT NOT NULL" + ", UNIQUE(" + "KEY_PRIMARY" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    try {
      database.execSQL("CREATE TABLE " + "TABLE_MESSAGES" + "(" + "KEY_PRIMARY" + " INTEGER PRIMARY KEY ASC," +
        "KEY_PHONE_NO_SENDER" + " TEXT NOT NULL," +
        "KEY_PHONE_NO_RECEIVER" + " TEXT NOT NULL," +
        "KEY_TIME" + " TEXT NOT NULL," +
        "KEY_MESSAGE" + " TEXT NOT NULL," +
        "KEY_READ_STATUS" + " TEXT NOT NULL," +
        "KEY_SENT_STATUS" + " INTEGER NOT NULL," +
        "KEY_PASSWORD" + " TEXT NOT NULL" + ", UNIQUE(" + "KEY_PRIMARY" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    try {
      database.execSQL("CREATE TABLE " + "TABLE_PHONE_BOOK" + "(" + "KEY_PHONE_NO" + " TEXT NOT NULL," +
        "KEY_NAME" + " TEXT NOT NULL," +
        "KEY_SEND_SMS" + " TEXT NOT NULL, " +
        "KEY_RECV_SMS" + " TEXT NOT NULL" + " , UNIQUE(" + "KEY_PHONE_NO" + "));");
    } catch (SQLiteException e) {
      e.printStackTrace();
    }
    // The creation handle is closed and the file reopened read-write, and the result is stored in
    // both db and database.
    if (database != null){
      database.close();
      db = getWritableDatabase(dbPassword);
    }
    // Seeds the PASSWORD_CHAT token row; KEY_TOKEN is UNIQUE, so on later launches this insert
    // adds nothing and keeps whatever password was stored.
    addPassword("TABLE_TOKEN_PASSWORDS","PASSWORD_CHAT","PASSWORD_CHAT","ChangeMePlease60#");
  }
  public synchronized void close() {
    // Only the first call after getInstance closes the handle; later calls see sInstance null and
    // do nothing.
    if(sInstance != null) {
      database.close();
      sInstance = null;
    }
  }

  public Cursor getPhoneBook(String tableName){
    // The ORDER BY is part of the selection text, so it lands after the WHERE clause and rows come
    // back by KEY_NAME descending.
    Cursor cursor = db.query(tableName, new String[] {"KEY_PHONE_NO", "KEY_NAME", "KEY_SEND_SMS", "KEY_RECV_SMS"}, "KEY_PHONE_NO" + " IS NOT NULL " + "  " + "ORDER BY " + "KEY_NAME" + " DESC " + " ", null, null, null, null);
    return cursor;

  }

  /* Adding a person to the table */
  public void addPhoneNumber(String database, String number, String name){
    ContentValues values = new ContentValues();
    // Only TABLE_PHONE_BOOK numbers are reduced to +, digits, * and #, e.g. "(555) 123-4567"
    // becomes "5551234567"; for other tables the number is stored as given.
    if(database.compareToIgnoreCase("TABLE_PHONE_BOOK") == 0){
      number = number.replaceAll("[^+0-9*#]","");
    }
    values.put("KEY_PHONE_NO", number);
    values.put("KEY_NAME", name);
    values.put("KEY_SEND_SMS", "on");
    values.put("KEY_RECV_SMS", "on");
    // KEY_PHONE_NO is UNIQUE, so adding a number that is already stored leaves the existing row
    // unchanged.
    db.insert(database, null, values);
  }

  public Integer addMessage(String fromPhoneNo,String toPhoneNo, String message,String time, String password){
    ContentValues values = new ContentValues();
    values.put("KEY_PHONE_NO_SENDER", fromPhoneNo);
    values.put("KEY_PHONE_NO_RECEIVER", toPhoneNo);
    values.put("KEY_MESSAGE", message);
    values.put("KEY_READ_STATUS","unread");
    values.put("KEY_TIME", time);
    values.put("KEY_SENT_STATUS",0);
    values.put("KEY_PASSWORD", password);
    // KEY_PRIMARY is an INTEGER PRIMARY KEY, so the returned row id is the KEY_PRIMARY value that
    // updateRow, getSentStatus and deleteMsg take; a failed insert gives -1.
    long lastId = db.insert("TABLE_MESSAGES", null, values);
    return (int)lastId;
  }
  public List<Pair> getMessages(String phoneNumber, int lastMessagesCount){
    String number;
    String number2;
    if(phoneNumber != null){
    List<Pair> list = new ArrayList<Pair>();
    // Example: "+1 (555) 123-4567" strips to "+15551234567", keeps the last ten characters
    // "5551234567", and matches any sender or receiver ending with them.
    phoneNumber = phoneNumber.replaceAll("[^+0-9*#]","");
    // Numbers with fewer than ten characters after stripping skip the query and get an empty list.
    if(phoneNumber.length() >= 10) {
      number2 = phoneNumber.substring(phoneNumber.length() - 10);
      Boolean next = true;
      Cursor cursor = db.query("TABLE_MESSAGES", new String[] {"KEY_PHONE_NO_SENDER", "KEY_PHONE_NO_RECEIVER", "KEY_MESSAGE", "KEY_TIME", "KEY_PRIMARY", "KEY_SENT_STATUS","KEY_PASSWORD"}, "KEY_PHONE_NO_SENDER" + " LIKE '" + "%" + number2 + "'" + " OR "  + "KEY_PHONE_NO_RECEIVER" + " LIKE '" + "%" + number2 + "'", null, null, null, null);
      if((cursor!=null)&&(cursor.moveToFirst())){
      while (next) {
        number = cursor.getString(0);
        String time = cursor.getString(3);
        // A row counts as sent when its sender column contains "outgoing_message".
        boolean isSent = number.contains("outgoing_message");
        String id = cursor.getString(4);
        int sentStatus = cursor.getInt(5);
        String password = cursor.getString(6);
        // Each entry nests as (((((isSent, message), time), id), sentStatus), password), so
        // callers unwrap first repeatedly to reach the inner fields.
        Pair<Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>,String> message = new Pair<Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>,String>(new Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>(new Pair<Pair<Pair<Boolean,String>,String>,String>(new Pair<Pair<Boolean,String>,String>(new Pair<Boolean,String>(isSent,cursor.getString(2)),time),id),sentStatus),password);
        list.add(message);
        next = cursor.moveToNext();
      }
      }
      cursor.close();
    }
    return list;
    }else{
    return null;
    }
  }
  public List<Pair> getGcmMessages(String phoneNumber, int lastMessagesCount){
    String number2;
    String number;
    if(phoneNumber != null){
    number2 = phoneNumber;
    List<Pair> list = new ArrayList<Pair>();
    Boolean next = true;
    // The number is used whole, not trimmed or stripped, as a bound suffix pattern against sender
    // or receiver.
    Cursor cursor = db.query("TABLE_GCM_MESSAGES", new String[] {"KEY_PHONE_NO_SENDER", "KEY_PHONE_NO_RECEIVER", "KEY_MESSAGE", "KEY_TIME", "KEY_PRIMARY", "KEY_SENT_STATUS","KEY_PASSWORD"}, "KEY_PHONE_NO_SENDER" + " LIKE ?" + " OR "  + "KEY_PHONE_NO_RECEIVER" + " LIKE ?", new String[] {"%" + number2, "%" + number2}, null, null, null);
    if((cursor!=null)&&(cursor.moveToFirst())){
    while (next) {
      number = cursor.getString(0);
      String time = cursor.getString(3);
      boolean isSent = number.contains("outgoing_message");
      String id = cursor.getString(4);
      int sentStatus = cursor.getInt(5);
      String password = cursor.getString(6);
      Pair<Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>,String> message = new Pair<Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>,String>(new Pair<Pair<Pair<Pair<Boolean,String>,String>,String>,Integer>(new Pair<Pair<Pair<Boolean,String>,String>,String>(new Pair<Pair<Boolean,String>,String>(new Pair<Boolean,String>(isSent,cursor.getString(2)),time),id),sentStatus),password);
      list.add(message);
      next = cursor.moveToNext();
    }
    }
    cursor.close();
    return list;
    }else{
    return null;
    }
  }

  /**
   * True only when the first TABLE_PHONE_BOOK row whose number ends with the last ten characters
   * of from has KEY_RECV_SMS equal to "on"; no match gives false.
   */
  public boolean checkRecvSMSStatus(String from){ 
    String number;
    if(from.length() >= 10) {
      number = from.substring(from.length() - 10);
    }else{
      number = from;
    }
    Cursor cursor = db.query("TABLE_PHONE_BOOK", new String[] {"KEY_RECV_SMS"}, "KEY_PHONE_NO" + " LIKE ?", new String[] {"%" + number}, null, null, null);
    String status;
    if ((cursor!= null) && (cursor.moveToFirst())){
      if (cursor.getCount()<1){
        cursor.close();
        return false;
      }
      status = cursor.getString(0);
    }else{
      cursor.close();
      return false;
    }
    cursor.close();
    if(status.equals("on"))
      return true;
    return false;
  }

  /**
   * Also replaces database with the new handle, which is why the constructor assigns its result to
   * db as well.
   */
  private SQLiteDatabase getWritableDatabase(String dbPassword) {
    database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator + "Secure_Messaging_1", dbPassword, null, SQLiteDatabase.OPEN_READWRITE);
    return database;
  }

  private SQLiteDatabase getReadableDatabase(String dbPassword) {
    // Replaces database with a read-only handle, while db keeps the read-write one.
    database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH+File.separator + "Secure_Messaging_1", dbPassword, null, SQLiteDatabase.OPEN_READONLY);
    return database;
  }

  /* Deleting a phone number */
  public int deletePhoneNo(String database, String id){
    String[] selectionArgs = {id};

    // The key column follows the table: KEY_TOKEN for TABLE_TOKEN_PASSWORDS, KEY_PHONE_NO for any
    // other name, compared exactly; the return is the number of rows deleted.
    int count = db.delete(database, (database.compareToIgnoreCase("TABLE_TOKEN_PASSWORDS") == 0 ? "KEY_TOKEN" : "KEY_PHONE_NO")+"=? ", selectionArgs);
    return count;
  }
  /*Finding the name coressponding to the phone number*/
  public String getName(String phoneNumber){
    String number;
    // Uses the raw last ten characters without stripping, and returns the name of the first row
    // whose KEY_PHONE_NO ends with them, or null.
    if(phoneNumber.length() >= 10) {
      number = phoneNumber.substring(phoneNumber.length() - 10);
    }else{
      number = phoneNumber;
    }
    String name;
    Cursor cursor = db.query("TABLE_PHONE_BOOK", new String[] {"KEY_NAME"}, "KEY_PHONE_NO" + " LIKE ?", new String[] {"%" + number}, null, null, null);
    if ((cursor!= null) && (cursor.moveToFirst())){
      name = cursor.getString(0);
    }else{
      name = null; 
    }
    cursor.close();
    return name;
  }
  /*Finding the name corresponding to the phone number*/
  public String getGcmName(String phoneNumber){
    String number;
    // Same suffix lookup as getName, against TABLE_GCM_PHONE_BOOK.
    if(phoneNumber.length() >= 10) {
      number = phoneNumber.substring(phoneNumber.length() - 10);
    }else{
      number = phoneNumber;
    }
    String name;
    Cursor cursor = db.query("TABLE_GCM_PHONE_BOOK", new String[] {"KEY_NAME"}, "KEY_PHONE_NO" + " LIKE ?", new String[] {"%" + number}, null, null, null);
    if ((cursor!= null) && (cursor.moveToFirst())){
      name = cursor.getString(0);
    }else{
      name = null;
    }
    cursor.close();
    return name;
  }
  public Integer getUnreadMsg(String database,String phoneNumber){
  //count the unread messages from the phone number
  String query;
  // Only TABLE_MESSAGES numbers are cut to ten characters; for other tables the whole number is
  // the suffix pattern.
  if(database.equalsIgnoreCase("TABLE_MESSAGES") && phoneNumber.length() >= 10){
    phoneNumber = phoneNumber.substring(phoneNumber.length()-10);
  }
  query = "SELECT "+" * FROM "+database+" WHERE "+"KEY_PHONE_NO_SENDER"+" LIKE ? AND "+"KEY_READ_STATUS"+" IS "+"'unread' ";
  Cursor cursor = db.rawQuery(query, new String[] {"%" + phoneNumber});
  // Every row in which the number is the sender and the status is still 'unread' adds one to the
  // count.
  int count = cursor.getCount();
  cursor.close();
  return count;
  }
  public void markAsRead(String database,String phoneNumber){
    ContentValues values = new ContentValues();
    values.put("KEY_READ_STATUS","read");
    // This comparison is case-sensitive, unlike the one in getUnreadMsg, so the ten-character trim
    // needs the exact name TABLE_MESSAGES.
    if(database.compareTo("TABLE_MESSAGES") == 0 && phoneNumber.length() >= 10){
      phoneNumber = phoneNumber.substring(phoneNumber.length()-10);
    }
    // Every row whose sender ends with the number is set to read; rows where it is only the
    // receiver are left as they are.
    db.update(database, values, "KEY_PHONE_NO_SENDER" + " LIKE ?", new String[] {"%" + phoneNumber});
  }

  public String getLastMsgTime(String phoneNumber){
    String number;
    String time=null;
    if(phoneNumber != null){
    phoneNumber = phoneNumber.replaceAll("[^+0-9*#]","");
    // Returns null for numbers under ten characters after stripping, just as it does for a null
    // number.
    if(phoneNumber.length() >= 10) {
      number = phoneNumber.substring(phoneNumber.length() - 10);
    }else{
      return null;
    }
    // KEY_TIME is TEXT, so DESC sorts by string order and the first row holds the greatest time
    // string for the number.
    Cursor cursor = db.query("TABLE_MESSAGES", new String[] {"KEY_TIME"}, "KEY_PHONE_NO_SENDER" + " LIKE '" + "%" + number + "'" + " OR "  + "KEY_PHONE_NO_RECEIVER" + " LIKE '" + "%" + number + "'" + " ORDER BY " + "KEY_TIME" + " DESC " + " ", null, null, null, null);
    if ((cursor!= null) && (cursor.moveToFirst())){
      time = cursor.getString(0);
    }
    cursor.close();
    }
    return time;
  }

  /*Deleting the messages */
  public void deleteMsg(List<String> ids){
    Iterator<String> it = ids.iterator();
    while(it.hasNext()){
      String id = it.next();
      String[] selectionArgs = {id};
      // One delete per id; ids with no matching row simply remove nothing.
      db.delete("TABLE_MESSAGES", "KEY_PRIMARY"+"=? ", selectionArgs);
    }
  }
  /* Deleting GCM messages */
  public void deleteGcmMsg(List<String> ids){
    Iterator<String> it = ids.iterator();
    while(it.hasNext()){
      String id = it.next();
      String[] selectionArgs = {id};
      db.delete("TABLE_GCM_MESSAGES", "KEY_PRIMARY"+"=? ", selectionArgs);
    }
  }

  /* Deleting all messages corresponding to sender/receiver */
  public void deleteAllMsg(String database,String phoneNo){
    int length = phoneNo.length();
    // Matches on the raw last ten characters without stripping, and removes rows where the number
    // is either sender or receiver.
    if(length>=10){
      phoneNo = phoneNo.substring(phoneNo.length()-10);
    }
    db.delete(database,"KEY_PHONE_NO_RECEIVER"+" LIKE ?"+" OR "+"KEY_PHONE_NO_SENDER"+" LIKE ?",new String[] {"%" + phoneNo, "%" + phoneNo});
  }

  public String findLastId( ){
    String fromNumber = "";
    // With fromNumber empty the pattern is the bare wildcard, so every row with a sender qualifies
    // and the KEY_PRIMARY of the row with the greatest KEY_TIME string is returned, or null if
    // there are none.
    Cursor cursor = db.query("TABLE_MESSAGES", new String[] {"KEY_PRIMARY"}, "KEY_PHONE_NO_SENDER" + " LIKE '" + "%" + fromNumber + "'" + " ORDER BY " + "KEY_TIME" + " DESC " + " ", null, null, null, null);
    String id = null;
    if ((cursor!= null) && (cursor.moveToFirst())){
      id = cursor.getString(0);
    }
    cursor.close();
    return id; 
  }

  /* Adding a GCM message to the table */
  public Integer addGcmMessage(String from, String to, String message, String time,String password){
    ContentValues values = new ContentValues();
    values.put("KEY_PHONE_NO_SENDER", from);
    values.put("KEY_PHONE_NO_RECEIVER", to);
    values.put("KEY_MESSAGE", message);
    values.put("KEY_READ_STATUS","unread");
    values.put("KEY_TIME", time);
    values.put("KEY_SENT_STATUS",0);
    values.put("KEY_PASSWORD",password);
    long lastId = db.insert("TABLE_GCM_MESSAGES", null, values);
    // Returns the new KEY_PRIMARY as an int, or -1 if the insert failed, just as addMessage does.
    return (int)lastId;
  }
  public void updateRow(String database, Integer row, Integer status){
    ContentValues values = new ContentValues();
    values.put("KEY_SENT_STATUS", status);
    // The row id is joined into the WHERE text, and the one row with that KEY_PRIMARY gets the new
    // sent status.
    db.update(database, values, "KEY_PRIMARY"+"="+row, null);
  }

  public Integer getSentStatus(String database, Integer id){
    int status;
    Cursor cursor = db.query(database, new String[] {"KEY_SENT_STATUS"}, "KEY_PRIMARY" + " = " + id, null, null, null, null);
    if ((cursor!= null) && (cursor.moveToFirst())) {
      status = cursor.getInt(0);
    } else {
      // A missing row reports 0, the same value addMessage and addGcmMessage store for a new
      // message.
      status = 0 ;
    }
    cursor.close();
    return status;
  }
  
  public void addPassword(String tableName, String tokenOrNumber, String name, String password){
    ContentValues values = new ContentValues();
    // TABLE_SMS_PASSWORDS rows are keyed by a stripped phone number; any other table name is
    // treated as keyed by KEY_TOKEN.
    if(tableName.compareToIgnoreCase("TABLE_SMS_PASSWORDS") == 0){
      tokenOrNumber = tokenOrNumber.replaceAll("[^+0-9*#]","");
      values.put("KEY_PHONE_NO",tokenOrNumber);
      values.put("KEY_NAME", name);
      values.put("KEY_PASSWORD", password);
    }else{
      values.put("KEY_TOKEN",tokenOrNumber);
      values.put("KEY_NAME", name);
      values.put("KEY_PASSWORD", password);
    }
    db.insert(tableName, null, values);
  }

  /*Finding the password of the phone number*/
  public String getPassword(String phoneNumber){
    String number;
    // The raw input is cut to ten characters but not stripped, and the first suffix match's
    // password is returned, or null.
    if(phoneNumber.length() >= 10) {
      number = phoneNumber.substring(phoneNumber.length() - 10);
    }else{
      number = phoneNumber;
    }
    Cursor cursor = db.query("TABLE_SMS_PASSWORDS", new String[] {"KEY_PASSWORD"}, "KEY_PHONE_NO" + " LIKE ?", new String[] {"%" + number}, null, null, null);
    String password;
    if ((cursor!= null) && (cursor.moveToFirst())){
      password = cursor.getString(0);
    }else{
      password = null; 
    }
    cursor.close();
    return password;
  }

  /*Finding the password of the token*/
  public String getPasswordForToken(String token){
    // The token is a suffix pattern, so the first row whose KEY_TOKEN ends with it supplies the
    // password.
    Cursor cursor = db.query("TABLE_TOKEN_PASSWORDS", new String[] {"KEY_PASSWORD"}, "KEY_TOKEN" + " LIKE ?", new String[] {"%" + token}, null, null, null);
    String password;
    if ((cursor!= null) && (cursor.moveToFirst())){
      password = cursor.getString(0);
    }else{
      password = null; 
    }
    cursor.close();
    return password;
  }

  public void updatePassword(String tableName, String tokenOrNumber, String password){
    ContentValues values = new ContentValues();
    values.put("KEY_PASSWORD", password);
    // The cut happens before stripping, e.g. "+1-555-123-4567" becomes "5-123-4567" and then
    // "51234567", which then serves as the suffix pattern.
    tokenOrNumber = (tokenOrNumber.length() >= 10? tokenOrNumber.substring(tokenOrNumber.length() - 10) :   tokenOrNumber).replaceAll("[^+0-9*#]","");
    // The match is always on KEY_PHONE_NO whatever tableName is, and every row ending with the
    // pattern gets the new password.
    db.update(tableName, values, "KEY_PHONE_NO"+" LIKE '%"+tokenOrNumber+"'", null);
  }
  public void updatePasswordForToken(String tableName, String token, String password){
    ContentValues values = new ContentValues();
    values.put("KEY_PASSWORD", password);
    // Every row whose KEY_TOKEN ends with token gets the new password.
    db.update(tableName, values, "KEY_TOKEN"+" LIKE ?", new String[]{"%" + token});
  }

}
