/*
 * Maps Gateway objects to and from rows of the gateways table in the shared SQLite database from
 * DataBaseHelper. Inserts write the new row id back onto the object, updates and deletes match on
 * that local _id, and lookups by _id, device_id or user_id rebuild Gateway objects column by
 * column. The last method decides whether a gateway is a directly connected plug by checking the
 * devices table.
 */
package db.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;

public class GatewayDataHelper {

    public static void deleteGateway(Gateway gateway) {
        // A null gateway is ignored here, unlike in the id overload below.
        if (gateway != null)
            DataBaseHelper.getDB().delete("gateways", "_id = ?", new String[]{String.valueOf(gateway._id)});
    }

    public static void deleteGateway(long id) {
        DataBaseHelper.getDB().delete("gateways", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Matches by local _id and leaves device_id and user_id untouched; if no row has that _id,
     * nothing changes.
     */
    public static void updateGateway(Gateway gateway) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("name", gateway.name);
        values.put("psk_number", gateway.psk_number);
        values.put("last_seen_at", gateway.getLastSeenAt());

        db.update("gateways", values, "_id = ?", new String[]{String.valueOf(gateway._id)});
    }

    public static void updateGatewayLastSeenAt(long id, String date) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("last_seen_at", date);

        db.update("gateways", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns only the first matching row, or null when none matches; the cursor is closed on both
     * paths.
     */
    public static Gateway getGatewayById(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("gateways", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Gateway d = new Gateway();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.device_id = c.getInt(c.getColumnIndex("device_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.psk_number = c.getString(c.getColumnIndex("psk_number"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.setLastSeenAt(c.getString(c.getColumnIndex("last_seen_at")));
            c.close();
            return d;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Same mapping as getGatewayById, but keyed on the API device id instead of the local _id.
     */
    public static Gateway getGatewayByDeviceId(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("gateways", null, "device_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Gateway d = new Gateway();
            d._id = c.getLong(c.getColumnIndex("_id"));
            d.device_id = c.getInt(c.getColumnIndex("device_id"));
            d.name = c.getString(c.getColumnIndex("name"));
            d.psk_number = c.getString(c.getColumnIndex("psk_number"));
            d.user_id = c.getLong(c.getColumnIndex("user_id"));
            d.setLastSeenAt(c.getString(c.getColumnIndex("last_seen_at")));
            c.close();
            return d;
        } else {
            c.close();
            return null;
        }
    }

    public static long saveGateway(Gateway gateway) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("name", gateway.name);
        values.put("device_id", gateway.device_id);
        values.put("psk_number", gateway.psk_number);
        values.put("user_id", gateway.user_id);
        values.put("last_seen_at", gateway.getLastSeenAt());

        // insert returns the new row id, or -1 when the insert fails, and that value is stored on
        // the gateway in both cases.
        gateway._id = db.insert("gateways", null, values);

        return gateway._id;
    }

    /**
     * Returns the cursor still open; the caller must close it.
     */
    public static Cursor getGateways(long user_id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("gateways", null, "user_id = ?", new String[]{String.valueOf(user_id)}, null, null, null);
    }

    /**
     * Returns every gateway stored for this user, with last_seen_at read as in getGatewayById.
     */
    public static ArrayList<Gateway> getGateway(long user_id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("gateways", null, "user_id = ?", new String[]{String.valueOf(user_id)}, null, null, null);
        ArrayList<Gateway> gatewaysArr = new ArrayList<Gateway>();
        // An empty result skips the loop and gives an empty list, never null.
        if (c.moveToFirst()) {
            do {
                Gateway d = new Gateway();

                d._id = c.getLong(c.getColumnIndex("_id"));
                d.device_id = c.getInt(c.getColumnIndex("device_id"));
                d.name = c.getString(c.getColumnIndex("name"));
                d.psk_number = c.getString(c.getColumnIndex("psk_number"));
                d.user_id = c.getLong(c.getColumnIndex("user_id"));
                d.setLastSeenAt(c.getString(c.getColumnIndex("last_seen_at")));

                gatewaysArr.add(d);
            } while (c.moveToNext());
        }

        c.close();
        return gatewaysArr;
    }

    /**
     * The id is matched against devices.gateway_id. Only the first linked device is checked, and
     * its type must equal wifiplug exactly; a gateway with no devices does not count as a direct
     * connection.
     */
    public static boolean isDirectConnectionToWiFiPlug(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        Cursor c = db.query("devices", null, "gateway_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Device d = DeviceDataHelper.createDeviceFromCursor(c);
            c.close();
            return d.deviceType.equals("wifiplug");
        }
        c.close();
        return false;
    }
}
