package model;

/**
 * A change the server pushed about a subdevice, posted on the app's event bus: the push event's
 * name (e.g. power_off) and the subdevice's server id. A fresh event (no name, id 0) asks the
 * screens to reload everything.
 */
public class SubdeviceEvent {

    public String eventType;
    public int subdeviceId;
}
