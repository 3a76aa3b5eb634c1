/*
 * Holds one energy reading for a device, made of a text timestamp and a numeric value, and hands
 * its save, update and delete calls to EnergyDataHelper. It also derives display labels, a weekday
 * and an hour, from the timestamp. It can be passed between Android components as a Parcel.
 */
package db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Energy implements Parcelable {

    public long _id;
    public String date;
    public Double value;
    public long device_id;



    public Energy() {
    }

    public Energy(String date, Double value, long device_id) {
        this.date = date;
        this.value = value;
        this.device_id = device_id;
    }

    public void save(){
        EnergyDataHelper.saveEnergy(this);
    }

    public void update() {
        EnergyDataHelper.updateEnergy(this);
    }

    public void delete(){
        EnergyDataHelper.deleteEnergy(this);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: _id, date, value, device_id.
     * Changing one order without the other shifts every field.
     */
    private Energy(Parcel in) {
        _id = in.readLong();
        date = in.readString();
        value = in.readDouble();
        device_id = in.readLong();
    }

    public static final Creator<Energy> CREATOR = new Creator<Energy>() {
        @Override
        public Energy createFromParcel(Parcel in) {
            return new Energy(in);
        }

        @Override
        public Energy[] newArray(int size) {
            return new Energy[size];
        }
    };

    /**
     * Parses date with the pattern yyyy-MM-dd HH:mm:ss and formats it as the short weekday name in
     * the default locale. Returns null when date does not match that pattern.
     */
    public String getDayOfTheWeek(){
        String dayOfTheWeek = null;
        Date date;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());

        try {
            date = sdf.parse(this.date);
            sdf.applyPattern("EEE");
            String newPattern = sdf.toPattern();
            SimpleDateFormat newSdf = new SimpleDateFormat(newPattern);
            dayOfTheWeek = newSdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dayOfTheWeek;
    }

    /**
     * Parses date the same way as getDayOfTheWeek, then formats the hour and AM/PM marker with the
     * pattern ha. For example, a time of 14:00:00 gives 2PM in an English locale. Returns null on
     * a parse failure.
     */
    public String getTimeOfTheDay(){
        String timeOfTheDay = null;
        Date date;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern,Locale.getDefault());

        try {
            date = sdf.parse(this.date);
            sdf.applyPattern("ha");
            String newPattern = sdf.toPattern();
            SimpleDateFormat newSdf = new SimpleDateFormat(newPattern);
            timeOfTheDay = newSdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeOfTheDay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(_id);
        parcel.writeString(date);
        parcel.writeDouble(value);
        parcel.writeLong(device_id);
    }
}
