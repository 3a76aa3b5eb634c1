package gallatro.mihome.device.GeneralPurposeTrigger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DataBaseHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links an event on the triggering device to an action on the target device. -1 marks an unset id,
 * socket number or turn-off time.
 */
public class GeneralPurposeTrigger {
    //<editor-fold desc="Local Globals">
    // Identifies the trigger in the database
    private long id = -1;
    // The device which triggers the event
    private int triggeringdeviceID;
    // The device which is affected by the trigger
    private int targetID;
    // The action performed on the target
    private Action action;
    // The value used by the action
    private String actionValue = "";
    // The number of minutes after which the target is turned off
    private int actionTurnOffAfter = -1;
    // The event type which triggers the trigger
    private Event event;
    // The event value which triggers the trigger
    private String eventValue = "";
    // The socket number on a four gang
    private int socketNr = -1;

//</editor-fold>

    //<editor-fold desc="Constructors">

    // Construct an empty trigger
    public GeneralPurposeTrigger() {

    }

    // Construct a trigger from its JSON string
    public GeneralPurposeTrigger(String d) throws JSONException {
        // Reads the key names written by toString, not the API's keys; clone relies on this form.
        // turn_off_after and socket_number are read as text and parsed, so both must be integers.
        JSONObject json = new JSONObject(d);
        this.id = json.getLong("id");
        this.targetID = json.getInt("target_id");
        this.triggeringdeviceID = json.getInt("triggering_id");
        this.event = Event.typify(json.getString("event"));
        this.action = Action.typify(json.getString("action"));
        this.actionValue = json.getString("action_value");
        this.eventValue = json.getString("event_value");
        this.actionTurnOffAfter = Integer.parseInt(json.getString("turn_off_after"));
        this.socketNr = Integer.parseInt(json.getString("socket_number"));
    }

    // Construct a trigger from the API's JSONObject
    public GeneralPurposeTrigger(JSONObject json) {
        try {
            this.id = json.getLong("id");
            this.targetID = json.getInt("target_subdevice_id");
            this.triggeringdeviceID = json.getInt("triggering_subdevice_id");
            // Android's org.json returns the text "null" for a JSON null, so that text is treated
            // as no turn-off time.
            String turnOffAfter = json.getString("target_off_after");
            if (turnOffAfter != null && turnOffAfter.equals("null"))
                turnOffAfter = null;
            this.action = Action.typify(json.getString("target_action"));
            this.actionValue = json.getString("target_action_value");
            String skNr =  json.getString("socket_number");
            // A null socket number becomes -1, meaning the trigger is not tied to one socket of a
            // four gang.
            if (skNr != null && !skNr.equals("null"))
                this.socketNr = json.getInt("socket_number");
            else
                this.socketNr = -1;
            this.event = Event.typify(json.getString("event"));
            this.eventValue = json.getString("event_value");
            // A missing or empty turn-off time is stored as -1.
            if (turnOffAfter != null && !turnOffAfter.isEmpty())
                this.actionTurnOffAfter = Integer.parseInt(turnOffAfter);
            else
                this.actionTurnOffAfter = -1;
        } catch (JSONException e) {
            // Any missing key becomes an unchecked exception, so one malformed trigger aborts the
            // caller.
            throw new RuntimeException(e.getMessage());
        }
    }
    //</editor-fold>

    //<editor-fold desc="Local Methods">

    /**
     * Save the trigger into the database
     */
    public void save() {
        SQLiteDatabase db = DataBaseHelper.getDB();
        ContentValues values = createContentValues();
        // replace inserts the row, or replaces a row with a clashing unique key. It returns -1
        // only on failure, and an update by id is then attempted.
        if (db.replace("general_purpose_triggers", null, values) == -1)
            db.update("general_purpose_triggers", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the trigger from the database
     * @param id The id of the trigger to be deleted
     */
    public static void delete(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        db.delete("general_purpose_triggers", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Load the triggers belonging to a device from the database
     *
     * @param deviceID The device to check for triggers
     */
    public static ArrayList<GeneralPurposeTrigger> loadTriggersForDevice(int deviceID, int sk) {
        ArrayList<GeneralPurposeTrigger> triggers = new ArrayList<>();
        Cursor cursor;
        // -1 loads every trigger targeting the device regardless of socket; any other value
        // filters to that socket.
        if (sk == -1)
            cursor = DataBaseHelper.getDB().query("general_purpose_triggers", null, "target_id = ?", new String[]{String.valueOf(deviceID)}, null, null, null);
        else
            cursor = DataBaseHelper.getDB().query("general_purpose_triggers", null, "target_id = ? and socket_number = ?", new String[]{String.valueOf(deviceID),String.valueOf(sk)}, null, null, null);
        // moveToFirst positions on the first row, then move(1) steps until past the last, so every
        // row is read once.
        if (cursor.moveToFirst())
            triggers.add(createTriggerFromCursor(cursor));
        while (cursor.move(1))
            triggers.add(createTriggerFromCursor(cursor));
        cursor.close();
        return triggers;
    }

    /**
     * Load the triggers belonging to a clicker button from the database
     *
     * @param deviceID The device to check for triggers
     */
    public static ArrayList<GeneralPurposeTrigger> loadTriggersForClickers(int deviceID, String button) {
        ArrayList<GeneralPurposeTrigger> triggers = new ArrayList<>();
        Cursor cursor;
        // button is matched against event_type, which holds Event storage names such as
        // "short_click".
        cursor = DataBaseHelper.getDB().query("general_purpose_triggers", null, "triggering_id = ? and event_type = ?", new String[]{String.valueOf(deviceID), button}, null, null, null);
        if (cursor.moveToFirst())
            triggers.add(createTriggerFromCursor(cursor));
        while (cursor.move(1))
            triggers.add(createTriggerFromCursor(cursor));
        cursor.close();
        return triggers;
    }



    /**
     * Removes all triggers for a device from the database both when it is target and if it is triggering:
     *
     * @param deviceID The device to remove references to
     */
    public static void deleteAllTriggers(int deviceID) {
        // Removes triggers on both sides of the link. The two deletes run separately, not in one
        // transaction.
        DataBaseHelper.getDB().delete("general_purpose_triggers", "triggering_id = ?", new String[]{String.valueOf(deviceID)});
        DataBaseHelper.getDB().delete("general_purpose_triggers", "target_id = ?", new String[]{String.valueOf(deviceID)});
    }

    /**
     * Create a trigger from a cursor given from the database
     *
     * @param cursor database cursor
     * @return Trigger created
     */
    private static GeneralPurposeTrigger createTriggerFromCursor(Cursor cursor) {
        GeneralPurposeTrigger trigger = new GeneralPurposeTrigger();
        trigger.setId(cursor.getInt(cursor.getColumnIndex("id")));
        trigger.setTargetID(cursor.getInt(cursor.getColumnIndex("target_id")));
        trigger.setTriggeringdeviceID(cursor.getInt(cursor.getColumnIndex("triggering_id")));
        // Columns hold storage names, so these setters go through typify. An unrecognised name
        // leaves the field null.
        trigger.setAction(cursor.getString(cursor.getColumnIndex("action_type")));
        trigger.setEvent(cursor.getString(cursor.getColumnIndex("event_type")));
        trigger.setEventValue(cursor.getString(cursor.getColumnIndex("event_value")));
        trigger.setActionValue(cursor.getString(cursor.getColumnIndex("action_value")));
        trigger.setActionTurnOffAfter(cursor.getInt(cursor.getColumnIndex("turn_off_after")));
        trigger.setSocketNr(cursor.getInt(cursor.getColumnIndex("socket_number")));
        return trigger;
    }

    /**
     * Create database values for a trigger
     */
    private ContentValues createContentValues() {
        ContentValues values = new ContentValues();
        // Event.stringify and Action.stringify dereference their argument, so event and action
        // must be set before saving.
        values.put("id", id);
        values.put("target_id", targetID);
        values.put("triggering_id", triggeringdeviceID);
        values.put("event_type", Event.stringify(event));
        values.put("action_type", Action.stringify(action));
        values.put("event_value", eventValue);
        values.put("action_value", actionValue);
        values.put("turn_off_after", actionTurnOffAfter);
        values.put("socket_number", socketNr);
        return values;
    }

    @Override
    public GeneralPurposeTrigger clone() {
        GeneralPurposeTrigger copy;
        try {
            // Copies by printing to JSON and parsing it back with the String constructor, so every
            // field must survive that round trip.
            copy = new GeneralPurposeTrigger(this.toString());
        } catch (JSONException e) {
            throw new RuntimeException("Could not convert to JSON: " + this.toString());
        }
        return copy;
    }

    public String getEventLabel() {
        // Switching on a null event throws NullPointerException. The fallback below is reached if
        // a constant has no case here.
        switch (event) {
            case MOTION_DETECTED:
                return "Detects motion";
            case NO_MORE_MOTION:
                return "Detects no more motion";
            case OPEN_DETECTED:
                return ("Has Opened");
            case CLOSE_DETECTED:
                return ("Has Closed");
            case SHORT_CLICK:
                return ("Has a Single Click");
            case DOUBLE_CLICK:
                return ("Has a Double Click");
            case LONG_PRESS:
                return ("Has a Long Press");
            case TEMPERATURE_RISES_ABOVE:
                // eventValue is inserted as stored, e.g. "21" gives "Rises above 21°C
                // temperature".
                return ("Rises above " + eventValue + "\u00B0C temperature");
            case TEMPERATURE_FALLS_BELOW:
                return ("Falls below " + eventValue + "\u00B0C temperature");
            case ENERGY_RISES_ABOVE:
                return ("Rises above " + eventValue + "W energy usage");
            case ENERGY_FALLS_BELOW:
                return ("Falls below " + eventValue + "W energy usage");
        }

        return "Unknown event";
    }

    public String getActionLabel() {
        // A null action throws NullPointerException. actionTurnOffAfter is printed even when it is
        // -1, e.g. "after -1 min".
        switch (action) {
            case ON:
                return ("Turn On");
            case OFF:
                return ("Turn Off");
            case SET_TEMPERATURE:
                return ("Set Temp to " + actionValue + "\u00B0C");
            case SET_TEMPERATURE_OFF:
                return "Set Temp to " + actionValue + "\u00B0C then Off after " + String.valueOf(actionTurnOffAfter) + " min";
            case SET_INTENSITY:
                return ("Set Intensity to " + actionValue + "%");
            case SET_INTENSITY_OFF:
                return "Set Intensity to " + actionValue + "% then Off after " + String.valueOf(actionTurnOffAfter) + " min";
            case ON_OFF:
                return ("Turn On then Turn Off after " + String.valueOf(actionTurnOffAfter) + " min");
        }

        return "Unknown Action";

    }

    public String getActionLabelForMonitor() {
        // Shorter wording of getActionLabel; keep both switches in step when actions change.
        switch (action) {
            case ON:
                return ("To On");
            case OFF:
                return ("To Off");
            case SET_TEMPERATURE:
                return ("Temperature to "+actionValue + "\u00B0C");
            case SET_TEMPERATURE_OFF:
                return "Temp to "+actionValue + "\u00B0C then Off after " + String.valueOf(actionTurnOffAfter) + " min";
            case SET_INTENSITY:
                return ("Intensity to "+actionValue + "%");
            case SET_INTENSITY_OFF:
                return "Intensity to "+actionValue + "% then Off after " + String.valueOf(actionTurnOffAfter) + " min";
            case ON_OFF:
                return ("To On then Off after "+ String.valueOf(actionTurnOffAfter) + " min");
        }

        return "Unknown Action";

    }
    //</editor-fold>

    //<editor-fold desc="Getters and Setters">

    // Returns the device to be affected
    public int getTargetID() {
        return this.targetID;
    }

    // Sets the device to be affected
    public void setTargetID(int id) {
        this.targetID = id;
    }

    // Returns the device triggering the event
    public int getTriggeringdeviceID() {
        return this.triggeringdeviceID;
    }

    // Sets the device triggering the event
    public void setTriggeringdeviceID(int id) {
        this.triggeringdeviceID = id;
    }

    // Sets the triggering event
    public void setEvent(String e) {
        this.event = Event.typify(e);
    }

    /**
     * Set the triggering event for this trigger
     *
     * @param e The event which triggers this trigger
     */
    public void setEvent(Event e) {
        this.event = e;
    }

    // Sets the action
    public void setAction(String a) {
        this.action = Action.typify(a);
    }

    /**
     * Set the action for this trigger
     *
     * @param a The action which occurs when this trigger is triggered
     */
    public void setAction(Action a) {
        this.action = a;
    }

    // Returns the triggering event
    public Event getEvent() {
        return this.event;
    }

    // Returns the action
    public Action getAction() {
        return this.action;
    }

    /**
     * Returns the database id
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the database id
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getSocketNr() {
        return socketNr;
    }

    public void setSocketNr(int sNr) {
        this.socketNr = sNr;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public int getActionTurnOffAfter() {
        return actionTurnOffAfter;
    }

    public void setActionTurnOffAfter(int actionTurnOffAfter) {
        this.actionTurnOffAfter = actionTurnOffAfter;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }
//</editor-fold>

    /**
     * Stringify the trigger as JSON
     */
    @Override
    public String toString() {
        // Values other than action_value and event_value are written without quotes and read back
        // by org.json's lenient parser in the String constructor. Event and action names must
        // therefore hold no comma, brace, colon or quote to read back intact.
        return "{" +
                "\"id\" : " + this.id + ", " +
                "\"target_id\" : " + this.targetID + ", " +
                "\"socket_number\" : " + this.socketNr + ", " +
                "\"triggering_id\" : " + this.triggeringdeviceID + ", " +
                "\"event\" : " + Event.stringify(this.event) + ", " +
                "\"action\" : " + Action.stringify(this.action) + ", " +
                "\"action_value\" : " + JSONObject.quote(this.actionValue) + ", " +
                "\"event_value\" : " + JSONObject.quote(this.eventValue) + ", " +
                "\"turn_off_after\" : " + this.actionTurnOffAfter +
                "}";
    }
}
