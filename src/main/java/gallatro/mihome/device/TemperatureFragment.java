package gallatro.mihome.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import db.entities.Device;

import gallatro.mihome.R;

import java.util.HashMap;

import network.MyResultReceiver;
import network.ThermostatAPIService;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;

import utils.GraphUtils;

/**
 * Drives the Temperature Tab of a Thermostat. Reacts to taps on the statsButton and historyButton buttons respectively.
 */
public class TemperatureFragment extends Fragment implements View.OnClickListener, MyResultReceiver.Receiver {

    // The stats screen for the device
    private View mStatsView;
    // The history screen for the device
    private View mHistoryView;
    // The left button, showing the stats
    private Button mStatsButton;
    // The right button, showing the history
    private Button mHistoryButton;

    // The product in focus
    private Device device;
    // A class to receive data from the server and populate the view
    private MyResultReceiver mReceiver;
    // Prevent the same data from being downloaded again and again
    private boolean isHistoryLoaded;
    // True while a history request is waiting for its result
    private boolean isHistoryPending;

    /**
     * Standard fragment method for inflating the view and attaching the onclick listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Expects a Parcelable Device under the "device" key in the fragment arguments; its
        // device_id is later sent with the history request.
        device = getArguments().getParcelable("device");
        View v = inflater.inflate(R.layout.fragment_temperature, container, false);
        mStatsView = v.findViewById(R.id.view_temperature_stats);
        mHistoryView = v.findViewById(R.id.view_temperature_history);
        mStatsButton = (Button) v.findViewById(R.id.button_devicetabs_left);
        mHistoryButton = (Button) v.findViewById(R.id.button_devicetabs_right);
        // The Handler binds to the looper of the thread running onCreateView, which is the main
        // thread for fragments.
        mReceiver = new MyResultReceiver(new Handler());

        // Default to the mStatsButton selected
        selectTab(false);
        // listen for clicks to the mStatsButton button.
        mStatsButton.setOnClickListener(this);
        // listen for clicks to the mHistoryButton button.
        mHistoryButton.setOnClickListener(this);
        return v;
    }

    /**
     * Start to listen for completion of service
     */
    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: the fragment is registered as the receiver only while it is resumed.
        mReceiver.setReceiver(this);
        if (!isHistoryLoaded && mHistoryView.getVisibility() == View.VISIBLE)
            onClick(mHistoryButton);
    }

    /**
     * Stop listening for completion of service
     */
    @Override
    public void onPause() {
        super.onPause();
        mReceiver.setReceiver(null);
        if (isHistoryPending) {
            isHistoryPending = false;
            isHistoryLoaded = false;
        }
    }

    /**
     * Create a new instance of fragment TemperatureFragment.
     */
    public static TemperatureFragment newInstance() {
        TemperatureFragment f = new TemperatureFragment();
        return f;
    }

    /**
     * Handle a click to the tab
     *
     * @param v the view clicked
     */
    @Override
    public void onClick(View v) {
        // Only the two tab buttons use this listener; any other id falls through and does nothing.
        switch (v.getId()) {
            case R.id.button_devicetabs_left:
                selectTab(false);
                break;
            case R.id.button_devicetabs_right:
                selectTab(true);
                if (!isHistoryLoaded) {
                    // Set before the request starts so further taps on the history tab do not
                    // start duplicate downloads. The error handler clears it so the next tap
                    // retries.
                    isHistoryLoaded = true;
                    isHistoryPending = true;
                    getActivity().startService(new Intent(Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class)
                            .putExtra("receiver", mReceiver)
                            .putExtra("command", "COMMAND_GET_TEMPERATURE_READINGS")
                            .putExtra("deviceId", device.device_id));
                }
                break;
        }
    }

    /**
     * Switch presented buttons and tab content based on click
     *
     * @param showHistory true to show the history tab, false to show the stats tab
     */
    private void selectTab(boolean showHistory) {
        // The button of the shown tab is disabled so it cannot be clicked again. Exactly one of
        // the two views is VISIBLE at a time.
        if (showHistory) {
            mStatsView.setVisibility(View.GONE);
            mHistoryView.setVisibility(View.VISIBLE);
            mStatsButton.setEnabled(true);
            mHistoryButton.setEnabled(false);
        } else {
            mStatsView.setVisibility(View.VISIBLE);
            mHistoryView.setVisibility(View.GONE);
            mStatsButton.setEnabled(false);
            mHistoryButton.setEnabled(true);
        }
    }


    /**
     * Part of the Result reciever interface, delegated to handler methods for each result type.
     *
     * @param resultCode The unique ID for the type of result, used to choose a handler method
     * @param resultData The result data to be displayed in the screen
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Any other result code is ignored.
        if (!isHistoryPending)
            return;
        isHistoryPending = false;
        if (resultCode == 212)
            handleMessageGetTemperatureReadingsSuccess(resultData);
        else if (resultCode == 213)
            handleMessageGetTemperatureReadingsError();
    }

    /**
     * Handle an error in Getting the Thermostat History from the server. The graph is replaced by a text message.
     */
    private void handleMessageGetTemperatureReadingsError() {
        // Views are looked up through the hosting activity, so the fragment must be attached when
        // the result arrives.
        LineGraph line = (LineGraph) getActivity().findViewById(R.id.linegraph_temperature);
        TextView none = (TextView) getActivity().findViewById(R.id.textview_temperaturehistory_nodata);
        line.setVisibility(View.GONE);
        none.setVisibility(View.VISIBLE);
        isHistoryLoaded = false;
    }

    /**
     * Handle a success in fetching the Thermostat History from the server & populate the graph
     *
     * @param resultData The resultData from the service, containing the returned Temperature readings
     */
    private void handleMessageGetTemperatureReadingsSuccess(Bundle resultData) {
        try {
            JSONArray history = new JSONArray(resultData.getString("TEMPERATURE_READINGS"));
            // An empty reading list is shown the same way as a failure. This also clears
            // isHistoryLoaded, so the data is requested again on the next tap.
            if (history.length() == 0)
                handleMessageGetTemperatureReadingsError();
            else {
                LineGraph line = (LineGraph) getActivity().findViewById(R.id.linegraph_temperature);
                TextView none = (TextView) getActivity().findViewById(R.id.textview_temperaturehistory_nodata);
                line.setVisibility(View.VISIBLE);
                drawGraph(line, history);
                none.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A malformed payload ends in an unchecked exception rather than the no-data message.
            throw new RuntimeException("Error reconstructing json");
        }
    }

    /**
     * Helper method to safely add a pair of points to a graph
     */
    private Line addPointToLine(Line l, Number x, Number y) {
        // A point is added only when both coordinates are present. Converting through toString
        // lets any Number subtype, such as long minutes, reach the Double-based LinePoint.
        if (x != null && y != null) {
            Double xDouble = Double.parseDouble(x.toString());
            Double yDouble = Double.parseDouble(y.toString());
            l.addPoint(new LinePoint(xDouble, yDouble));
        }
        return l;
    }

    public Integer getIntOrNull(JSONArray array, int index) {
        // optInt yields this value when the entry is missing or not numeric, so it also serves as
        // the absence marker. A stored -9999 is therefore reported as null, and decimal readings
        // are truncated to int.
        final Integer defaultValue = -9999;
        Integer val = array.optInt(index, defaultValue);
        if (val.equals(defaultValue)) {
            return null;
        } else {
            return val;
        }
    }

    /**
     * Draw graph based on array of historical data. Null values are skipped.
     *
     * @param line    the Holograph line
     * @param history the raw history from the device
     */
    private void drawGraph(LineGraph line, JSONArray history) {

        try {

            new HashMap<>();

            Line l = new Line();
            // 24 hours is 1440 minutes, so the x axis runs from 0 (24 hours ago) to 1440 (now).
            long graphLength = Duration.standardHours(24).getStandardMinutes();

            // These stay at MAX_VALUE and MIN_VALUE if no row has a value, and then no Y range
            // is set.
            int minVal = Integer.MAX_VALUE;
            int maxVal = Integer.MIN_VALUE;

            // x positions are minutes within the last 24 hours
            JSONArray currTemp;
            currTemp = history.getJSONArray(0);
            final Integer firstVal = getIntOrNull(currTemp, 1);
            currTemp = history.getJSONArray(history.length() - 1);
            final Integer lastVal = getIntOrNull(currTemp, 1);
            // The first row's value is pinned at x = 1440 and the last row's at x = -100, left of
            // the visible range. When rows are ordered newest first, this makes the line reach
            // both edges.
            addPointToLine(l, graphLength, firstVal);
            for (int i = 0; i < history.length(); i++) {
                currTemp = history.getJSONArray(i);
                DateTime dt = new DateTime(currTemp.getString(0));
                Duration d = new Duration(dt, DateTime.now());
                // Example: a reading taken 90 minutes ago lands at x = 1440 - 90 = 1350. Readings
                // older than 24 hours get a negative x and fall left of the visible range.
                long minutesAgo = graphLength - d.getStandardMinutes();
                final Integer currVal = getIntOrNull(currTemp, 1);
                if ((currVal != null) && (currVal > maxVal))
                    maxVal = currVal;
                if ((currVal != null) && (currVal < minVal))
                    minVal = currVal;
                addPointToLine(l, minutesAgo, currVal);
            }
            addPointToLine(l, -100, lastVal);
            line.addLine(l);
            if (minVal <= maxVal)
                line.setRangeY(minVal, maxVal);
            // Y labels show one decimal and a degree Celsius sign, e.g. 21.5°C.
            line.formatString = "%.1f\u00B0C";
            line.xAxisLabels = GraphUtils.getXaxisHours();
            // 24 hours, no toleration past then (minutesAgo, value)
            line.setRangeX(0, graphLength);
            line.setLineToFill(0);
        } catch (JSONException e2) {
            throw new RuntimeException("Unable to parse readings for graph", e2);
        }

    }


}
