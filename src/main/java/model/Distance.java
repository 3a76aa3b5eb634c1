package model;

import android.location.Location;

/**
 * The distance between two locations, read in any DistanceUnit.
 */
public class Distance {

    private final float metres;

    private Distance(float metres) {
        this.metres = metres;
    }

    public static Distance between(Location from, Location to) {
        return new Distance(from.distanceTo(to));
    }

    public float to(DistanceUnit unit) {
        return metres / unit.getMetres();
    }
}
