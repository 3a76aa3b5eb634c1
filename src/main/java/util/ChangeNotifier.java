package util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passed to the API services as the "receiver" extra; hands each result to the listener that is
 * set at the time, and drops it while none is set.
 */
public class ChangeNotifier extends ResultReceiver {

    private ChangeListener listener;

    public ChangeNotifier(Handler handler) {
        super(handler);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }

    public interface ChangeListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
