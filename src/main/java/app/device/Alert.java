package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Local record of a device alert that tracks whether it has been read. Stored through
 * DeviceAlertDataHelper and Parcelable.
 */
public class DeviceAlert implements Parcelable {

	public long _id;
	public long device_id;
	public boolean isRead;

	public DeviceAlert() {
	}

	public DeviceAlert(int device_id) {
		this.device_id = device_id;
	}
	
	/**
	 * Read order must match writeToParcel. isRead travels as 1 or 0.
	 */
	private DeviceAlert(Parcel source) {
		_id = source.readLong();
		device_id = source.readLong();
		isRead = source.readInt() == 1 ? true : false;
	}

	public void save() {
		DeviceAlertDataHelper.save(this);
	}

	public void update() {
		DeviceAlertDataHelper.update(this);
	}

	/**
	 * Inserts when no row has this _id, including a new object with _id 0. Otherwise it updates.
	 */
	public void saveOrUpdate() {
		DeviceAlert alert = getAlert(_id);
		if (alert == null)
			save();
		else
			update();
	}

	public void delete() {
		DeviceAlertDataHelper.delete(this);
	}

	public static Cursor getCursor(long device_id) {
		return DeviceAlertDataHelper.getAlerts(device_id);
	}

	public static DeviceAlert getAlert(long alert_id) {
		return DeviceAlertDataHelper.getAlertById(alert_id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(device_id);
		dest.writeInt(isRead ? 1 : 0);
	}

	public static final Parcelable.Creator<DeviceAlert> CREATOR = new Parcelable.Creator<DeviceAlert>() {
		public DeviceAlert createFromParcel(Parcel source) {
			return new DeviceAlert(source);
		}

		public DeviceAlert[] newArray(int size) {
			return new DeviceAlert[size];
		}
	};

	@Override
	public String toString() {
		return "[_id = " + _id + "; device_id = " + device_id + "; isRead= "
				+ isRead + "]";
	}

	/**
	 * Ignores _id, so different alerts for the same device with the same read state compare equal.
	 */
	public boolean isEqual(DeviceAlert alert) {
		return device_id == alert.device_id && isRead == alert.isRead;
	}
}
