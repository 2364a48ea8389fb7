/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, with only the
 * members this app calls. The served SQLCipher package is an AAR whose native library loads only
 * on Android, so the work is handed to io.github.willena:sqlite-jdbc, which writes SQLCipher's
 * format: the database file is really encrypted with the password, and another password does
 * not open it.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sqlite.mc.SQLiteMCConfig;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0x00000000;
    public static final int OPEN_READONLY = 0x00000001;

    /** Makes cursors of queries; the app passes none. */
    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(String path, String password, boolean readOnly) {
        try {
            SQLiteMCConfig config = SQLiteMCSqlCipherConfig.getV4Defaults().withKey(password).build();
            config.setReadOnly(readOnly);
            connection = config.createConnection("jdbc:sqlite:" + path);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
        // A wrong password shows on the first read: "file is not a database".
        rawQuery("SELECT count(*) FROM sqlite_master", null).close();
    }

    /**
     * The body is empty, unlike SQLCipher, whose loadLibs loads its native libraries.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return new SQLiteDatabase(path, password, false);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        // Only the read-only bit of flags is read, so a missing file throws here even when other
        // flags, such as create-if-necessary, are passed.
        if (!new java.io.File(path).exists()) {
            throw new SQLiteException("unable to open database file: " + path);
        }
        return new SQLiteDatabase(path, password, (flags & OPEN_READONLY) != 0);
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            ResultSet rows = statement.executeQuery();
            ResultSetMetaData meta = rows.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1);
            }
            // All rows are copied in now, unlike the library's cursor, which fills rows as it
            // moves.
            MatrixCursor cursor = new MatrixCursor(names);
            while (rows.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rows.getObject(i + 1);
                }
                cursor.addRow(row);
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null ? "*" : String.join(", ", columns)).append(" FROM ").append(table);
        if (selection != null) sql.append(" WHERE ").append(selection);
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (having != null) sql.append(" HAVING ").append(having);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        return rawQuery(sql.toString(), selectionArgs);
    }

    /** Answers the new row's id, or -1 when the row is refused, as Android's insert does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        List<String> names = new ArrayList<String>();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            names.add(value.getKey());
            args.add(value.getValue());
        }
        String marks = String.join(", ", java.util.Collections.nCopies(names.size(), "?"));
        String sql = "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = prepare(sql, args.toArray())) {
            statement.executeUpdate();
            try (Statement last = connection.createStatement();
                 ResultSet id = last.executeQuery("SELECT last_insert_rowid()")) {
                return id.next() ? id.getLong(1) : -1;
            }
        } catch (SQLException e) {
            return -1;
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Empty values leave nothing after SET, so this fails with SQLiteException, where Android
        // throws IllegalArgumentException.
        List<String> sets = new ArrayList<String>();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Object> value : values.valueSet()) {
            sets.add(value.getKey() + " = ?");
            args.add(value.getValue());
        }
        if (whereArgs != null) args.addAll(java.util.Arrays.asList(whereArgs));
        String sql = "UPDATE " + table + " SET " + String.join(", ", sets)
                + (whereClause == null ? "" : " WHERE " + whereClause);
        return change(sql, args.toArray());
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return change("DELETE FROM " + table + (whereClause == null ? "" : " WHERE " + whereClause), whereArgs);
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private int change(String sql, Object[] args) {
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; args != null && i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }
}
