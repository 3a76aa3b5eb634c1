/*
 * Represents an energy reading for a device, stored in the energy_months table through
 * EnergyMonthDataHelper. It can be sent as a Parcel and sorted by an in-memory dateTime.
 */
package db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EnergyMonth implements Parcelable,Comparable<EnergyMonth> {

    public long _id;
    public String date;
    public Double value;
    public long device_id;
    /**
     * Set only through setDateTime and not written to the Parcel or by saveEnergy, so it is null
     * after unparcelling or a plain lookup.
     */
    private Date dateTime;



    public EnergyMonth() {
    }

    public EnergyMonth(String date, Double value, long device_id) {
        this.date = date;
        this.value = value;
        this.device_id = device_id;
    }

    public void save(){
        EnergyMonthDataHelper.saveEnergy(this);
    }

    public void update() {
        EnergyMonthDataHelper.updateEnergy(this);
    }

    public void delete(){
        EnergyMonthDataHelper.deleteEnergy(this);
    }

    /**
     * The field order must match writeToParcel; dateTime is not restored.
     */
    private EnergyMonth(Parcel in) {
        _id = in.readLong();
        date = in.readString();
        value = in.readDouble();
        device_id = in.readLong();
    }

    public static final Creator<EnergyMonth> CREATOR = new Creator<EnergyMonth>() {
        @Override
        public EnergyMonth createFromParcel(Parcel in) {
            return new EnergyMonth(in);
        }

        @Override
        public EnergyMonth[] newArray(int size) {
            return new EnergyMonth[size];
        }
    };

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

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Orders by dateTime ascending. Both objects need a dateTime set, as getArraySensorData does
     * before sorting; otherwise getDateTime() returns null and the call throws a
     * NullPointerException.
     */
    @Override
    public int compareTo(EnergyMonth sensorData) {
        return getDateTime().compareTo(sensorData.getDateTime());
    }
}
