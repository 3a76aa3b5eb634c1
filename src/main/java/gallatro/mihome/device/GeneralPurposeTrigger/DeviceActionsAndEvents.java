/*
 * Tells which trigger actions a device type can perform and which trigger events it can raise, as
 * lists of Action and Event values. Each method builds a new raw ArrayList from a string switch
 * whose cases fall through, so several types share one list, and callers get the values in the
 * order they are added.
 */
package gallatro.mihome.device.GeneralPurposeTrigger;

import java.util.ArrayList;

/**
 * Internal class for storing the available actions and events for a device's
 * trigggers
 */
public class DeviceActionsAndEvents {
    // The list of possible actions for a particular device type
    public static ArrayList getActions(String type) {
        ArrayList result = new ArrayList();
        // Matching is exact and case-sensitive; a null type throws NullPointerException, and an
        // unlisted type returns an empty list.
        switch (type) {
            case "dimmer":
                result.add(Action.SET_INTENSITY); result.add(Action.SET_INTENSITY_OFF); result.add(Action.OFF); break;
            case "light":
            case "relay":
            case "fourgang":
            case "socket":
            case "legacy":
            case "control":
            case "wifiplug":
            case "double_light":
                result.add(Action.ON); result.add(Action.OFF); result.add(Action.ON_OFF); break;
            case "etrv":
                result.add(Action.SET_TEMPERATURE); break;
            case "thermostat":
                result.add(Action.SET_TEMPERATURE); result.add(Action.SET_TEMPERATURE_OFF);
                result.add(Action.ON);
                // A thermostat gets five actions, while an etrv gets only SET_TEMPERATURE.
                result.add(Action.OFF); result.add(Action.ON_OFF); break;
            default: break;
        }
        return result;
    }

    // The list of possible events for a particular device type
    public static ArrayList getEvents(String type) {
        ArrayList result = new ArrayList();
        switch (type) {
            case "house":
            case "monitor":
            // control also has on/off actions, so it can be both a trigger and a target.
            case "control":
                result.add(Event.ENERGY_RISES_ABOVE); result.add(Event.ENERGY_FALLS_BELOW); break;
            case "motion":
                result.add(Event.MOTION_DETECTED); result.add(Event.NO_MORE_MOTION); break;
            case "open":
                result.add(Event.OPEN_DETECTED); result.add(Event.CLOSE_DETECTED); break;
            case "clicker":
                result.add(Event.SHORT_CLICK); result.add(Event.DOUBLE_CLICK); result.add(Event.LONG_PRESS); break;
            case "etrv":
            case "thermostat":
                result.add(Event.TEMPERATURE_RISES_ABOVE); result.add(Event.TEMPERATURE_FALLS_BELOW); break;
            default: break;
        }
        return result;
    }
}
