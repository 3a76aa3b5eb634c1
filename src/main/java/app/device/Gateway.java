/*
 * Models a gateway row and carries it between Android components as a Parcelable, with lookups and
 * persistence delegated to GatewayDao. JSON from the server fills the fields and then at once
 * inserts or updates the local row. delete removes the gateway's devices before the gateway
 * itself. Offline state compares lastSeen against a shared static clock that only refreshNow
 * advances, while describeLastSeen reads the live time.
 */
package app.device;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import network.VolleyApplication;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtils;

public class Gateway implements Parcelable {
    public static final Creator<Gateway> CREATOR = new Creator<Gateway>() {
        @Override
        public Gateway createFromParcel(Parcel in) {
            return new Gateway(in);
        }

        @Override
        public Gateway[] newArray(int size) {
            return new Gateway[size];
        }
    };
    /**
     * Shared by every instance and set once at class load. isOffline compares against this value,
     * so refreshNow must be called for it to see time pass.
     */
    private static DateTime currentTime = new DateTime();
    private static final Period offlineThreshold = new Period().withMinutes(15);
    private DateTime lastSeen;
    public String name;
    public String pskNumber;
    public long id;
    public int deviceId;
    public long userId;

    public Gateway() {
    }

    /**
     * Reads in the order writeToParcel writes: id, deviceId, name, pskNumber, userId, then
     * lastSeen as text through DateUtils.
     */
    private Gateway(Parcel parcel) {
        this.id = parcel.readLong();
        this.deviceId = parcel.readInt();
        this.name = parcel.readString();
        this.pskNumber = parcel.readString();
        this.userId = parcel.readLong();
        setLastSeen(parcel.readString());
    }

    public static ArrayList<Gateway> listByUser(long userId) {
        return GatewayDao.listByUser(userId);
    }

    public static Gateway findByDevice(long deviceId) {
        return GatewayDao.findByDeviceId(deviceId);
    }

    public static Gateway findById(long id) {
        return GatewayDao.findById(id);
    }

    /**
     * Returns an open cursor over the current user's gateways; the caller owns it and must close
     * it.
     */
    public static Cursor queryCurrentUser() {
        return GatewayDao.cursorByUser(VolleyApplication.getHelper().getUserId());
    }

    public static void refreshNow() {
        currentTime = new DateTime();
    }

    /**
     * Returns true at the first of the current user's gateways whose deviceId is not linked to a
     * wifiplug first device. A gateway with no devices also counts, because
     * GatewayDao.isWifiPlugGateway returns false for it.
     */
    public static boolean hasNonWifiPlugGateway() {
        ArrayList<Gateway> gateways = GatewayDao.listByUser(VolleyApplication.getHelper().getUserId());
        if (!gateways.isEmpty()) {
            Iterator<Gateway> it = gateways.iterator();
            while (it.hasNext()) {
                if (!GatewayDao.isWifiPlugGateway(it.next().deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends with insert, which assigns id from the new row; updateFromJson is the path that writes
     * to an existing row.
     */
    public void readFromJson(JSONObject json) throws JSONException {
        this.deviceId = json.getInt("id");
        this.name = json.getString("label");
        this.pskNumber = json.getString("auth_code");
        this.userId = json.getLong("user_id");
        setLastSeen(json.getString("last_seen_at"));
        insert();
    }

    /**
     * Deletes every device found through DeviceDao.getDevicesByGateways, each with its children,
     * and only then removes the gateway row.
     */
    public void delete() {
        ArrayList<Gateway> list = new ArrayList<>();
        list.add(this);
        Iterator<Device2> it = DeviceDao.getDevicesByGateways(list).iterator();
        while (it.hasNext()) {
            it.next().deleteWithChildren();
        }
        GatewayDao.delete(this);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    String formatLastSeen() {
        return DateUtils.format(this.lastSeen);
    }

    public DateTime getLastSeen() {
        return this.lastSeen;
    }

    public String describeLastSeen() {
        if (this.lastSeen == null) {
            return "never";
        }
        // A lastSeen in the future gives zero or negative minutes and lands in the first case.
        // Ninety-five minutes skips the relative texts and is shown through
        // DateUtils.formatReadable.
        int minutes = new Duration(this.lastSeen, new DateTime()).toStandardMinutes().getMinutes();
        if (minutes <= 0) {
            return "less than a minute ago";
        }
        if (minutes == 1) {
            return "1 minute ago";
        }
        if (minutes < 60) {
            return minutes + " minutes ago";
        }
        return DateUtils.formatReadable(this.lastSeen);
    }

    public boolean isOffline() {
        DateTime dateTime = this.lastSeen;
        // A gateway is offline only when lastSeen exists and lastSeen plus 15 minutes is strictly
        // before currentTime. Last seen at 10:00, it is offline at a refreshed 10:16 but still
        // online at exactly 10:15, and a gateway never seen counts as online.
        if (dateTime == null || !dateTime.plus(offlineThreshold).isBefore(currentTime)) {
            return false;
        }
        return true;
    }

    public void insert() {
        GatewayDao.insert(this);
    }

    public void setLastSeen(String lastSeenText) {
        this.lastSeen = DateUtils.parse(lastSeenText);
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeInt(this.deviceId);
        parcel.writeString(this.name);
        parcel.writeString(this.pskNumber);
        parcel.writeLong(this.userId);
        parcel.writeString(formatLastSeen());
    }

    public void update() {
        GatewayDao.update(this);
    }

    /**
     * GatewayDao.update writes only name, psk_number and last_seen_at for the row with this local
     * id, so the deviceId and userId read here change only in memory.
     */
    public void updateFromJson(JSONObject json) throws JSONException {
        this.deviceId = json.getInt("id");
        this.name = json.getString("label");
        this.pskNumber = json.getString("auth_code");
        this.userId = json.getLong("user_id");
        setLastSeen(json.getString("last_seen_at"));
        update();
    }
}
