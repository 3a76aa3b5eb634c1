/*
 * Holds one row of the "energy_months" table and passes it between Android components as a
 * Parcelable; insert, update and delete hand the object to MonthlyEnergyDao. The date field is
 * written neither to the table nor to the parcel. MonthlyEnergyDao.listBetween sets it, and
 * compareTo orders by it.
 */
package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EnergyMonth implements Parcelable, Comparable<EnergyMonth> {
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
    /**
     * Only setDate assigns it, and compareTo needs it non-null on both objects being compared.
     */
    private Date date;
    public long deviceId;
    public String dateText;
    public long id;
    public Double value;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public EnergyMonth() {
    }

    public EnergyMonth(String dateText, Double value, long deviceId) {
        this.dateText = dateText;
        this.value = value;
        this.deviceId = deviceId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * Reads fields in the order writeToParcel writes them (id, dateText, value, deviceId), so the
     * two must change together; date stays null here.
     */
    private EnergyMonth(Parcel parcel) {
        this.id = parcel.readLong();
        this.dateText = parcel.readString();
        this.value = Double.valueOf(parcel.readDouble());
        this.deviceId = parcel.readLong();
    }

    public void insert() {
        MonthlyEnergyDao.insert(this);
    }

    public void update() {
        MonthlyEnergyDao.update(this);
    }

    @Override // java.lang.Comparable
    public int compareTo(EnergyMonth energyMonth) {
        return getDate().compareTo(energyMonth.getDate());
    }

    public void delete() {
        MonthlyEnergyDao.delete(this);
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.dateText);
        // Unboxes value, so value must be non-null before the object is parceled.
        parcel.writeDouble(this.value.doubleValue());
        parcel.writeLong(this.deviceId);
    }
}
