package helpers;

/**
 * Look of the 24 hour history graphs, whose x axis runs from 24 hours ago (0) to now (1440 minutes).
 */
public class GraphStyle {

    /** The x-axis labels, evenly spaced from the left end to the right end. */
    public static String[] labelStyle() {
        return new String[] {"-24h", "-18h", "-12h", "-6h", "Now"};
    }
}
