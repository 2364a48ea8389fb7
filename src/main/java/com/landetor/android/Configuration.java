/*
 * Holds the app's shared constants in one class: the server address and key, intent action names,
 * extra and column keys, preference and table names, mode identifiers and default passwords. Other
 * classes read these by name, so the string values act as stored or transmitted identifiers.
 * Changing a value can break data already saved under the old one, even where the constant's name
 * stays the same.
 */
package com.landetor.android;

/**
 * Stores the configuration for the application
 */

public class Configuration {
  public static final String YOUR_SERVER_URL = "http://messaging.example/fcm/";
  /**
   * Also used as the prefix of the about dialog title, which appends the installed version name
   * after a space.
   */
  public static final String APP_NAME_VERSION = "Secure Messaging";
  public static final String API_KEY = "YOUR_API_KEY";
  // Intents
  public static final String INTENT_ACTION = "INTENT_ACTION";
  /**
   * Most constants below use their own name as their value, so a key in logs or stored data
   * matches the constant that wrote it.
   */
  public static final String INTENT_ACTION_GCM = "INTENT_ACTION_GCM";
  public static final String INTENT_ACTION_GCM_TEST = "INTENT_ACTION_GCM_TEST";
  public static final String INTENT_ACTION_SMS_UNKNOWN = "INTENT_ACTION_SMS_UNKNOWN";
  public static final String INTENT_SEARCH = "INTENT_SEARCH";
  public static final String REFRESH_PHONEBOOK = "REFRESH_PHONEBOOK";
  public static final String REFRESH_GCM_PHONEBOOK = "REFRESH_GCM_PHONEBOOK";
  //Tokens
  public static final String TOKEN = "TOKEN";
  public static final String PASSWORD_TEXT = "PASSWORD_TEXT";
  public static final String PASSWORD_CHAT = "PASSWORD_CHAT";
  public static final String PASSWORD_DB = "PASSWORD_DB";
  public static final String SELF_TEST_MESSAGE = "SELF_TEST_MESSAGE";
  // Keys
  public static final String KEY_NAME = "KEY_NAME";
  public static final String KEY_PRIMARY = "KEY_PRIMARY";
  public static final String KEY_PHONE_NO = "KEY_PHONE_NO";
  public static final String KEY_PHONE_NO_SENDER = "KEY_PHONE_NO_SENDER";
  public static final String KEY_PHONE_NO_RECEIVER = "KEY_PHONE_NO_RECEIVER";
  public static final String KEY_TOKEN = "KEY_TOKEN";
  public static final String KEY_PASSWORD = "KEY_PASSWORD";
  public static final String KEY_MESSAGE = "KEY_MESSAGE";
  public static final String KEY_SEND_SMS = "KEY_SEND_SMS";
  public static final String KEY_RECV_SMS = "KEY_RECV_SMS";
  public static final String KEY_READ_STATUS = "KEY_READ_STATUS";
  public static final String KEY_SENT_STATUS = "KEY_SENT_STATUS";
  public static final String KEY_TIME = "KEY_TIME";
  public static final String MODE_SECURE = "MODE_SECURE";
  public static final String MODE = "MODE";
  /**
   * The stored value is "PASSWORD", not the constant's name, so lookups must use the constant
   * rather than its spelled name.
   */
  public static final String PASSWORD_STATUS = "PASSWORD";
  // Block cipher modes
  public static final String ECB = "ECB";        //AES , also known as Rijndael - Electronic Code Book
  /**
   * DataEncryptionCrypto compares the mode argument for exact equality against CBC and LEGACY
   * only; CBC selects a SHA-256 key and a random leading block, and any other value gets the
   * padded SHA-1 key.
   */
  public static final String CBC = "CBC";        //AES , also known as Rijndael -    Cypher Block Chaining
  public static final String LEGACY = "LEGACY";
  public static final String INACTIVITY = "INACTIVITY";    //inactivity count for user navigation from application
  public static final String TEST = "TEST";
  /**
   * Paired with the INACTIVITY key; its unit is set by whichever code counts it.
   */
  public static final int INACTIVITY_TIME = 30;
  //Directory
  public static final String DIRECTORY = "SECURE_MESSAGING";
  /**
   * The preference file name differs from DIRECTORY, so the two cannot be swapped for each other.
   */
  public static final String PREFERENCES_NAME = "SECURE_SMS";
  // Preferences
  public static final String PREFERENCES_BLOCK_CIPHER_MODE = "PREFERENCES_BLOCK_CIPHER_MODE";
  //default passwords
  public static final String defaultPassword_hex = "00017a8b3a31e7cc5b7abcfa1fb0a96dca9a5e9dda6cf102015ceb9c6623505e";
  public static final String defaultPassword_text = "ChangeMePlease30#";
  /**
   * Holds the uppercase, lowercase, digit and special character that the about text lists as
   * password requirements.
   */
  public static final String defaultPassword_chat = "ChangeMePlease60#";
  // Table name and Database name
  public static final String TABLE_TOKEN_PASSWORDS = "TABLE_TOKEN_PASSWORDS";
  public static final String TABLE_SMS_PASSWORDS = "TABLE_SMS_PASSWORDS";
  public static final String TABLE_PHONE_BOOK = "TABLE_PHONE_BOOK";
  public static final String TABLE_MESSAGES = "TABLE_MESSAGES";
  public static final String TABLE_GCM_PHONE_BOOK = "TABLE_GCM_PHONE_BOOK";
  public static final String TABLE_GCM_MESSAGES = "TABLE_GCM_MESSAGES";
  /**
   * Renaming the database or a table name points the app at a new, empty store rather than the
   * existing data.
   */
  public static final String DATABASE_NAME = "Secure_Messaging_1";
}
