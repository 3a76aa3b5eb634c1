/*
 * Reads and writes rows of the "energy_months" table as EnergyMonth objects through the shared
 * database from DatabaseHelper. listCurrentYear filters by calendar year with strftime.
 * listBetween treats the date column as a bare hour of day, turns each hour into a full Date near
 * the current time with buildDate, and keeps only hours inside an eight-hour window. listBetween
 * is the only method here that sets each object's date, which compareTo needs for its final sort.
 * Every method closes its cursor before returning.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class MonthlyEnergyDao {
    public static void delete(EnergyMonth energyMonth) {
        DatabaseHelper.getDatabase().delete("energy_months", "_id = ?", new String[]{String.valueOf(energyMonth.id)});
    }

    /**
     * Compares the year strftime takes from date with the device's current year, and rows whose
     * date strftime cannot parse never match. The newest-first rows are reversed so the list runs
     * oldest first.
     */
    public static ArrayList<EnergyMonth> listCurrentYear(long deviceId) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<EnergyMonth> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy_months", null, "device_id = ? and strftime('%Y', date) = ?", new String[]{String.valueOf(deviceId), String.valueOf(currentYear)}, null, null, "date DESC", null);
        while (cursor.moveToNext()) {
            EnergyMonth energyMonth = new EnergyMonth();
            energyMonth.id = cursor.getLong(cursor.getColumnIndex("_id"));
            energyMonth.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            energyMonth.dateText = cursor.getString(cursor.getColumnIndex("date"));
            energyMonth.value = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("value")));
            list.add(energyMonth);
        }
        cursor.close();
        Collections.reverse(list);
        return list;
    }

    /**
     * The window ends at the current hour and starts seven hours earlier, both ends inclusive,
     * giving eight hourly slots. A negative betweenOffset shifts the whole window back eight hours
     * per step, so at 14:25 an offset of -1 gives 23:00 yesterday to 06:00 today. Any offset of
     * zero or more keeps the window on the current slots.
     */
    public static ArrayList<EnergyMonth> listBetween(long deviceId, int page, int betweenOffset) {
        Date entryDate;
        Date startDate;
        Calendar today = Calendar.getInstance();
        int currentHour = today.get(Calendar.HOUR_OF_DAY);
        Date endDate = buildDate(today, currentHour, true);
        int startHour = -7;
        if (betweenOffset < 0) {
            Calendar middle = Calendar.getInstance();
            middle.add(Calendar.HOUR_OF_DAY, betweenOffset * 8);
            int middleHour = middle.get(Calendar.HOUR_OF_DAY);
            endDate = buildDate(middle, middleHour, true);
            Calendar middleMinus7 = Calendar.getInstance();
            middleMinus7.add(Calendar.HOUR_OF_DAY, (betweenOffset * 8) + startHour);
            startDate = buildDate(middleMinus7, middleMinus7.get(Calendar.HOUR_OF_DAY), true);
        } else {
            Calendar todayMinus7 = Calendar.getInstance();
            todayMinus7.add(Calendar.HOUR_OF_DAY, -7);
            startDate = buildDate(todayMinus7, todayMinus7.get(Calendar.HOUR_OF_DAY), true);
        }
        new Date();
        ArrayList<EnergyMonth> list = new ArrayList();
        Cursor cursor = DatabaseHelper.getDatabase().query("energy_months", null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, "date DESC", null);
        // Each row stores an hour of day; keep the rows inside the eight-hour window from startDate to endDate
        while (cursor.moveToNext()) {
            // Throws NumberFormatException when a row's date is not an integer hour, so rows read
            // here must hold bare hours.
            int hour = Integer.parseInt(cursor.getString(cursor.getColumnIndex("date")));
            // A fresh Calendar per row is needed because buildDate moves it back a day when
            // sameDay is false.
            Calendar pastDate = Calendar.getInstance();
            // An hour not later than the current one is placed today and a later one yesterday. At
            // 14:25, hour 20 becomes 20:00 yesterday.
            int pastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - hour;
            if (pastHour >= 0) {
                entryDate = buildDate(pastDate, hour, true);
            } else {
                entryDate = buildDate(pastDate, hour, false);
            }
            // Both bounds are inclusive. At 14:25 with offset -1, hour 23 maps to 23:00 yesterday
            // and is kept, and hour 3 maps to 03:00 today and is kept. Hour 10 maps to 10:00
            // today, past 06:00, and is dropped.
            if (entryDate.after(startDate) || entryDate.getTime() == startDate.getTime()) {
                if (entryDate.before(endDate) || entryDate.getTime() == endDate.getTime()) {
                    EnergyMonth energyMonth = new EnergyMonth();
                    energyMonth.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    energyMonth.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
                    energyMonth.dateText = cursor.getString(cursor.getColumnIndex("date"));
                    energyMonth.value = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("value")));
                    energyMonth.setDate(entryDate);
                    list.add(energyMonth);
                }
            }
        }
        cursor.close();
        // Sorts by the date set above through EnergyMonth.compareTo, so the list ends oldest
        // first.
        Collections.sort(list);
        return list;
    }

    /**
     * Returns the calendar's day at hour:00:00, with minutes dropped. When sameDay is false, the
     * passed calendar is moved back one day as a side effect. MONTH is zero-based, hence +1.
     */
    private static Date buildDate(Calendar calendar, int hour, boolean sameDay) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("H dd:MM:yyyy");
        Date date = new Date();
        if (!sameDay) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        try {
            return simpleDateFormat.parse(String.valueOf(hour) + " " + String.valueOf(day) + ":" + String.valueOf(month + 1) + ":" + String.valueOf(year));
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the current moment is returned in place of the built date.
            return date;
        }
    }

    /**
     * Matches date as exact text and returns the first matching row, or null when none matches.
     */
    public static EnergyMonth findByDeviceAndDate(long deviceId, String dateText) {
        Cursor cursor = DatabaseHelper.getDatabase().query("energy_months", null, "device_id = ? and date = ?", new String[]{String.valueOf(deviceId), String.valueOf(dateText)}, null, null, null);
        if (cursor.moveToFirst()) {
            EnergyMonth energyMonth = new EnergyMonth();
            energyMonth.id = cursor.getLong(cursor.getColumnIndex("_id"));
            energyMonth.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            energyMonth.dateText = cursor.getString(cursor.getColumnIndex("date"));
            energyMonth.value = Double.valueOf(cursor.getDouble(cursor.getColumnIndex("value")));
            cursor.close();
            return energyMonth;
        }
        cursor.close();
        return null;
    }

    public static long insert(EnergyMonth energyMonth) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("date", energyMonth.dateText);
        values.put("value", energyMonth.value);
        values.put("device_id", Long.valueOf(energyMonth.deviceId));
        // Stores the new row id on energyMonth.id; SQLiteDatabase.insert gives -1 on failure, and
        // that value is stored too.
        energyMonth.id = db.insert("energy_months", null, values);
        return energyMonth.id;
    }

    /**
     * Writes only date and value for the row with this _id; device_id keeps its inserted value.
     */
    public static void update(EnergyMonth energyMonth) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("date", energyMonth.dateText);
        values.put("value", energyMonth.value);
        db.update("energy_months", values, "_id = ?", new String[]{String.valueOf(energyMonth.id)});
    }
}
