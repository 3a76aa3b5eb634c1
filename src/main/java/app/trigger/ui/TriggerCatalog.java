/*
 * Maps a device type name to the events it can raise and the actions it can receive. Each call
 * returns a new list in a fixed order; an unrecognised name gives an empty list, and a null name
 * throws, as switching on a null String does.
 */
package app.trigger.ui;

import java.util.ArrayList;

public class TriggerCatalog
{
  public static ArrayList<EventType> getEventsFor(String deviceTechName)
  {
    ArrayList events = new ArrayList();

    switch (deviceTechName)
    {
    case "motion":
      events.add(EventType.MOTION_DETECTED);
      events.add(EventType.NO_MORE_MOTION);
      break;
    case "open":
      events.add(EventType.OPEN_DETECTED);
      events.add(EventType.CLOSE_DETECTED);
      break;
    case "etrv":
    // etrv and thermostat share the temperature events.
    case "thermostat":
      events.add(EventType.TEMPERATURE_RISES_ABOVE);
      events.add(EventType.TEMPERATURE_FALLS_BELOW);
      break;
    case "house":
    case "control":
    case "monitor":
      events.add(EventType.ENERGY_RISES_ABOVE);
      events.add(EventType.ENERGY_FALLS_BELOW);
      break;
    case "clicker":
      events.add(EventType.SHORT_CLICK);
      events.add(EventType.DOUBLE_CLICK);
      events.add(EventType.LONG_PRESS);
      break;
    }

    return events;
  }

  public static ArrayList<ActionType> getActionsFor(String deviceTechName)
  {
    ArrayList actions = new ArrayList();

    switch (deviceTechName)
    {
    // Thermostat gets its two temperature actions first, then ON, OFF and ON_OFF below, five in
    // all.
    case "thermostat":
      actions.add(ActionType.SET_TEMPERATURE);
      actions.add(ActionType.SET_TEMPERATURE_OFF);
      // falls through to also offer the plain switching actions
    case "wifiplug":
    case "legacy":
    case "socket":
    case "light":
    case "relay":
    case "fourgang":
    // control is also listed among the energy events, so such a device can both fire and receive
    // rules.
    case "control":
    case "double_light":
      actions.add(ActionType.ON);
      actions.add(ActionType.OFF);
      actions.add(ActionType.ON_OFF);
      break;
    case "dimmer":
      actions.add(ActionType.SET_INTENSITY);
      actions.add(ActionType.SET_INTENSITY_OFF);
      actions.add(ActionType.OFF);
      break;
    // etrv gets SET_TEMPERATURE alone, with no switching actions.
    case "etrv":
      actions.add(ActionType.SET_TEMPERATURE);
      break;
    }

    return actions;
  }
}
