/*
 * Lists the actions a trigger rule can perform, each with a storage key, an alternate name also
 * accepted on lookup, and a display label.
 */
package app.trigger.ui;

public enum ActionType
{
  ON("on", "power_on", "Turn On"),
  OFF("off", "power_off", "Turn Off"),
  ON_OFF("on_off", "power_on_off", "Turn On and then Off"),

  SET_TEMPERATURE("set_target_temperature", "set_target_temperature", "Set Temp"),
  SET_TEMPERATURE_OFF("set_target_temperature_off", "set_target_temperature_off", "Set Temp then Off"),

  SET_INTENSITY("set_intensity", "set_level", "Set Intensity"),
  SET_INTENSITY_OFF("set_intensity_on_off", "set_level_off", "Set Intensity then Off");

  private String key;
  private String apiName;
  private String label;

  private ActionType(String key, String apiName, String leb) {
    this.key = key;
    this.apiName = apiName;
    this.label = leb;
  }

  public static String getLabel(ActionType type)
  {
    return type.label;
  }

  public static String getKey(ActionType type)
  {
    return type.key;
  }

  public static String getApiName(ActionType type)
  {
    return type.apiName;
  }

  /**
   * Checks key, then apiName, for each constant in declaration order and returns the first match;
   * an unknown or null value gives null.
   */
  public static ActionType fromKey(String val) {
    for (ActionType a : ActionType.values())
      if ((a.key.equals(val)) || (a.apiName.equals(val)))
        return a;
    return null;
  }
}
