/*
 * Represents one user's gateway, holding its local row id, API id, label, auth code and last-seen
 * time, and links three forms of it: server JSON, SQLite rows and Android parcels. The JSON
 * handlers fill the fields and then insert or update the row through GatewayDataHelper, and the
 * static finders read rows back through the same helper. Freshness is measured against one shared
 * static timestamp, which callers move forward with notifyAboutUpdate after a refresh. Deleting a
 * gateway removes its linked devices before its own row.
 */
package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import network.VolleyApplication;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.json.JSONObject;

import utils.DateUtils;

public class Gateway implements Parcelable {

    public static final String API_CREATE_URL = "/devices/create";
    public static final String API_LIST_URL = "/devices/list";
    public static final String API_RENAME_URL = "/devices/rename";
    public static final String API_DELETE_URL = "/devices/delete";

    public static final String DEVICE_TYPE = "device_type";
    public static final String LABEL = "label";
    public static final String AUTH_CODE = "auth_code";
    public static final String ID = "id";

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
     * Parsed from and formatted back to the API date string by DateUtils; null counts as never
     * seen in the checks below.
     */
    private DateTime lastSeenAt;
    private static final String LAST_SEEN_AT = "last_seen_at";

    private static final Period NOT_RECENTLY_SEEN_THRESHOLD = new Period().withMinutes(15);
    /**
     * Shared by every instance. It is set when the class loads and changes only when
     * notifyAboutUpdate runs, so hasRecentlyBeenSeen measures against the last refresh rather than
     * the current clock.
     */
    private static DateTime sLastTimeUpdated = new DateTime();

    /**
     * Local SQLite row id, set by saveGateway on insert; device_id is the id taken from the API's
     * JSON.
     */
    public long _id;
    public int device_id;
    public String name;
    public String psk_number;
    public long user_id;

    public Gateway() {
    }

    public Gateway(String name, String psk_number) {
        this.name = name;
        this.psk_number = psk_number;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other puts values into the wrong fields.
     */
    private Gateway(Parcel in) {
        this._id = in.readLong();
        this.device_id = in.readInt();
        this.name = in.readString();
        this.psk_number = in.readString();
        this.user_id = in.readLong();
        this.setLastSeenAt(in.readString());
    }

    public void save() {
        GatewayDataHelper.saveGateway(this);
    }

    public void update() {
        GatewayDataHelper.updateGateway(this);
    }

    public void delete() {
        // Linked devices are found by passing a one-element list, and each is deleted before the
        // gateway row itself.
        ArrayList<Gateway> listGateways = new ArrayList<>();
        listGateways.add(this);
        ArrayList<Device> linkedDevices = DeviceDataHelper.getArrayDevices(listGateways);
        for (Device d : linkedDevices)
            d.delete();
        GatewayDataHelper.deleteGateway(this);
    }

    /**
     * Requires _id to be set already, because update() matches the row by _id and writes only
     * name, psk_number and last_seen_at; device_id and user_id change only in memory.
     */
    public void updateFromJSON(JSONObject item) throws Exception {
        this.device_id = item.getInt(ID);
        this.name = item.getString(LABEL);
        this.psk_number = item.getString(AUTH_CODE);
        this.user_id = item.getLong("user_id");
        setLastSeenAt(item.getString(LAST_SEEN_AT));
        this.update();
    }

    /**
     * Same parsing as updateFromJSON, but inserts a new row, which also sets _id.
     */
    public void createFromJSON(JSONObject item) throws Exception {
        this.device_id = item.getInt(ID);
        this.name = item.getString(LABEL);
        this.psk_number = item.getString(AUTH_CODE);
        this.user_id = item.getLong("user_id");
        setLastSeenAt(item.getString(LAST_SEEN_AT));
        this.save();
    }

    String getLastSeenAt() {
        return DateUtils.toApiDate(this.lastSeenAt);
    }

    public void setLastSeenAt(String lastSeenAt) {
        this.lastSeenAt = DateUtils.fromApiDate(lastSeenAt);
    }

    public boolean hasRecentlyBeenSeen() {
        // Example: seen at 10:00 with the 15-minute threshold gives a cutoff of 10:15; a last
        // refresh at 10:14 returns true, and one at 10:15 or later returns false.
        return lastSeenAt != null && lastSeenAt.plus(NOT_RECENTLY_SEEN_THRESHOLD).isAfter(sLastTimeUpdated);
    }

    public String getLastSeenString() {
        if(lastSeenAt == null) return "never";

        DateTime currentTime = new DateTime();
        // Whole minutes between last seen and now, truncated: 59 seconds gives 0 and 90 seconds
        // gives 1. A last-seen time in the future gives a negative count, which also falls into
        // the first branch.
        int diff = (new Duration(this.lastSeenAt, currentTime)).toStandardMinutes().getMinutes();

        if (diff <= 0)
            return "less than a minute ago";
        else if (diff == 1)
            return "1 minute ago";
        else if (diff < 60)
            return diff + " minutes ago";
        else
            return DateUtils.guiStringFromDate(this.lastSeenAt);
    }

    public DateTime getLastSeenDate() {
        return this.lastSeenAt;
    }

    public static void notifyAboutUpdate() {
        Gateway.sLastTimeUpdated = new DateTime();
    }

    public static ArrayList<Gateway> getGateway(long user_id) {
        return GatewayDataHelper.getGateway(user_id);
    }

    public static Gateway getGatewayById(long id) {
        return GatewayDataHelper.getGatewayById(id);
    }

    public static Gateway getGatewayByDeviceId(long id) {
        return GatewayDataHelper.getGatewayByDeviceId(id);
    }

    public static Cursor getGateways() {
        // The cursor covers only the user id currently stored in app settings; the caller must
        // close it.
        long sCurrentUser = VolleyApplication.getSettings().getUser();
        return GatewayDataHelper.getGateways(sCurrentUser);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeInt(this.device_id);
        dest.writeString(this.name);
        dest.writeString(this.psk_number);
        dest.writeLong(this.user_id);
        dest.writeString(this.getLastSeenAt());
    }

    /**
     * Return true if any Gateway exists that is not a wifiplug in direct-connection mode
     */
    public static boolean thereIsAGateway() {
        ArrayList<Gateway> gatewaysList = GatewayDataHelper.getGateway(VolleyApplication.getSettings().getUser());
        if(!gatewaysList.isEmpty()) {
            // The first gateway that is not a direct wifiplug connection is enough
            for(Gateway g : gatewaysList) {
                if(!GatewayDataHelper.isDirectConnectionToWiFiPlug(g.device_id)) return true;
            }
        }
        return false;
    }

}
