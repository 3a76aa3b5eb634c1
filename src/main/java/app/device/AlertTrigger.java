package app.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a motion or open sensor sends alerts: trigger type, days and a daily time window. localId is
 * the alert_triggers row, deviceId the device's row _id and triggerId the server's id.
 */
public class AlertTrigger implements Parcelable {
    public long localId;
    public long deviceId;
    public int triggerId;
    public String triggerType;
    public boolean enabled;
    public boolean always;
    public String startTime;
    public String endTime;
    public boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;

    public static final Creator<AlertTrigger> CREATOR = new Creator<AlertTrigger>() {
        @Override
        public AlertTrigger createFromParcel(Parcel in) {
            return new AlertTrigger(in);
        }

        @Override
        public AlertTrigger[] newArray(int size) {
            return new AlertTrigger[size];
        }
    };

    public AlertTrigger() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private AlertTrigger(Parcel in) {
        localId = in.readLong();
        deviceId = in.readLong();
        triggerId = in.readInt();
        triggerType = in.readString();
        enabled = in.readInt() == 1;
        always = in.readInt() == 1;
        startTime = in.readString();
        endTime = in.readString();
        monday = in.readInt() == 1;
        tuesday = in.readInt() == 1;
        wednesday = in.readInt() == 1;
        thursday = in.readInt() == 1;
        friday = in.readInt() == 1;
        saturday = in.readInt() == 1;
        sunday = in.readInt() == 1;
    }

    public static AlertTrigger load(long localId) {
        return TriggerTypeHelper.findById(localId);
    }

    /**
     * Stores the server's trigger list for the device: known triggers (by server id) are updated,
     * new ones inserted, and stored ones the server no longer lists are deleted. Times arrive as
     * "yyyy-MM-dd'T'HH:mm:ss.SSSZ" and are kept as local "HH:mm".
     */
    public static void applyAlerts(Device2 device, JSONArray list) throws JSONException, ParseException {
        ArrayList<AlertTrigger> stored = TriggerTypeHelper.listByDevice(device.rowId);
        ArrayList<Integer> received = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            AlertTrigger trigger = null;
            for (AlertTrigger t : stored) {
                if (t.triggerId == json.getInt("id")) trigger = t;
            }
            if (trigger == null) {
                trigger = new AlertTrigger();
                trigger.triggerId = json.getInt("id");
                trigger.deviceId = device.rowId;
            }
            int days = json.getInt("days_active");
            trigger.enabled = days > 0 || json.getBoolean("all_day");
            trigger.triggerType = json.optString("trigger_type");
            trigger.always = json.optBoolean("all_day");
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date start = serverFormat.parse(json.getString("start_time").replaceAll("Z$", "+0000"));
            Date end = serverFormat.parse(json.getString("end_time").replaceAll("Z$", "+0000"));
            trigger.startTime = new SimpleDateFormat("HH:mm").format(start);
            trigger.endTime = new SimpleDateFormat("HH:mm").format(end);
            // Bit 0 is Monday through bit 6 Sunday, as in getDaysMask.
            trigger.monday = (days & 1) != 0;
            trigger.tuesday = (days & 2) != 0;
            trigger.wednesday = (days & 4) != 0;
            trigger.thursday = (days & 8) != 0;
            trigger.friday = (days & 16) != 0;
            trigger.saturday = (days & 32) != 0;
            trigger.sunday = (days & 64) != 0;
            if (trigger.localId == 0) trigger.save();
            else trigger.update();
            received.add(trigger.triggerId);
        }
        for (AlertTrigger t : stored) {
            if (!received.contains(t.triggerId)) t.delete();
        }
    }

    /**
     * Monday is 1, Tuesday 2, ... Sunday 64.
     */
    public int getDaysMask() {
        int mask = 0;
        if (monday) mask += 1;
        if (tuesday) mask += 2;
        if (wednesday) mask += 4;
        if (thursday) mask += 8;
        if (friday) mask += 16;
        if (saturday) mask += 32;
        if (sunday) mask += 64;
        return mask;
    }

    /**
     * True when flagged all day, or when every day is selected from 00:00 to 23:59.
     */
    public boolean isAlwaysOn() {
        return always || (monday && tuesday && wednesday && thursday && friday && saturday && sunday
                && "00:00".equals(startTime) && "23:59".equals(endTime));
    }

    /**
     * Compares the schedule only; localId and triggerId are ignored.
     */
    public boolean sameAs(AlertTrigger other) {
        return deviceId == other.deviceId
                && TextUtils.equals(triggerType, other.triggerType)
                && always == other.always
                && enabled == other.enabled
                && TextUtils.equals(startTime, other.startTime)
                && TextUtils.equals(endTime, other.endTime)
                && monday == other.monday
                && tuesday == other.tuesday
                && wednesday == other.wednesday
                && thursday == other.thursday
                && friday == other.friday
                && saturday == other.saturday
                && sunday == other.sunday;
    }

    public void save() {
        TriggerTypeHelper.insert(this);
    }

    public void update() {
        TriggerTypeHelper.update(this);
    }

    public void delete() {
        TriggerTypeHelper.delete(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localId);
        dest.writeLong(deviceId);
        dest.writeInt(triggerId);
        dest.writeString(triggerType);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(always ? 1 : 0);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(monday ? 1 : 0);
        dest.writeInt(tuesday ? 1 : 0);
        dest.writeInt(wednesday ? 1 : 0);
        dest.writeInt(thursday ? 1 : 0);
        dest.writeInt(friday ? 1 : 0);
        dest.writeInt(saturday ? 1 : 0);
        dest.writeInt(sunday ? 1 : 0);
    }
}
