/*
 * Maps User objects to and from rows of the users table through the shared database handle from
 * DataBaseHelper.getDB(). Rows are addressed by the local _id key, except in the lookup by
 * user_id. saveUser inserts a row and stores the new row id back into the object, which updateUser
 * and deleteUser(User) then rely on. Both lookups read only the first matching row and close the
 * cursor on either path.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

public class UserDataHelper {

	// delete user
	public static void deleteUser(User user){
		// Matches on the local row key _id, not on user_id, so the User must have been saved or
		// loaded first.
		DataBaseHelper.getDB().delete("users", "_id = ?", new String[]{String.valueOf(user._id)});
	}

	// delete user by id
	public static void deleteUser(long id){
		DataBaseHelper.getDB().delete("users", "_id = ?", new String[]{String.valueOf(id)});
	}
	
	// update user
	public static void updateUser(User user){
		SQLiteDatabase db = DataBaseHelper.getDB();
		ContentValues cv = new ContentValues();
		// Every column except _id is rewritten, so a field left null on the User overwrites the
		// stored value with NULL.
		cv.put("user_id", user.user_id);
		cv.put("email_address", user.email_address);
		cv.put("api_key", user.api_key);
		cv.put("unit_price", user.unit_price);
		cv.put("first_name", user.first_name);
		cv.put("last_name", user.last_name);
		cv.put("password_hash", user.password_hash);

		db.update("users", cv, "_id = ?", new String[]{String.valueOf(user._id)});

	}
	
	// save user
	public static long saveUser(User user){
		SQLiteDatabase db = DataBaseHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("user_id", user.user_id);
		cv.put("email_address", user.email_address);
		cv.put("api_key", user.api_key);
		cv.put("unit_price", user.unit_price);
		cv.put("first_name", user.first_name);
		cv.put("last_name", user.last_name);
		cv.put("password_hash", user.password_hash);
		
		// insert returns the new row id, or -1 if the insert fails; either value is stored on the
		// User and returned.
		user._id = db.insert("users", null, cv);
		return user._id;
	}
	
	// get user by id
	public static User getUserById(long id){
		Cursor c = DataBaseHelper.getDB().query("users", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		// With no matching row the cursor is empty, so the method returns null.
		if(c.moveToFirst()){
			User user = new User();
			user._id = c.getLong(c.getColumnIndex("_id"));
			user.user_id = c.getLong(c.getColumnIndex("user_id"));
			user.email_address = c.getString(c.getColumnIndex("email_address"));
			user.api_key = c.getString(c.getColumnIndex("api_key"));
			user.unit_price = c.getString(c.getColumnIndex("unit_price"));
			user.first_name = c.getString(c.getColumnIndex("first_name"));
			user.last_name = c.getString(c.getColumnIndex("last_name"));
			user.password_hash = c.getString(c.getColumnIndex("password_hash"));

			c.close();
			return user;
		}
		c.close();
		return null;
	}

	// get user by user_id
	public static User getUserByUserId(long userId){
		Cursor c = DataBaseHelper.getDB().query("users", null, "user_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
		// If several rows share this user_id, only the first one the query returns is used.
		if(c.moveToFirst()){
			User user = new User();
			user._id = c.getLong(c.getColumnIndex("_id"));
			user.user_id = c.getLong(c.getColumnIndex("user_id"));
			user.email_address = c.getString(c.getColumnIndex("email_address"));
			user.api_key = c.getString(c.getColumnIndex("api_key"));
			user.unit_price = c.getString(c.getColumnIndex("unit_price"));
			user.first_name = c.getString(c.getColumnIndex("first_name"));
			user.last_name = c.getString(c.getColumnIndex("last_name"));
			user.password_hash = c.getString(c.getColumnIndex("password_hash"));

			c.close();
			return user;
		}
		c.close();
		return null;
	}
}
