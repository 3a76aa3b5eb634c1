/*
 * Runs static queries and writes against the energy table, keyed by _id and filtered by device_id,
 * and maps each row to an Energy. Several queries apply SQLite's strftime to the date column, so
 * they only match rows whose date text SQLite's date functions can read, such as yyyy-MM-dd
 * HH:mm:ss. Paged and dated lists sort by date descending so that a limit keeps the newest rows,
 * then reverse the list so callers get them oldest first. Two queries group readings per day and
 * sum their values.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;
import java.util.Collections;

public class EnergyDataHelper {

    /**
     * Deletes by energy._id only, so the object must carry the id set by saveEnergy or by a
     * lookup.
     */
    public static void deleteEnergy(Energy energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("energy","_id = ?",new String[]{String.valueOf(energy._id)});
    }

    /**
     * Writes date and value for the row keyed by _id; device_id is left as stored.
     */
    public static void updateEnergy(Energy energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("date",energy.date);
        values.put("value",energy.value);
        db.update("energy",values,"_id = ?",new String[]{String.valueOf(energy._id)});
    }

    /**
     * Stores the new row id, or -1 when SQLite rejects the insert, in energy._id and returns it.
     */
    public static long saveEnergy(Energy energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("date",energy.date);
        values.put("value",energy.value);
        values.put("device_id",energy.device_id);
        energy._id = db.insert("energy",null,values);
        return  energy._id;
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    public static Cursor getEnergies(long device_id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("energy",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        return cursor;
    }

    /**
     * Returns the row with this _id as an Energy, or null when none exists, closing the cursor
     * either way.
     */
    public static Energy getEnergy(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("energy",null,"_id = ?",new String[]{String.valueOf(id)},null,null,null);
        if(cursor.moveToFirst()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            cursor.close();
            return energy;
        }
        cursor.close();
        return null;
    }

    /**
     * Needs an exact text match on date, so the argument must use the same format as the stored
     * value. Only the first matching row is returned.
     */
    public static Energy getEnergyByDate(long device_id,String date) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("energy",null,"device_id = ? and date = ?",new String[]{String.valueOf(device_id),String.valueOf(date)},null,null,null);
        if(cursor.moveToFirst()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            cursor.close();
            return energy;
        }
        cursor.close();
        return null;
    }

    public static ArrayList<Energy> getArrayEnergies(long device_id){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        Cursor cursor = db.query("energy",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,null);
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        return energies;
    }

    /**
     * Keeps only readings whose time part is 00:00:00. The limit clause is written as
     * offset,limit, which SQLite reads as skipping offset rows and then taking limit rows. For
     * example, limit 7 with offset 7 skips the seven newest midnight rows and returns the next
     * seven, reversed to oldest first.
     */
    public static ArrayList<Energy> getArrayEnergiesDays(long device_id,int limit,int offset){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        Cursor cursor = db.query("energy",null,"device_id = ? and strftime('%H:%M:%S', date) = '00:00:00'",new String[]{String.valueOf(device_id)},null,null,"date DESC",String.valueOf(offset)+","+String.valueOf(limit));
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        Collections.reverse(energies);
        return energies;
    }

    /**
     * Uses the same offset,limit paging as getArrayEnergiesDays, but over every reading of the
     * device whatever its time.
     */
    public static ArrayList<Energy> getArrayEnergiesHours(long device_id,int limit,int offset){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        Cursor cursor = db.query("energy",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,"date DESC",String.valueOf(offset)+","+String.valueOf(limit));
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        Collections.reverse(energies);
        return energies;
    }

    /**
     * The date argument must be written as dd-mm-yyyy because it is compared with
     * strftime('%d-%m-%Y', date). All of that day's readings are returned oldest first.
     */
    public static ArrayList<Energy> getArrayEnergiesHoursToday(long device_id,String date){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        Cursor cursor = db.query("energy",null,"device_id = ? and strftime('%d-%m-%Y', date) = ?",new String[]{String.valueOf(device_id),date},null,null,"date DESC",null);
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("date"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        Collections.reverse(energies);
        return energies;
    }

    /**
     * Groups the device's rows by calendar day and sums their values after filtering with
     * strftime('%m %H:%M:%S', date). The argument is therefore a two-digit month and a time joined
     * by a space, so "05 00:00:00" counts only May rows stamped exactly at midnight. The returned
     * date field holds the dd-mm-yyyy day key, not the stored timestamp format. _id and device_id
     * come from one row of each group.
     */
    public static ArrayList<Energy> getArrayEnergiesDaysMonth(long device_id,String date){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        String sum = "sum(value) as value";
        String day = "strftime('%d-%m-%Y', date) as day";

        Cursor cursor = db.query("energy",new String[]{day,sum,"device_id","_id"},"device_id = ? and strftime('%m %H:%M:%S', date) = ?",new String[]{String.valueOf(device_id),date},"day",null,"date DESC",null);
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("day"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        Collections.reverse(energies);
        return energies;
    }

    /**
     * Runs the same grouped per-day sum as getArrayEnergiesDaysMonth and returns the rows in the
     * same oldest-first order.
     */
    public static ArrayList<Energy> getArrayEnergiesDaysMonthHistoric(long device_id,String date){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<Energy> energies= new ArrayList<>();
        String sum = "sum(value) as value";
        String day = "strftime('%d-%m-%Y', date) as day";

        Cursor cursor = db.query("energy",new String[]{day,sum,"device_id","_id"},"device_id = ? and strftime('%m %H:%M:%S', date) = ?",new String[]{String.valueOf(device_id),date},"day",null,"date DESC",null);
        while (cursor.moveToNext()){
            Energy energy = new Energy();
            energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
            energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
            energy.date = cursor.getString(cursor.getColumnIndex("day"));
            energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
            energies.add(energy);
        }
        cursor.close();
        Collections.reverse(energies);
        return energies;
    }

}
