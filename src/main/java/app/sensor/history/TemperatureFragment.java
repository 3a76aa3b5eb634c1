package app.sensor.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.LineGraph;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LinePoint;

import app.device.Device2;

import gallatro.mihome.R;

import helpers.GraphStyle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import network.ThermostatAPIService;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;

import util.ChangeNotifier;

/**
 * Fragment which shows the last 24 hours worth of temperature readings for a thermostat device.
 */
public class TemperatureFragment extends Fragment implements View.OnClickListener, ChangeNotifier.ChangeListener {
  private ChangeNotifier resultReceiver;
  private View statsView;
  private View historyView;
  private Button leftButton;
  private Button rightButton;
  private Device2 device;
  /**
   * Set when a readings request is sent and cleared when no data comes back or the fragment pauses
   * before the readings arrive. After readings arrive it stays true, so later taps reuse the plotted
   * graph.
   */
  private boolean historyRequested;
  // True while a readings request is waiting for its result
  private boolean historyPending;

  /**
   * Takes two values that represent a point and adds that point to the series.
   *
   * @param series  the <code>Line</code> to which this point should be added
   * @param xParam the X value (should be something that can be parsed by
   *               <code>Double.parseDouble</code>)
   * @param yParam the Y value (should be something that can be parsed by
   *               <code>Double.parseDouble</code>)
   * @return the same series
   */
  private Line addPoint(Line series, Number xParam, Number yParam) {
    // A null x or y drops the point silently. The series is returned either way, so the call can
    // be used in a chain.
    if (xParam != null && yParam != null) {
      // Both values go through their string form, so an Integer 21 becomes 21.0 and a Long keeps
      // its digits.
      Double x = Double.parseDouble(xParam.toString());
      Double y = Double.parseDouble(yParam.toString());
      series.addPoint(new LinePoint(x, y));
    }

    return series;
  }

  /**
   * Plots the provided readings on a graph and shows that graph.
   *
   * @param lineGraph   the <code>LineGraph</code> which will show the readings
   * @param jsonReadings the readings, each row holding a timestamp and a value
   */
  private void plotReadings(LineGraph lineGraph, JSONArray jsonReadings) {
    try {
      Map<Date, Integer> readings = new HashMap<Date, Integer>();

      // These start inverted so the first non-null reading sets both bounds. If every reading is
      // null, no Y range is set.
      int maxValue = Integer.MIN_VALUE;
      int minValue = Integer.MAX_VALUE;

      Line dataSeries = new Line();
      long now = Duration.standardHours(24).getStandardMinutes();

      // Row 0 gives the value of the point at x = now, and the last row gives the value of the
      // point at x = -100, so the line reaches both ends. The array must be non-empty;
      // handleReadings checks this before calling.
      Integer firstValue = parseReading(jsonReadings.getJSONArray(0), 1);
      Integer lastValue = parseReading(
          jsonReadings.getJSONArray(jsonReadings.length() - 1), 1);

      addPoint(dataSeries, now, firstValue);

      // Plot the points
      for (int i = 0; i < jsonReadings.length(); i++) {
        JSONArray row = jsonReadings.getJSONArray(i);
        DateTime date = new DateTime(row.getString(0));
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
      if (minValue <= maxValue) {
        lineGraph.setRangeY(minValue, maxValue);
      }
      lineGraph.formatString = "%.1f\u00b0C";
      lineGraph.xAxisLabels = GraphStyle.labelStyle();
      lineGraph.setRangeX(0, now);

      lineGraph.setLineToFill(0);
    } catch (JSONException e) {
      throw new RuntimeException("Unable to parse readings for graph", e);
    }
  }

  /**
   * Called if there are no temperature readings available.
   */
  private void showNoData() {
    LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_temperature);
    TextView noDataTextView = (TextView)getActivity().findViewById(R.id.textview_temperaturehistory_nodata);
    lineGraph.setVisibility(View.GONE);
    noDataTextView.setVisibility(View.VISIBLE);

    // Cleared so the next tap on the history tab sends a fresh request.
    historyRequested = false;
  }

  /**
   * Called when temperature readings are received from the service. Decodes the JSON, works out how
   * many readings are available, and plots them on a graph if there are any.
   *
   * @param resultData containing a JSON encoded list of readings
   */
  private void handleReadings(Bundle resultData) {
    try {
      JSONArray jsonReadings = new JSONArray(resultData.getString("TEMPERATURE_READINGS"));

      // Checked here because plotReadings reads the first and last rows without a guard.
      if (jsonReadings.length() == 0) {
        showNoData();
      } else {
        LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_temperature);
        TextView noDataTextView =
            (TextView)getActivity().findViewById(R.id.textview_temperaturehistory_nodata);

        lineGraph.setVisibility(View.VISIBLE);
        plotReadings(lineGraph, jsonReadings);
        noDataTextView.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      // Malformed JSON is rethrown unchecked and is not handled further.
      throw new RuntimeException("Error reconstructing json");
    }
  }

  public TemperatureFragment() {
  }

  public static TemperatureFragment newInstance() {
    TemperatureFragment fragment = new TemperatureFragment();
    return fragment;
  }

  /**
   * Show the requested tab.
   *
   * @param history - if true, show the history tab, if false, show the stats tab.
   */
  private void showTab(boolean history) {
    // The button for the tab being shown is disabled and the other one enabled.
    if (history) {
      statsView.setVisibility(View.GONE);
      historyView.setVisibility(View.VISIBLE);

      leftButton.setEnabled(true);
      rightButton.setEnabled(false);
    } else {
      statsView.setVisibility(View.VISIBLE);
      historyView.setVisibility(View.GONE);

      leftButton.setEnabled(false);
      rightButton.setEnabled(true);
    }
  }

  /**
   * Parse the json value at index into an integer, and return it. If it's not there, or it is
   * not a number, null will be returned
   */
  public Integer parseReading(JSONArray row, int index) {
    // -9999 marks a missing or non-numeric entry, so a real reading of -9999 also comes back as
    // null.
    Integer value = row.optInt(index, -9999);
    if (value.equals(-9999)) {
      value = null;
    }
    return value;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_devicetabs_left:
        showTab(false);
        break;

      case R.id.button_devicetabs_right:
        showTab(true);

        // Request readings if we haven't done so already.
        if (!historyRequested) {
          // Set before starting the service so repeated taps do not send duplicate requests.
          historyRequested = true;
          historyPending = true;

          getActivity().startService(
              new Intent(Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class)
                  .putExtra("receiver", resultReceiver)
                  .putExtra("command",
                      "COMMAND_GET_TEMPERATURE_READINGS")
                  .putExtra("deviceId", device.deviceId));
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    device = getArguments().getParcelable("device");

    View view = inflater.inflate(R.layout.fragment_temperature, container, false);
    statsView = view.findViewById(R.id.view_temperature_stats);
    historyView = view.findViewById(R.id.view_temperature_history);

    leftButton = (Button)view.findViewById(R.id.button_devicetabs_left);
    rightButton = (Button)view.findViewById(R.id.button_devicetabs_right);

    resultReceiver = new ChangeNotifier(new Handler());

    // Needs the view and button fields assigned above. The stats tab is shown first.
    showTab(false);

    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The listener is detached here and attached again in onResume. onCreateView never attaches it, so
    // results reach this fragment only after onResume has run.
    resultReceiver.setListener(null);
    if (historyPending) {
      historyPending = false;
      historyRequested = false;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    resultReceiver.setListener(this);
    if (!historyRequested && historyView.getVisibility() == View.VISIBLE) {
      onClick(rightButton);
    }
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // 212 carries readings under TEMPERATURE_READINGS and 213 means there are none. Any other code
    // is ignored.
    if (!historyPending) {
      return;
    }
    historyPending = false;
    if (resultCode == 212) {
      handleReadings(resultData);
    } else if (resultCode == 213) {
      showNoData();
    }
  }
}
