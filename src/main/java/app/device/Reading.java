/*
 * Holds one energy reading (timestamp text, numeric value and device id) that can travel in an
 * Android Parcel and is saved, updated or removed through EnergyDao. The timestamp is parsed in
 * yyyy-MM-dd HH:mm:ss form to give a short weekday or hour label.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Reading implements Parcelable{

    public long id;
    public String timestamp;
    public Double value;
    public long deviceId;

    public Reading(){}

    /**
     * Reads the fields in the same order that writeToParcel writes them, so the two methods must
     * change together.
     */
    private Reading(Parcel in){
        id = in.readLong();
        timestamp = in.readString();
        value = in.readDouble();
        deviceId = in.readLong();
    }

    public Reading(String timestamp, Double value, long deviceId){
        this.timestamp = timestamp;
        this.value = value;
        this.deviceId = deviceId;
    }

    public void save(){
        EnergyDao.insert(this);
    }

    /**
     * Formats with EEE in the default locale, so a Monday timestamp gives Mon in an English
     * locale. Returns null when the timestamp does not match the expected pattern.
     */
    public String getDayName() {
        String day = null;

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timestamp);
            day = new SimpleDateFormat("EEE").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return day;
    }

    /**
     * ha gives the hour on a 12-hour clock with its AM/PM marker, so 14:30:00 gives 2PM in an
     * English locale. Returns null on a parse failure.
     */
    public String getHourLabel(){
        String retVal = null;

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timestamp);
            retVal = new SimpleDateFormat("ha").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public void remove() {
        EnergyDao.delete(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void update(){
        EnergyDao.update(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(timestamp);
        // writeDouble unboxes value, so value must be non-null when the reading is parcelled.
        dest.writeDouble(value);
        dest.writeLong(deviceId);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild readings, and it uses the private Parcel
     * constructor.
     */
    public static final Creator<Reading> CREATOR = new Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };
}
