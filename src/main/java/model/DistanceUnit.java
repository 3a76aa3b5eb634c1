package model;

/**
 * The units a location trigger's distances are given in, with the names the trigger screens show.
 */
public enum DistanceUnit {
    FEET("Feet", 0.3048f),
    METER("Meters", 1f),
    KILOMETRE("Kilometres", 1000f),
    MILE("Miles", 1609.344f),
    UNKNOWN("", 1f);

    private final String label;
    private final float metres;

    DistanceUnit(String label, float metres) {
        this.label = label;
        this.metres = metres;
    }

    public String getLabel() {
        return label;
    }

    public float getMetres() {
        return metres;
    }
}
