/*
 * Models a distance-based rule that switches a device, one socket of a device, or every device in
 * a group, either on or off. Instances are stored through TriggerDataHelper and can be passed
 * between Android components as a Parcelable. shouldTrigger measures the distance from a location
 * to the target's saved coordinates in the trigger's unit and hands it to checkDistance.
 * checkDistance picks the device, socket or group path, and checkDistanceDevice decides whether to
 * fire and sends the power request through APIUtils. When the server answers, the device's switch
 * state is updated and saved.
 */
package db.entities;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;

import model.Distance;
import model.DistanceUnit;

import network.APIUtils;

public class Trigger implements Parcelable
{
    public static final Creator<Trigger> CREATOR = new Creator<Trigger>() {
        @Override
        public Trigger createFromParcel(Parcel in) {
            return new Trigger(in);
        }

        @Override
        public Trigger[] newArray(int size) {
            return new Trigger[size];
        }
    };
    public long _id;
    public int leaving_unit;
    public int leaving_distance;
    public int returning_distance;
    public int returning_unit;
    public boolean isOn;
    public boolean isEnabled;
    public int triggerType;
    public long device_id;
    public int socketNumber;

    public Trigger()
    {

    }

    public Trigger(int deviceId, int triggerType)
    {
        this.device_id = deviceId;
        this.triggerType = triggerType;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding a field means adding
     * it to both methods at the same position, or every later value shifts.
     */
    private Trigger(Parcel in)
    {
        _id = in.readLong();
        device_id = in.readLong();
        leaving_unit = in.readInt();
        leaving_distance = in.readInt();
        returning_unit = in.readInt();
        returning_distance = in.readInt();
        isEnabled = in.readInt() == 1;
        isOn = in.readInt() == 1;
        triggerType = in.readInt();
        socketNumber = in.readInt();
    }

    public void save() { TriggerDataHelper.saveTrigger(this); }
    public void update() { TriggerDataHelper.updateTrigger(this); }
    public void delete() { TriggerDataHelper.deleteTrigger(this); }

    public static Cursor getCursor(long deviceId, int type)
    {
        return TriggerDataHelper.getTriggers(deviceId, type);
    }

    public static Cursor getCursor(long deviceId, int type, int socketNumber)
    {
        return TriggerDataHelper.getTriggers(deviceId, type, socketNumber);
    }

    public static HashMap<Integer, Integer> getSocketTriggerCounts(long deviceId)
    {
        return TriggerDataHelper.getSocketTriggerCounts(deviceId);
    }

    public static ArrayList<Trigger> getArrayTriggers()
    {
        return TriggerDataHelper.getArrayTriggers();
    }

    public static Trigger getTrigger(long triggerId)
    {
        return TriggerDataHelper.getTriggerById(triggerId);
    }

    /**
     * Feet is checked first across both fields, then meter, kilometre and mile. With leaving_unit
     * 2 and returning_unit 1, for example, the result is FEET. A side whose distance is unused can
     * hold 0 without affecting the result.
     */
    public DistanceUnit getUnit()
    {
        // Unit codes: 1 = feet, 2 = meter, 3 = kilometre, 4 = mile
        if(leaving_unit == 1 || returning_unit == 1)
            return DistanceUnit.FEET;
        if(leaving_unit == 2 || returning_unit == 2)
            return DistanceUnit.METER;
        if(leaving_unit == 3 || returning_unit == 3)
            return DistanceUnit.KILOMETRE;
        if(leaving_unit == 4 || returning_unit == 4)
            return DistanceUnit.MILE;

        return DistanceUnit.UNKNOWN;
    }

    /**
     * Returns either an empty list, when any exception is thrown while looking up the target or
     * deciding, or exactly three items: a Boolean saying whether it fired, the Float distance and
     * the Device or Group that was checked. A trigger with leaving_distance 0 is a returning
     * trigger and fires when distance <= returning_distance. For example, a 500 m returning
     * trigger at 320 m fires. One with returning_distance 0 is a leaving trigger and fires when
     * leaving_distance <= distance. When both are non-zero, the result is false without checking
     * anything.
     */
    public ArrayList<Object> shouldTrigger(Location location)
    {
        ArrayList<Object> returnList = new ArrayList<>();
        // Only latitude and longitude are set on this empty-provider Location, and they are enough
        // for the distance calculation.
        Location locationToCheck = new Location("");

        try {
            Object objectToCheck;
            // device_id holds a group id when the trigger type is GROUP, so the same field names
            // either a device or a group.
            if(isDeviceTrigger() || isSocketTrigger())
            {
                objectToCheck = DeviceDataHelper.getDeviceById(device_id);
                locationToCheck.setLatitude(((Device)objectToCheck).latitude);
                locationToCheck.setLongitude(((Device)objectToCheck).longitude);
            }
            else
            {
                objectToCheck = Group.getGroupById(device_id);
                locationToCheck.setLatitude(((Group)objectToCheck).latitude);
                locationToCheck.setLongitude(((Group)objectToCheck).longitude);
            }
            float distance = Distance.between(location, locationToCheck).in(getUnit());

            if(leaving_distance == 0)
                returnList.add(checkDistance(distance, returning_distance, objectToCheck));
            else if(returning_distance == 0)
                returnList.add(checkDistance(leaving_distance, distance, objectToCheck));
            else
                returnList.add(false);

            returnList.add(distance);
            returnList.add(objectToCheck);
        }catch (Exception ex)
        {
            Log.i("TRIGGER", "Was not able to set latitude and longitude on reference location");
        }

        return returnList;
    }

    /**
     * For groups, each member device may be switched, and the method reports whether any of them
     * fired.
     */
    private boolean checkDistance(float leavingDistance, float returningDistance, Object objectToCheck)
    {
        // The socket path passes socketNumber, while the device and group paths pass -1, which
        // checkDistanceDevice maps to the whole-device power state.
        if(isDeviceTrigger()) return checkDistanceDevice(leavingDistance, returningDistance, (Device)objectToCheck);
        else if(isSocketTrigger()) return checkDistanceDevice(leavingDistance, returningDistance, (Device)objectToCheck, socketNumber);
        boolean fired = false;
        // The non-short-circuit |= makes sure every member device is checked and switched, even
        // after one has already fired.
        for(Device deviceToCheck : ((Group)objectToCheck).devices) fired |= checkDistanceDevice(leavingDistance, returningDistance, deviceToCheck);

        return fired;
    }

    private boolean checkDistanceDevice(float leavingDistance, float returningDistance, final Device deviceToCheck)
    {
        return checkDistanceDevice(leavingDistance, returningDistance, deviceToCheck, -1);
    }

    /**
     * Fires only when the trigger is enabled, the device's current state differs from the target
     * state isOn, and leavingDistance <= returningDistance. The ^ binds tighter than &&, so for
     * example isOn true with the device already on gives false and sends nothing. The returned
     * value means a request was sent, not that the server confirmed it.
     */
    private boolean checkDistanceDevice(float leavingDistance, float returningDistance, final Device deviceToCheck, final int socketNumber)
    {
        boolean canTrigger = (isEnabled && isOn ^ deviceToCheck.getSwitchOn(socketNumber)) && leavingDistance <= returningDistance;
        // Any socket value of 0 or below, including the -1 whole-device marker, becomes 0. That is
        // the value sent in the request and the one used to choose the response key.
        int sn = socketNumber == -1 || socketNumber <= 0 ? 0 : socketNumber;
        final int number = sn;

        if(canTrigger)
            APIUtils.switchDevicePower(deviceToCheck, sn, isOn, new Response.Listener<String>() {
                @Override
                public void onResponse(String returnValue) {
                    APIUtils apiUtils = new APIUtils(returnValue);

                    if (!apiUtils.hasError()) {
                        try {
                            boolean isSwitchedOn;

                            // Sockets 1 to 4 read power_state_1 to power_state_4 from the
                            // response, and anything else, including 0, reads power_state. The
                            // local state is changed only from what the server reports, not from
                            // the requested isOn.
                            switch (number)
                            {
                                case 1:
                                    isSwitchedOn = apiUtils.data.getBoolean("power_state_1");
                                    break;
                                case 2:
                                    isSwitchedOn = apiUtils.data.getBoolean("power_state_2");
                                    break;
                                case 3:
                                    isSwitchedOn = apiUtils.data.getBoolean("power_state_3");
                                    break;
                                case 4:
                                    isSwitchedOn = apiUtils.data.getBoolean("power_state_4");
                                    break;
                                default:
                                    isSwitchedOn = apiUtils.data.getBoolean("power_state");
                                    break;
                            }

                            deviceToCheck.switchOn(number, isSwitchedOn);
                            deviceToCheck.update();
                        }catch (Exception ex){}
                    }
                }
            }, null);

        return canTrigger;
    }

    private boolean isDeviceTrigger()
    {
        return triggerType == Trigger.TriggerType.DEVICE.getValue();
    }

    private boolean isSocketTrigger()
    {
        return triggerType == Trigger.TriggerType.SOCKET.getValue();
    }

    /**
     * A leaving_distance of 0 marks a returning trigger, matching the branch choice in
     * shouldTrigger.
     */
    public String getDistanceText()
    {
        if(leaving_distance == 0)
            return "Returning " + returning_distance + " " + getUnit().getName();
        else
            return "Leaving " + leaving_distance + " " + getUnit().getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(device_id);
        dest.writeInt(leaving_unit);
        dest.writeInt(leaving_distance);
        dest.writeInt(returning_unit);
        dest.writeInt(returning_distance);
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeInt(isOn ? 1 : 0);
        dest.writeInt(triggerType);
        dest.writeInt(socketNumber);
    }

    @Override
    public String toString()
    {
        return "[_id = " + _id + "; device_id = " + device_id + "; leaving_unit =" +  leaving_unit + "; leaving_distance=" + leaving_distance +
                "; returning_unit = " + returning_unit + "; returning_distance = " + returning_distance + "; isEnabled = " + isEnabled +
                "; isOn = " + isOn + "; triggerType = " + triggerType + "; socketNumber = " + socketNumber + "]";
    }

    /**
     * Compares every stored setting except _id and triggerType, so a saved copy and an unsaved
     * copy with the same settings count as equal.
     */
    public boolean isEqual(Trigger trigger)
    {
        return device_id == trigger.device_id && leaving_distance == trigger.leaving_distance && leaving_unit == trigger.leaving_unit && isEnabled == trigger.isEnabled && returning_distance == trigger.returning_distance && returning_unit == trigger.returning_unit && isOn == trigger.isOn && socketNumber == trigger.socketNumber;
    }

    public static enum TriggerType
    {
        DEVICE(0), GROUP(1), SOCKET(2);

        private final int value;
        TriggerType(int triggerTypeValue)
        {
            value = triggerTypeValue;
        }

        public int getValue(){ return value; }

        /**
         * Looks the type up by its stored integer and returns null for values with no match, such
         * as 5, so callers must handle null.
         */
        public static TriggerType valueOf(int value)
        {
            for(TriggerType type: TriggerType.values())
            {
                if(type.getValue() == value)
                    return type;
            }

            return null;
        }
    }
}
