/*
 * Holds one trigger rule, an event on a triggering device that causes an action on a target
 * device, and moves it between JSON text, a row of general_purpose_triggers and readable
 * descriptions. The String constructor reads the shape toString writes, which is how clone copies
 * a rule, while the JSONObject constructor reads subdevice-style keys where the text null marks an
 * absent value. toContentValues and fromCursor share column names and store event and action by
 * their enum keys. A socket number or turn-off time of -1 means none.
 */
package app.trigger.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.DatabaseHelper;

public class TriggerRule
{
  /**
   * Stays -1 until set from JSON, a cursor or setId; addOrReplace and save match rules by it.
   */
  private long triggerId = -1L;

  private int targetId;
  private int triggeringId;
  private EventType eventType;
  private String eventValue = "";
  private String actionValue = "";
  /**
   * Minutes before the action is reversed, or -1 when unset.
   */
  private int turnOffAfter = -1;
  private int socketNumber = -1;
  private ActionType actionType;

  public TriggerRule()
  {
  }

  /**
   * turn_off_after and socket_number are read as strings and parsed, so numbers or numeric text
   * both work; any missing key throws JSONException.
   */
  public TriggerRule(String jsonTriggerString) throws JSONException
  {
    JSONObject jo = new JSONObject(jsonTriggerString);
    setId(jo.getLong("id"));
    setTargetId(jo.getInt("target_id"));
    setTriggeringId(jo.getInt("triggering_id"));
    setEventTypeFromName(jo.getString("event"));
    setActionTypeFromName(jo.getString("action"));
    setActionValue(jo.getString("action_value"));
    setEventValue(jo.getString("event_value"));
    setTurnOffAfter(Integer.parseInt(jo.getString("turn_off_after")));
    setSocketNumber(Integer.parseInt(jo.getString("socket_number")));
  }

  /**
   * Any JSONException is rethrown as a RuntimeException carrying only its message.
   */
  public TriggerRule(JSONObject jo)
  {
    try
    {
      setId(jo.getLong("id"));
      setTargetId(jo.getInt("target_subdevice_id"));
      setTriggeringId(jo.getInt("triggering_subdevice_id"));
      String turnOffAfterString = jo.getString("target_off_after");

      // getString returns the text null for a JSON null, so that text counts as no value and ends
      // up as -1 below.
      if ((turnOffAfterString != null) && (turnOffAfterString.equals("null"))) {
        turnOffAfterString = null;
      }

      setActionTypeFromName(jo.getString("target_action"));
      setActionValue(jo.getString("target_action_value"));

      String socketStr = jo.getString("socket_number");

      if ((socketStr == null) || (socketStr.equals("null")))
        setSocketNumber(-1);
      else {
        setSocketNumber(jo.getInt("socket_number"));
      }
      setEventTypeFromName(jo.getString("event"));
      setEventValue(jo.getString("event_value"));

      // Empty or absent values become -1; other text must parse as an int, or
      // NumberFormatException escapes, since only JSONException is caught.
      if ((turnOffAfterString != null) && (!turnOffAfterString.isEmpty()))
        setTurnOffAfter(Integer.parseInt(turnOffAfterString));
      else
        setTurnOffAfter(-1);
    }
    catch (JSONException jsonEx) {
      throw new RuntimeException(jsonEx.getMessage());
    }
  }

  /**
   * Both types must be set, since the static getKey reads a field of the constant.
   */
  private ContentValues toContentValues()
  {
    ContentValues cv = new ContentValues();
    cv.put("id", Long.valueOf(this.triggerId));
    cv.put("target_id", Integer.valueOf(this.targetId));
    cv.put("triggering_id", Integer.valueOf(this.triggeringId));
    cv.put("event_type", EventType.getKey(this.eventType));
    cv.put("action_type", ActionType.getKey(this.actionType));
    cv.put("event_value", this.eventValue);
    cv.put("action_value", this.actionValue);
    cv.put("turn_off_after", Integer.valueOf(this.turnOffAfter));
    cv.put("socket_number", Integer.valueOf(this.socketNumber));

    return cv;
  }

  /**
   * Type columns go through fromKey, so a stored key or apiName both resolve and anything else
   * leaves the type null.
   */
  private static TriggerRule fromCursor(Cursor cursor) {
    TriggerRule t = new TriggerRule();
    t.setId(cursor.getInt(cursor.getColumnIndex("id")));
    t.setTargetId(cursor.getInt(cursor.getColumnIndex("target_id")));
    t.setTriggeringId(cursor.getInt(cursor.getColumnIndex("triggering_id")));
    t.setActionTypeFromName(cursor.getString(cursor.getColumnIndex("action_type")));
    t.setEventTypeFromName(cursor.getString(cursor.getColumnIndex("event_type")));
    t.setEventValue(cursor.getString(cursor.getColumnIndex("event_value")));
    t.setActionValue(cursor.getString(cursor.getColumnIndex("action_value")));
    t.setTurnOffAfter(cursor.getInt(cursor.getColumnIndex("turn_off_after")));
    t.setSocketNumber(cursor.getInt(cursor.getColumnIndex("socket_number")));

    return t;
  }

  public static void deleteById(long id) {
    DatabaseHelper.getDatabase().delete("general_purpose_triggers", "id = ?", new String[] { String.valueOf(id) });
  }

  /**
   * Removes rows where the device fires the rule, then rows where it is the target.
   */
  public static void deleteByDevice(int deviceId)
  {
    DatabaseHelper.getDatabase().delete("general_purpose_triggers", "triggering_id = ?", new String[] { String.valueOf(deviceId) });
    DatabaseHelper.getDatabase().delete("general_purpose_triggers", "target_id = ?", new String[] { String.valueOf(deviceId) });
  }

  /**
   * event_type holds EventType keys, so pass a key such as motion_detected rather than an apiName.
   */
  public static ArrayList<TriggerRule> findByTriggeringAndEvent(int triggeringId, String eventType) {
    SQLiteDatabase db = DatabaseHelper.getDatabase();

    ArrayList result = new ArrayList();

    Cursor cursor = db
      .query("general_purpose_triggers", null, "triggering_id = ? and event_type = ?", new String[] { String.valueOf(triggeringId), eventType }, null, null, null);

    // Reads the first row if any, then steps one row at a time until move fails past the end; no
    // rows give an empty list.
    if (cursor.moveToFirst()) {
      result.add(fromCursor(cursor));
    }

    while (cursor.move(1)) {
      result.add(fromCursor(cursor));
    }
    cursor.close();

    return result;
  }

  public static ArrayList<TriggerRule> findByTarget(int targetId, int socketId) {
    ArrayList result = new ArrayList();

    Cursor cursor = null;

    // A socketId of -1 matches every rule for the target; any other value also filters on
    // socket_number.
    if (socketId == -1) {
      cursor = DatabaseHelper.getDatabase()
        .query("general_purpose_triggers", null, "target_id = ?", new String[] { String.valueOf(targetId) }, null, null, null);
    }
    else {
      cursor = DatabaseHelper.getDatabase()
        .query("general_purpose_triggers", null, "target_id = ? and socket_number = ?", new String[] { String.valueOf(targetId), String.valueOf(socketId) }, null, null, null);
    }

    if (cursor.moveToFirst()) {
      result.add(fromCursor(cursor));
    }

    while (cursor.move(1)) {
      result.add(fromCursor(cursor));
    }
    cursor.close();

    return result;
  }

  public void setEventValue(String normalizedValue) {
    this.eventValue = normalizedValue;
  }

  public void setId(long id) {
    this.triggerId = id;
  }

  public void setSocketNumber(int socketNumber) {
    this.socketNumber = socketNumber;
  }

  public void setTargetId(int targetId) {
    this.targetId = targetId;
  }

  public void setTriggeringId(int triggeringId) {
    this.triggeringId = triggeringId;
  }

  @Override
  public TriggerRule clone() {
    try {
      return new TriggerRule(toString());
    } catch (JSONException jsonEx) {
      throw new RuntimeException("Could not convert to JSON: " + toString());
    }
  }

  public ActionType getActionType()
  {
    return this.actionType;
  }

  public String describeAction() {
    // A null actionType throws NullPointerException here. Example: SET_INTENSITY_OFF with
    // actionValue 40 and turnOffAfter 5 gives Set Intensity to 40% then Off after 5 min.
    switch (this.actionType) {
    case ON:
      return "Turn On";
    case OFF:
      return "Turn Off";
    case ON_OFF:
      return "Turn On then Turn Off after " + this.turnOffAfter + " min";

    case SET_INTENSITY:
      return "Set Intensity to " + this.actionValue + "%";
    case SET_INTENSITY_OFF:
      return "Set Intensity to " + this.actionValue + "% then Off after " + this.turnOffAfter + " min";

    case SET_TEMPERATURE:
      return "Set Temp to " + this.actionValue + "°C";
    case SET_TEMPERATURE_OFF:
      return "Set Temp to " + this.actionValue + "°C then Off after " + this.turnOffAfter + " min";
    }

    // Reached only by a constant without a case above.
    return "Unknown Action";
  }

  /**
   * Shorter wording used in clicker rows of TriggerListAdapter; a null type throws the same way.
   */
  public String describeActionShort() {
    switch (this.actionType) {
    case ON:
      return "To On";
    case OFF:
      return "To Off";
    case ON_OFF:
      return "To On then Off after " + this.turnOffAfter + " min";

    case SET_INTENSITY:
      return "Intensity to " + this.actionValue + "%";
    case SET_INTENSITY_OFF:
      return "Intensity to " + this.actionValue + "% then Off after " + this.turnOffAfter + " min";

    case SET_TEMPERATURE:
      return "Temperature to " + this.actionValue + "°C";
    case SET_TEMPERATURE_OFF:
      return "Temp to " + this.actionValue + "°C then Off after " + this.turnOffAfter + " min";
    }

    return "Unknown Action";
  }

  public int getTurnOffAfter() {
    return this.turnOffAfter;
  }

  public String getActionValue() {
    return this.actionValue;
  }

  public EventType getEventType()
  {
    return this.eventType;
  }

  public String describeEvent() {
    // Values go in unformatted: TEMPERATURE_FALLS_BELOW with eventValue 18 gives Falls below 18°C
    // temperature.
    switch (this.eventType) {
    case MOTION_DETECTED:
      return "Detects motion";
    case NO_MORE_MOTION:
      return "Detects no more motion";
    case OPEN_DETECTED:
      return "Has Opened";
    case CLOSE_DETECTED:
      return "Has Closed";
    case LONG_PRESS:
      return "Has a Long Press";
    case DOUBLE_CLICK:
      return "Has a Double Click";
    case SHORT_CLICK:
      return "Has a Single Click";
    case TEMPERATURE_FALLS_BELOW:
      return "Falls below " + this.eventValue + "°C temperature";
    case TEMPERATURE_RISES_ABOVE:
      return "Rises above " + this.eventValue + "°C temperature";
    case ENERGY_FALLS_BELOW:
      return "Falls below " + this.eventValue + "W energy usage";
    case ENERGY_RISES_ABOVE:
      return "Rises above " + this.eventValue + "W energy usage";
    }

    return "Unknown event";
  }

  public String getEventValue()
  {
    return this.eventValue;
  }

  public long getId() {
    return this.triggerId;
  }

  public int getSocketNumber() {
    return this.socketNumber;
  }

  public int getTargetId() {
    return this.targetId;
  }

  public int getTriggeringId() {
    return this.triggeringId;
  }

  public void save()
  {
    SQLiteDatabase db = DatabaseHelper.getDatabase();
    ContentValues cv = toContentValues();
    // replace inserts, or replaces a row with a conflicting key, and returns -1 on error; only
    // then is an update by id tried.
    if (db.replace("general_purpose_triggers", null, cv) == -1L) {
      db.update("general_purpose_triggers", cv, "id = ?", new String[] { String.valueOf(this.triggerId) });
    }
  }

  @Override
  public String toString()
  {
    // Uses the key names the String constructor reads; only action_value and event_value go
    // through JSONObject.quote, event and action are written as their enum keys, and the numbers
    // are written bare.
    return "{\"id\" : " + this.triggerId + ", " + "\"target_id\" : " + this.targetId + ", " + "\"socket_number\" : " + this.socketNumber + ", " + "\"triggering_id\" : " + this.triggeringId + ", " + "\"event\" : " + EventType.getKey(this.eventType) + ", " + "\"action\" : " + ActionType.getKey(this.actionType) + ", " + "\"action_value\" : " + JSONObject.quote(this.actionValue) + ", " + "\"event_value\" : " + JSONObject.quote(this.eventValue) + ", " + "\"turn_off_after\" : " + this.turnOffAfter + "}";
  }

  public void setActionType(ActionType actionType)
  {
    this.actionType = actionType;
  }

  public void setActionTypeFromName(String actionTypeName) {
    // Accepts a key or an apiName; an unknown name sets the type to null.
    this.actionType = ActionType.fromKey(actionTypeName);
  }

  public void setTurnOffAfter(int afterMinutes) {
    this.turnOffAfter = afterMinutes;
  }

  public void setActionValue(String actionValue) {
    this.actionValue = actionValue;
  }

  public void setEventType(EventType eventType) {
    this.eventType = eventType;
  }

  public void setEventTypeFromName(String eventTypeName) {
    this.eventType = EventType.fromKey(eventTypeName);
  }
}
