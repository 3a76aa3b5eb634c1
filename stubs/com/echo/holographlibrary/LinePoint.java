// Stand-in for HoloGraphLibrary's LinePoint (not served by any Maven repository): one x/y point of a
// Line.
package com.echo.holographlibrary;

public class LinePoint {

    private float x;
    private float y;

    public LinePoint() {
    }

    public LinePoint(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    public void setX(double x) {
        this.x = (float) x;
    }

    public void setY(double y) {
        this.y = (float) y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
