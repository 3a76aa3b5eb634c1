package gallatro.mihome.device.GeneralPurposeTrigger;

/**
 * Each constant carries three names: the form stored in the database and trigger JSON, the form
 * sent to the API, and a display label. The storage and API forms differ for most constants.
 */
public enum Action {
    ON("on", "power_on", "Turn On"),
    OFF("off","power_off", "Turn Off"),
    ON_OFF("on_off","power_on_off", "Turn On and then Off"),
    SET_TEMPERATURE("set_target_temperature","set_target_temperature", "Set Temp"),
    SET_TEMPERATURE_OFF("set_target_temperature_off","set_target_temperature_off", "Set Temp then Off"),
    SET_INTENSITY("set_intensity","set_level", "Set Intensity"),
    SET_INTENSITY_OFF("set_intensity_on_off","set_level_off", "Set Intensity then Off");

    private String stringify;
    private String stringifyAPI;
    private String label;

    Action(String s, String sapi, String l) {
        stringify = s;
        stringifyAPI = sapi;
        label = l;
    }

    /**
     * Given a state enum return a string for storing in a database or JSON
     */
    public static String stringify(Action s) {
        return s.stringify;
    }

    /**
     * Given a state enum return a string for transferring to the API
     */
    public static String stringifyAPI(Action s) {
        return s.stringifyAPI;
    }

    /**
     * Given a state enum return a label (useful for spinners)
     */
    public static String label(Action s) {
        return s.label;
    }

    /**
     * Given a string return the corresponding enum (potentially null!)
     * Supports both API and internal nomenclature
     */
    public static Action typify(String s) {

        // Matches either name in declaration order, and the first hit wins. Unknown or null input
        // returns null, which callers must handle.
        for (Action field : Action.values())
            if (field.stringify.equals(s) || field.stringifyAPI.equals(s))
                return field;
        return null;
    }}
