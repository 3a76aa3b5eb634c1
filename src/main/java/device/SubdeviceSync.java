package device;

/**
 * The subdevice list sync that follows a pushed Nest change: each of its requests reports here
 * when it has ended, answered or failed.
 */
public class SubdeviceSync {

    /** When the last request ended (System.currentTimeMillis()); 0 before the first. */
    static long lastFinished;

    public static void onRequestFinished() {
        lastFinished = System.currentTimeMillis();
    }
}
