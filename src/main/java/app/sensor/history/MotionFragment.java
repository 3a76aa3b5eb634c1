package app.sensor.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.LineGraph;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LinePoint;

import app.device.Device2;

import gallatro.mihome.R;

import helpers.GraphStyle;

import network.ThermostatAPIService;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ChangeNotifier;

/**
 * Fragment which shows motion readings from the last 24 hours.
 */
public class MotionFragment extends Fragment implements ChangeNotifier.ChangeListener {
  private Device2 device;
  private ChangeNotifier resultReceiver;

  /**
   * Convenient way to construct an instance of this class.
   */
  public static MotionFragment newInstance() {
    MotionFragment fragment = new MotionFragment();
    return fragment;
  }

  public MotionFragment() {
  }

  private Line addPoint(Line series, Number xParam, Number yParam) {
    // A null x or y drops the point. Values go through their string form, so an Integer 3 becomes
    // 3.0.
    if (xParam != null && yParam != null) {
      Double x = Double.parseDouble(xParam.toString());
      Double y = Double.parseDouble(yParam.toString());
      series.addPoint(new LinePoint(x, y));
    }

    return series;
  }

  /**
   * Plots the provided readings on a graph and shows that graph.
   *
   * @param lineGraph the <code>LineGraph</code> which will show the readings
   * @param jsonReadings the motion readings to plot
   */
  private void plotReadings(LineGraph lineGraph, JSONArray jsonReadings) {
    try {
      // These start inverted so the first non-null count sets both bounds. If all counts are null,
      // no Y range is set.
      int maxValue = Integer.MIN_VALUE;
      int minValue = Integer.MAX_VALUE;
      Line dataSeries = new Line();
      long now = Duration.standardHours(24).getStandardMinutes();

      // The last row gives the value at x = now and row 0 the value at x = -100. The array is
      // non-empty because handleReadings checks it first.
      Integer firstValue = parseReading(jsonReadings.getJSONObject(jsonReadings.length() - 1), 1);
      Integer lastValue = parseReading(jsonReadings.getJSONObject(0), 1);

      addPoint(dataSeries, now, firstValue);

      // Plot the points
      for (int i = 0; i < jsonReadings.length(); i++) {
        JSONObject row = jsonReadings.getJSONObject(i);

        DateTime date = new DateTime(row.getString("reading_received_at"));
        Duration duration = new Duration(date, DateTime.now());
        // x shrinks as the duration from the reading to DateTime.now() grows.
        long x = now - duration.getStandardMinutes();
        Integer reading = parseReading(row, 1);

        if (reading != null && reading > maxValue) {
          maxValue = reading;
        }
        if (reading != null && reading < minValue) {
          minValue = reading;
        }

        addPoint(dataSeries, x, reading);
      }

      addPoint(dataSeries, -100, lastValue);

      lineGraph.addLine(dataSeries);
      lineGraph.xAxisLabels = GraphStyle.labelStyle();
      if (minValue <= maxValue) {
        lineGraph.setRangeY(minValue, maxValue);
      }
      lineGraph.setRangeX(0, now);
      lineGraph.setLineToFill(0);
    } catch (JSONException e) {
      throw new RuntimeException("Unable to parse readings for graph", e);
    }
  }

  /**
   * Called if there are no motion readings available.
   */
  private void showNoData() {
    LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_motion);
    TextView noDataTextView = (TextView)getActivity().findViewById(R.id.textview_motionhistory_nodata);
    lineGraph.setVisibility(View.GONE);
    noDataTextView.setVisibility(View.VISIBLE);
  }

  /**
   * Called when motion readings are received from the service. Decodes the JSON, works out how
   * many readings are available, and plots them on a graph if there are any.
   *
   * @param resultData containing a JSON encoded list of readings
   */
  private void handleReadings(Bundle resultData) {
    try {
      JSONArray jsonReadings = new JSONArray(resultData.getString("MOTION_READINGS"));

      // Checked here because plotReadings reads the first and last rows without a guard.
      if (jsonReadings.length() == 0) {
        showNoData();
      } else {
        LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_motion);
        TextView noDataTextView = (TextView)getActivity().findViewById(R.id.textview_motionhistory_nodata);

        lineGraph.setVisibility(View.VISIBLE);
        plotReadings(lineGraph, jsonReadings);

        noDataTextView.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      // Malformed JSON is rethrown unchecked.
      throw new RuntimeException("Error reconstructing json");
    }
  }

  /**
   * Parse the json value into an integer, and return it. If it's not there, or it is not a number,
   * null will be returned
   */
  public Integer parseReading(JSONObject row, int index) {
    // -9999 marks a missing or non-numeric count, so a real count of -9999 also becomes null.
    Integer value = row.optInt("motion_count", -9999);
    if (value.equals(-9999)) {
      value = null;
    }

    return value;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    device = getArguments().getParcelable("device");

    resultReceiver = new ChangeNotifier(new Handler());
    // The listener is attached before the service starts, so an early result is still delivered.
    // Readings are requested every time the view is created, with no request-once flag.
    resultReceiver.setListener(this);

    // Kick off the service that will get the device reading history.
    getActivity().startService(
        new Intent(Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class)
            .putExtra("receiver", resultReceiver)
            .putExtra("command",
                "COMMAND_GET_MOTION_READINGS")
            .putExtra("deviceId", device.deviceId));

    return inflater.inflate(R.layout.fragment_motion, container, false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detached here and attached again in onResume. Results that arrive while detached do not reach this
    // fragment's handlers.
    resultReceiver.setListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    resultReceiver.setListener(this);
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // 220 carries readings under MOTION_READINGS and 221 means there are none. Other codes are
    // ignored.
    switch (resultCode) {
      case 220:
        handleReadings(resultData);
        break;

      case 221:
        showNoData();
        break;
    }
  }
}
