package app.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alert a sensor raised (alerts table). deviceId is the server subdevice id; armed turns true
 * once the alert has been seen on the device screen.
 */
public class Alert implements Parcelable {
    public long rowId;
    public long deviceId;
    public boolean armed;

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    public Alert() {
    }

    public Alert(int deviceId) {
        this.deviceId = deviceId;
    }

    private Alert(Parcel in) {
        rowId = in.readLong();
        deviceId = in.readLong();
        armed = in.readInt() == 1;
    }

    public void save() {
        AlertDao.insert(this);
    }

    public void update() {
        AlertDao.update(this);
    }

    public void delete() {
        AlertDao.delete(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeLong(deviceId);
        dest.writeInt(armed ? 1 : 0);
    }
}
