/*
 * Holds one alert row (_id, device_id, armed) and hands insert, update, delete and lookups to
 * AlertDao. It can also travel in a Parcel: CREATOR rebuilds it through the private constructor,
 * reading fields in the order writeToParcel wrote them.
 */
package app.device;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Local record of a device alert that tracks whether it has been read. Stored through
 * AlertDao and Parcelable.
 */
public class Alert implements Parcelable {

	public long _id;
	public long device_id;
	public boolean armed;

	public Alert() {
	}

	/**
	 * The int argument widens to the long field, so device ids above the int range cannot be
	 * passed here.
	 */
	public Alert(int device_id) {
		this.device_id = device_id;
	}
	
	/**
	 * Read order must match writeToParcel. armed travels as 1 or 0.
	 */
	private Alert(Parcel source) {
		_id = source.readLong();
		device_id = source.readLong();
		armed = source.readInt() == 1 ? true : false;
	}

	public void save() {
		AlertDao.save(this);
	}

	public void update() {
		AlertDao.update(this);
	}

	public void saveOrUpdate() {
		// Chooses insert or update from _id alone: no stored match means save, any match means
		// update.
		Alert alert = getAlert(_id);
		if (alert == null)
			save();
		else
			update();
	}

	public void delete() {
		AlertDao.delete(this);
	}

	public static Cursor getCursor(long device_id) {
		return AlertDao.getAlerts(device_id);
	}

	public static Alert getAlert(long alert_id) {
		return AlertDao.getAlertById(alert_id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(device_id);
		dest.writeInt(armed ? 1 : 0);
	}

	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
		public Alert createFromParcel(Parcel source) {
			return new Alert(source);
		}

		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};

	@Override
	public String toString() {
		return "[_id = " + _id + "; device_id = " + device_id + "; armed= "
				+ armed + "]";
	}

	/**
	 * Ignores _id, so two rows for the same device with equal armed state match; a null argument
	 * throws NullPointerException.
	 */
	public boolean isEqual(Alert alert) {
		return device_id == alert.device_id && armed == alert.armed;
	}
}
