/*
 * Gives static access to the energy_months table, mapping each row to an EnergyMonth. Besides
 * insert, update, delete and lookup by date, it offers a current-year list and a sensor view. The
 * sensor view reads each row's date as an hour of the day, places it on today or yesterday, and
 * keeps the rows that fall in a chosen 8-hour window. The private getDate helper builds the
 * hour-precision Date values that the window bounds and the row times are compared with.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class EnergyMonthDataHelper {

    public static void deleteEnergy(EnergyMonth energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("energy_months","_id = ?",new String[]{String.valueOf(energy._id)});
    }

    public static void updateEnergy(EnergyMonth energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("date",energy.date);
        values.put("value",energy.value);
        db.update("energy_months",values,"_id = ?",new String[]{String.valueOf(energy._id)});
    }

    /**
     * Stores the new row id, or -1 when the insert fails, in energy._id and returns it.
     */
    public static long saveEnergy(EnergyMonth energy){
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("date",energy.date);
        values.put("value",energy.value);
        values.put("device_id",energy.device_id);
        energy._id = db.insert("energy_months",null,values);
        return  energy._id;
    }

    public static EnergyMonth getEnergyByDate(long device_id,String date) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor cursor = db.query("energy_months",null,"device_id = ? and date = ?",new String[]{String.valueOf(device_id),String.valueOf(date)},null,null,null);
        if(cursor.moveToFirst()){
            EnergyMonth energy = new EnergyMonth();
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
     * The year comes from the device clock, and strftime('%Y', date) must be able to read the
     * stored date for a row to match. Rows come back oldest first.
     */
    public static ArrayList<EnergyMonth> getArrayEnergiesMonth(long device_id){
        int year = Calendar.getInstance().get(Calendar.YEAR);
        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<EnergyMonth> energies= new ArrayList<>();
        Cursor cursor = db.query("energy_months",null,"device_id = ? and strftime('%Y', date) = ?",new String[]{String.valueOf(device_id),String.valueOf(year)},null,null,"date DESC",null);
        while (cursor.moveToNext()){
            EnergyMonth energy = new EnergyMonth();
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

    public static ArrayList<EnergyMonth> getArraySensorData(long device_id, int interval, int offset_interval) {

        // Keeps the rows whose hour falls in an 8-hour window ending at the current hour,
        // moved back by 8 hours for each negative offset step.

        Calendar calendar = Calendar.getInstance();
        // Sets the upper bound to today at the current hour with minutes and seconds dropped, for
        // example 14:00 when the clock reads 14:25.
        Date currentTime = getDate(calendar, calendar.get(Calendar.HOUR_OF_DAY), true);

        Date dateBegin;
        Date dateEnd = new Date();

        // With offset -1 at 14:25, the upper bound moves back 8 hours to 06:00 and the lower bound
        // 15 hours to 23:00 the previous day, which again spans 8 hour slots.
        if (offset_interval < 0) {

            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.add(Calendar.HOUR_OF_DAY, 8 * offset_interval);
            currentTime = getDate(calendarCurrent, calendarCurrent.get(Calendar.HOUR_OF_DAY), true);

            Calendar calendar_aux = Calendar.getInstance();
            calendar_aux.add(Calendar.HOUR_OF_DAY, 8 * offset_interval - 7);
            dateBegin = getDate(calendar_aux, calendar_aux.get(Calendar.HOUR_OF_DAY), true);

        } else {

            // Sets the lower bound seven hours back, so the window holds eight hour slots
            // inclusive; at 14:25 it spans 07:00 to 14:00.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.add(Calendar.HOUR_OF_DAY, -7);
            dateBegin = getDate(calendar2, calendar2.get(Calendar.HOUR_OF_DAY), true);
        }

        SQLiteDatabase db = DataBaseHelper.getDB();
        ArrayList<EnergyMonth> energies= new ArrayList<>();
        Cursor cursor = db.query("energy_months",null,"device_id = ?",new String[]{String.valueOf(device_id)},null,null,"date DESC",null);

        while (cursor.moveToNext()){
            String date = cursor.getString(cursor.getColumnIndex("date"));
            // Reads the date column as an integer hour here; text that is not a plain integer
            // throws NumberFormatException.
            int hourFromDB = Integer.parseInt(date);

            Date dateTemp = new Date();

            Calendar calendarNow = Calendar.getInstance();
            int hourNow = calendarNow.get(Calendar.HOUR_OF_DAY);

            // Places hours up to the current hour on today and later hours on yesterday, so every
            // row time lies within the 24 hours ending at the current hour. At 14:25, an hour of
            // 20 becomes 20:00 yesterday.
            if (hourNow - hourFromDB >= 0) {
                dateTemp = getDate(calendarNow, hourFromDB, true);
            }
            else {
                dateTemp = getDate(calendarNow, hourFromDB, false);
            }

            // after and before are strict, so the getTime equality checks make both bounds
            // inclusive.
            if  ((dateTemp.after(dateBegin) || dateTemp.getTime() == dateBegin.getTime())
                && (dateTemp.before(currentTime) || dateTemp.getTime() == currentTime.getTime())) {

                EnergyMonth energy = new EnergyMonth();

                energy._id = cursor.getLong(cursor.getColumnIndex("_id"));
                energy.device_id = cursor.getInt(cursor.getColumnIndex("device_id"));
                energy.date = cursor.getString(cursor.getColumnIndex("date"));
                energy.value = cursor.getDouble(cursor.getColumnIndex("value"));
                energy.setDateTime(dateTemp);

                energies.add(energy);

            }

        }
        cursor.close();
        // Sorts ascending by the dateTime set above, through EnergyMonth.compareTo.
        Collections.sort(energies);

        return energies;
    }

    /**
     * Builds a Date for the given hour on the calendar's day, with minutes and seconds at zero.
     * When todayFlag is false, it first moves the passed calendar back one day, which changes the
     * caller's object. Calendar.MONTH counts from 0, hence the +1 before the string is parsed with
     * H dd:MM:yyyy. If parsing fails, the current time from new Date() is returned.
     */
    private static Date getDate(Calendar calendar, int time, boolean todayFlag) {
        String pattern = "H dd:MM:yyyy";

        DateFormat formatter = new SimpleDateFormat(pattern);

        Date date = new Date();

        if (!todayFlag) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        String stringDate = String.valueOf(time) + " " + (String.valueOf(currentDay)) + ":" + String.valueOf(currentMonth + 1) + ":" + String.valueOf(currentYear);

        try {
            date = formatter.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return date;
    }

}
