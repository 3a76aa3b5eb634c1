package gallatro.mihome.device.GeneralPurposeTrigger;

/**
 * Like Action, each constant has a storage name, an API name and a label. typify accepts both
 * names, so a storage name equal to another constant's API name would resolve by declaration
 * order.
 */
public enum Event {
    MOTION_DETECTED("motion_detected", "motion_started","Motion Detected"),
    NO_MORE_MOTION("no_more_motion", "motion_ended","No More Motion"),
    OPEN_DETECTED("open_detected", "opened","Has Opened"),
    CLOSE_DETECTED("close_detected", "closed","Has Closed"),
    SHORT_CLICK("short_click", "click","Has a Single Click"),
    DOUBLE_CLICK("double_click", "double_click","Has a Double Click"),
    LONG_PRESS("long_click", "long_click","Has a Long Press"),
    TEMPERATURE_RISES_ABOVE("temperature_rises_above","temperature_rises_above", "Temperature Rises Above"),
    TEMPERATURE_FALLS_BELOW("temperature_falls_below","temperature_falls_below", "Temperature Falls Below"),
    ENERGY_RISES_ABOVE("energy_rises_above","power_rises_above", "Energy Usage Rises Above"),
    ENERGY_FALLS_BELOW("energy_falls_below","power_falls_below", "Energy Usage Falls Below");


    private String stringify;
    private String stringifyAPI;
    private String label;

    Event(String s, String sapi, String l) {
        stringify = s;
        stringifyAPI = sapi;
        label = l;
    }

    /**
     * Given a state enum return a string for storing in a database or JSON
     */
    public static String stringify(Event s) {
        return s.stringify;
    }

    /**
     * Given a state enum return a string for transferring to the API
     */
    public static String stringifyAPI(Event s) {
        return s.stringifyAPI;
    }

    /**
     * Given a state enum return a label (useful for spinners)
     */
    public static String label(Event s) {
        return s.label;
    }

    /**
     * Given a string return the corresponding enum (potentially null!)
     * Support both internal and API nomenclatures
     */
    public static Event typify(String s) {
        // Returns null for unknown or null input. LONG_PRESS and the temperature events share one
        // name for storage and API.
        for (Event field : Event.values())
            if (field.stringify.equals(s) || field.stringifyAPI.equals(s))
                return field;
        return null;
    }

    /**
     * Stringify the current state of the enum
     */
    public String getStringify() {
        return stringify;
    }
}
