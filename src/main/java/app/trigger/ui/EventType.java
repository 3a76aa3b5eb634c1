/*
 * Lists the events that can fire a trigger rule, each with a storage key, an alternate name also
 * accepted on lookup, and a display label; fromKey maps either string back to a constant.
 */
package app.trigger.ui;

public enum EventType
{
  MOTION_DETECTED("motion_detected", "motion_started", "Motion Detected"),
  NO_MORE_MOTION("no_more_motion", "motion_ended", "No More Motion"),

  OPEN_DETECTED("open_detected", "opened", "Has Opened"),
  CLOSE_DETECTED("close_detected", "closed", "Has Closed"),

  SHORT_CLICK("short_click", "click", "Has a Single Click"),
  DOUBLE_CLICK("double_click", "double_click", "Has a Double Click"),
  /**
   * Key and apiName are both long_click here, as both are double_click for DOUBLE_CLICK, so either
   * lookup gives the same constant.
   */
  LONG_PRESS("long_click", "long_click", "Has a Long Press"),

  TEMPERATURE_RISES_ABOVE("temperature_rises_above", "temperature_rises_above", "Temperature Rises Above"),
  TEMPERATURE_FALLS_BELOW("temperature_falls_below", "temperature_falls_below", "Temperature Falls Below"),

  ENERGY_RISES_ABOVE("energy_rises_above", "power_rises_above", "Energy Usage Rises Above"),
  ENERGY_FALLS_BELOW("energy_falls_below", "power_falls_below", "Energy Usage Falls Below");

  private String key;
  private String apiName;
  private String label;

  private EventType(String key, String apiName, String label) {
    this.key = key;
    this.apiName = apiName;
    this.label = label;
  }

  public static String getLabel(EventType type)
  {
    return type.label;
  }

  public static String getKey(EventType type)
  {
    return type.key;
  }

  public static String getApiName(EventType type)
  {
    return type.apiName;
  }

  /**
   * Returns the first constant whose key or apiName equals val, or null when none does, a null val
   * included.
   */
  public static EventType fromKey(String val) {
    for (EventType e : EventType.values())
      if ((e.key.equals(val)) || (e.apiName.equals(val)))
        return e;
    return null;
  }

  /**
   * Instance form of the static getKey.
   */
  public String getKey()
  {
    return this.key;
  }
}
