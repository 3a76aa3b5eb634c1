/*
 * Stores and looks up User records in the "users" SQLite table, getting the database from
 * DatabaseHelper.getDatabase(). insert copies a User's fields into a new row and writes the
 * generated row id back into the object. getByUserId finds a row by the user_id column, which
 * holds the User's id rather than the row id, and rebuilds a User from it.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

public class UserTable {

    /**
     * Returns null when no row has this user_id. If several rows do, only the first the cursor
     * yields is used. The cursor is closed on both paths.
     */
    public static User getByUserId(long userId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        Cursor cursor = db.query("users",
                null,
                "user_id = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            User user = new User();
            user.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            user.id = cursor.getLong(cursor.getColumnIndex("user_id"));
            user.emailAddress = cursor.getString(cursor.getColumnIndex("email_address"));
            user.apiKey = cursor.getString(cursor.getColumnIndex("api_key"));
            user.unitPrice = cursor.getString(cursor.getColumnIndex("unit_price"));
            user.firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            user.lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            user.passwordHash = cursor.getString(cursor.getColumnIndex("password_hash"));
            cursor.close();
            return user;
        }
        cursor.close();
        return null;
    }
    /**
     * On failure db.insert returns -1, and that value is both stored in user.rowId and returned.
     */
    public static long insert(User user) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user.id);
        values.put("email_address", user.emailAddress);
        values.put("api_key", user.apiKey);
        values.put("unit_price", user.unitPrice);
        values.put("first_name", user.firstName);
        values.put("last_name", user.lastName);
        values.put("password_hash", user.passwordHash);
        long rowId = db.insert("users", null, values);
        user.rowId = rowId;
        return rowId;
    }
}
