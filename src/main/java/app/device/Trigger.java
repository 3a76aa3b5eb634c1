/*
 * Holds one location trigger: a leaving or returning distance with its unit, the power state to
 * switch to, and a target that is a device, one socket of a device, or a group. evaluateLocation
 * loads the target by deviceId, measures the distance from the given location to the target's
 * stored coordinates in the trigger's unit, and passes a lower and upper bound to applyTo. applyTo
 * sends power commands through ApiResponse.sendPowerCommand to each device whose state needs
 * changing. The response callback writes the reported power state back to the device and saves it.
 * Storage goes through TriggerTable, and Parcel reads and writes must keep the same field order.
 */
package app.device;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import model.Distance;
import model.DistanceUnit;
import network.ApiResponse;

public class Trigger implements Parcelable {
    public long rowId;
    /**
     * Id of a Device2 for DEVICE and SOCKET triggers, or of a Group2 otherwise; evaluateLocation
     * chooses the lookup by triggerType.
     */
    public long deviceId;
    /**
     * Unit codes that getUnit maps: 1 feet, 2 metre, 3 kilometre and 4 mile.
     */
    public int leavingUnit;
    /**
     * A leavingDistance of 0 makes this a returning trigger in getDescription and
     * evaluateLocation.
     */
    public int leavingDistance;
    public int returningUnit;
    public int returningDistance;
    /**
     * The power state to set when the trigger fires.
     */
    public boolean on;
    public boolean enabled;
    /**
     * A TriggerType value; any code other than DEVICE or SOCKET is handled as a group.
     */
    public int triggerType;
    public int socketNumber;

    public static final Creator<Trigger> CREATOR = new Creator<Trigger>() {
        @Override
        public Trigger createFromParcel(Parcel parcel) {
            return new Trigger(parcel);
        }

        @Override
        public Trigger[] newArray(int i) {
            return new Trigger[i];
        }
    };

    public Trigger() {
    }

    /**
     * Mirrors writeToParcel's order, in which enabled comes before on.
     */
    private Trigger(Parcel parcel) {
        this.rowId = parcel.readLong();
        this.deviceId = parcel.readLong();
        this.leavingUnit = parcel.readInt();
        this.leavingDistance = parcel.readInt();
        this.returningUnit = parcel.readInt();
        this.returningDistance = parcel.readInt();
        this.enabled = parcel.readInt() == 1;
        this.on = parcel.readInt() == 1;
        this.triggerType = parcel.readInt();
        this.socketNumber = parcel.readInt();
    }

    /**
     * target must be a Device2 for DEVICE and SOCKET types and a Group2 otherwise. A mismatch throws
     * ClassCastException.
     */
    private boolean applyTo(float lower, float upper, Object target) {
        if (isDeviceTarget()) {
            return applyToDevice(lower, upper, (Device2) target);
        }
        if (isSocketTarget()) {
            return applyToSocket(lower, upper, (Device2) target, this.socketNumber);
        }
        // For groups, the result is true when a command was sent to any device.
        boolean fired = false;
        for (Device2 device2 : ((Group2) target).devices) {
            fired |= applyToDevice(lower, upper, device2);
        }
        return fired;
    }

    /**
     * Socket -1 stands for the whole device; applyToSocket sends it as socket 0.
     */
    private boolean applyToDevice(float lower, float upper, Device2 device2) {
        return applyToSocket(lower, upper, device2, -1);
    }

    /**
     * Returns whether a command was sent, not whether it succeeded; the outcome arrives later in
     * the listener.
     */
    private boolean applyToSocket(float lower, float upper, Device2 device2, int socketNumber) {
        // Switch only when enabled, the wanted state differs from the current one and the distance fits
        boolean switching = this.enabled && (this.on ^ device2.getPowerState(socketNumber)) && lower <= upper;
        // Non-positive numbers become 0 only after the current state has been read with the
        // original number.
        if (socketNumber == -1 || socketNumber <= 0) {
            socketNumber = 0;
        }
        if (switching) {
            // Copied into a final local so the anonymous listener can capture it.
            final int commandSocket = socketNumber;
            // The error listener is null, so a failed request produces no callback here.
            ApiResponse.sendPowerCommand(device2, socketNumber, this.on, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String str) {
                    ApiResponse apiResponse = new ApiResponse(str);
                    if (apiResponse.hasError()) {
                        return;
                    }
                    try {
                        String key;
                        // Sockets 1 to 4 read power_state_N from the response, and socket 0 reads
                        // power_state.
                        if (commandSocket != 1) {
                            if (commandSocket != 2) {
                                if (commandSocket != 3) {
                                    if (commandSocket != 4) {
                                        key = "power_state";
                                    } else {
                                        key = "power_state_4";
                                    }
                                } else {
                                    key = "power_state_3";
                                }
                            } else {
                                key = "power_state_2";
                            }
                        } else {
                            key = "power_state_1";
                        }
                        // Any missing key or other failure is swallowed, which leaves the local
                        // state unchanged.
                        boolean powerState = apiResponse.dataObject.getBoolean(key);
                        device2.setPowerState(commandSocket, powerState);
                        device2.saveToDatabase();
                    } catch (Exception unused) {
                    }
                }
            }, null);
        }
        return switching;
    }

    public static ArrayList<Trigger> listAll() {
        return TriggerTable.getAll();
    }

    public static Cursor queryByDeviceSocket(long deviceId, int triggerType) {
        return TriggerTable.queryByDeviceAndType(deviceId, triggerType);
    }

    public static Cursor queryByDeviceUnit(long deviceId, int triggerType, int socketNumber) {
        return TriggerTable.queryBySocket(deviceId, triggerType, socketNumber);
    }

    public static HashMap<Integer, Integer> countBySocket(long deviceId) {
        return TriggerTable.countBySocketNumber(deviceId);
    }

    public static Trigger findById(long id) {
        return TriggerTable.getById(id);
    }

    private boolean isDeviceTarget() {
        return this.triggerType == TriggerType.DEVICE.getValue();
    }

    private boolean isSocketTarget() {
        return this.triggerType == TriggerType.SOCKET.getValue();
    }

    public void delete() {
        TriggerTable.delete(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * With leavingDistance 0, returningDistance 200 and unit code 2, the result is "Returning 200
     * " followed by the METER label.
     */
    public String getDescription() {
        StringBuilder sb;
        int i;
        if (this.leavingDistance == 0) {
            sb = new StringBuilder();
            sb.append("Returning ");
            i = this.returningDistance;
        } else {
            sb = new StringBuilder();
            sb.append("Leaving ");
            i = this.leavingDistance;
        }
        sb.append(i);
        sb.append(" ");
        sb.append(getUnit().getLabel());
        return sb.toString();
    }

    /**
     * Takes the first code from 1 to 4 found in either field, checking 1 first, so leavingUnit 3
     * with returningUnit 1 gives FEET; anything else gives UNKNOWN.
     */
    public DistanceUnit getUnit() {
        int i = this.leavingUnit;
        return (i == 1 || this.returningUnit == 1) ? DistanceUnit.FEET : (i == 2 || this.returningUnit == 2) ? DistanceUnit.METER : (i == 3 || this.returningUnit == 3) ? DistanceUnit.KILOMETRE : (i == 4 || this.returningUnit == 4) ? DistanceUnit.MILE : DistanceUnit.UNKNOWN;
    }

    public boolean isSameAs(Trigger trigger) {
        // Leaves out rowId and triggerType.
        return this.deviceId == trigger.deviceId && this.leavingDistance == trigger.leavingDistance && this.leavingUnit == trigger.leavingUnit && this.enabled == trigger.enabled && this.returningDistance == trigger.returningDistance && this.returningUnit == trigger.returningUnit && this.on == trigger.on && this.socketNumber == trigger.socketNumber;
    }

    @Override
    public String toString() {
        return "[_id = " + this.rowId + "; device_id = " + this.deviceId + "; leaving_unit =" + this.leavingUnit + "; leaving_distance=" + this.leavingDistance + "; returning_unit = " + this.returningUnit + "; returning_distance = " + this.returningDistance + "; isEnabled = " + this.enabled + "; isOn = " + this.on + "; triggerType = " + this.triggerType + "; socketNumber = " + this.socketNumber + "]";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.rowId);
        parcel.writeLong(this.deviceId);
        parcel.writeInt(this.leavingUnit);
        parcel.writeInt(this.leavingDistance);
        parcel.writeInt(this.returningUnit);
        parcel.writeInt(this.returningDistance);
        parcel.writeInt(this.enabled ? 1 : 0);
        parcel.writeInt(this.on ? 1 : 0);
        parcel.writeInt(this.triggerType);
        parcel.writeInt(this.socketNumber);
    }

    public void insert() {
        TriggerTable.insert(this);
    }

    /**
     * Returns [fired, distance, target] as a Boolean, a Float and the Device2 or Group2. On any
     * exception, such as a target that cannot be loaded, the list is empty, so callers must check
     * its size.
     */
    public ArrayList<Object> evaluateLocation(Location location) {
        ArrayList<Object> arrayList = new ArrayList<>();
        // The empty provider name is enough here, since this location only carries the target's
        // coordinates.
        Location location2 = new Location("");
        try {
            Object target;
            if (!isDeviceTarget() && !isSocketTarget()) {
                Group2 group2 = Group2.findById(this.deviceId);
                target = group2;
                location2.setLatitude(group2.latitude);
                location2.setLongitude(group2.longitude);
            } else {
                Device2 device2 = DeviceDao.getDeviceById(this.deviceId);
                target = device2;
                location2.setLatitude(device2.latitude);
                location2.setLongitude(device2.longitude);
            }
            float distance = Distance.between(location, location2).to(getUnit());
            // A returning trigger fires when the distance is at most returningDistance. A leaving
            // trigger fires only when returningDistance is 0 and leavingDistance is at most the
            // distance, so leaving 100 with distance 150 passes 100 <= 150. A trigger with both
            // distances set never fires.
            Boolean valueOf = Boolean.valueOf(this.leavingDistance == 0 ? applyTo(distance, this.returningDistance, target) : this.returningDistance == 0 && applyTo(this.leavingDistance, distance, target));
            arrayList.add(valueOf);
            arrayList.add(Float.valueOf(distance));
            arrayList.add(target);
        } catch (Exception unused) {
        }
        return arrayList;
    }

    public void update() {
        TriggerTable.update(this);
    }

    /**
     * Stored numeric codes; applyTo and evaluateLocation treat any code other than DEVICE or
     * SOCKET as GROUP.
     */
    public enum TriggerType {
        DEVICE(0),
        GROUP(1),
        SOCKET(2);
        
        private final int value;

        private TriggerType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }
}
