/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (the served
 * package is an AAR whose native library loads only on Android): a failed SQL statement, or a
 * database that the given password does not open.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
