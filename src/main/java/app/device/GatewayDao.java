/*
 * Maps Gateway objects to rows of the "gateways" table and back, through the shared database from
 * DatabaseHelper. Two ids are in play. _id is the local row id that delete, update and findById
 * use. device_id holds the gateway's server id, which findByDeviceId and updateLastSeen match and
 * devices reference through gateway_id. Each method closes its cursor before returning, except
 * cursorByUser, which hands the open cursor to its caller.
 */
package app.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseHelper;

import java.util.ArrayList;

public class GatewayDao {
    /**
     * A null gateway is accepted and does nothing; otherwise the row is deleted by its local _id.
     */
    public static void delete(Gateway gateway) {
        if (gateway != null) {
            DatabaseHelper.getDatabase().delete("gateways", "_id = ?", new String[]{String.valueOf(gateway.id)});
        }
    }

    /**
     * Leaves lastSeen unset, so isOffline gives false and describeLastSeen gives "never" for
     * gateways from this list. A user with no rows gets an empty list.
     */
    public static ArrayList<Gateway> listByUser(long userId) {
        ArrayList<Gateway> list = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("gateways", null, "user_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Gateway gateway = new Gateway();
                gateway.id = cursor.getLong(cursor.getColumnIndex("_id"));
                gateway.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
                gateway.name = cursor.getString(cursor.getColumnIndex("name"));
                gateway.pskNumber = cursor.getString(cursor.getColumnIndex("psk_number"));
                gateway.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
                list.add(gateway);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Matches the server id in device_id, reads only the first matching row and returns null when
     * none matches.
     */
    public static Gateway findByDeviceId(long deviceId) {
        Cursor cursor = DatabaseHelper.getDatabase().query("gateways", null, "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
        if (cursor.moveToFirst()) {
            Gateway gateway = new Gateway();
            gateway.id = cursor.getLong(cursor.getColumnIndex("_id"));
            gateway.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            gateway.name = cursor.getString(cursor.getColumnIndex("name"));
            gateway.pskNumber = cursor.getString(cursor.getColumnIndex("psk_number"));
            gateway.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            gateway.setLastSeen(cursor.getString(cursor.getColumnIndex("last_seen_at")));
            cursor.close();
            return gateway;
        }
        cursor.close();
        return null;
    }

    /**
     * Looks up by local _id and, like findByDeviceId, fills lastSeen by parsing last_seen_at
     * through setLastSeen.
     */
    public static Gateway findById(long id) {
        Cursor cursor = DatabaseHelper.getDatabase().query("gateways", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            Gateway gateway = new Gateway();
            gateway.id = cursor.getLong(cursor.getColumnIndex("_id"));
            gateway.deviceId = cursor.getInt(cursor.getColumnIndex("device_id"));
            gateway.name = cursor.getString(cursor.getColumnIndex("name"));
            gateway.pskNumber = cursor.getString(cursor.getColumnIndex("psk_number"));
            gateway.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
            gateway.setLastSeen(cursor.getString(cursor.getColumnIndex("last_seen_at")));
            cursor.close();
            return gateway;
        }
        cursor.close();
        return null;
    }

    public static Cursor cursorByUser(long userId) {
        return DatabaseHelper.getDatabase().query("gateways", null, "user_id = ?", new String[]{String.valueOf(userId)}, null, null, null);
    }

    /**
     * gatewayId is the gateway's server id, as stored in each device's gateway_id column. Only the
     * first device row is checked, so the result reflects that one device's type, and a gateway
     * with no devices gives false.
     */
    public static boolean isWifiPlugGateway(long gatewayId) {
        Cursor cursor = DatabaseHelper.getDatabase().query("devices", null, "gateway_id = ?", new String[]{String.valueOf(gatewayId)}, null, null, null);
        if (cursor.moveToFirst()) {
            boolean isWifiPlug = DeviceDao.fromCursor(cursor).deviceType.equals("wifiplug");
            cursor.close();
            return isWifiPlug;
        }
        cursor.close();
        return false;
    }

    /**
     * Stores lastSeen as text via formatLastSeen and writes the new row id onto gateway.id; that
     * id is -1 when SQLiteDatabase.insert fails.
     */
    public static long insert(Gateway gateway) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", gateway.name);
        contentValues.put("device_id", Integer.valueOf(gateway.deviceId));
        contentValues.put("psk_number", gateway.pskNumber);
        contentValues.put("user_id", Long.valueOf(gateway.userId));
        contentValues.put("last_seen_at", gateway.formatLastSeen());
        gateway.id = db.insert("gateways", null, contentValues);
        return gateway.id;
    }

    /**
     * device_id and user_id are not written, so those columns keep their inserted values.
     */
    public static void update(Gateway gateway) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", gateway.name);
        contentValues.put("psk_number", gateway.pskNumber);
        contentValues.put("last_seen_at", gateway.formatLastSeen());
        db.update("gateways", contentValues, "_id = ?", new String[]{String.valueOf(gateway.id)});
    }

    /**
     * Matches the gateway's server id (device_id), as a device's gatewayId holds it.
     * lastSeenText is stored as given, without parsing. findById and findByDeviceId later read it
     * back through setLastSeen.
     */
    public static void updateLastSeen(long id, String lastSeenText) {
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_seen_at", lastSeenText);
        db.update("gateways", contentValues, "device_id = ?", new String[]{String.valueOf(id)});
    }
}
