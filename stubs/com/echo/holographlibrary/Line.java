// Stand-in for HoloGraphLibrary's Line (not served by any Maven repository): one plotted series of
// LinePoints with its colour and whether its points are drawn.
package com.echo.holographlibrary;

import java.util.ArrayList;

public class Line {

    private final ArrayList<LinePoint> points = new ArrayList<>();
    private int color;
    private boolean showPoints = true;

    public void addPoint(LinePoint point) {
        points.add(point);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setShowingPoints(boolean showPoints) {
        this.showPoints = showPoints;
    }

    public ArrayList<LinePoint> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isShowingPoints() {
        return showPoints;
    }
}
