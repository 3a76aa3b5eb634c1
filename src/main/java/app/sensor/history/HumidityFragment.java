package app.sensor.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.echo.holographlibrary.LineGraph;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LinePoint;

import app.device.Device2;

import gallatro.mihome.R;

import helpers.GraphStyle;
import helpers.RequestHelper;

import java.util.Locale;

import network.ThermostatAPIService;
import network.VolleyApplication;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ChangeNotifier;

/**
 * Fragment which shows the last 24 hours worth of humidity readings for a thermostat device.
 */
public class HumidityFragment extends Fragment implements View.OnClickListener,
    ChangeNotifier.ChangeListener {
  private View statsView, historyView;
  private Button leftButton, rightButton;
  private TextView noDataView;
  private LineGraph humidityGraph;
  private Device2 device;
  private ChangeNotifier resultReceiver;
  private long accountId;

  /**
   * Set when a request is sent and cleared on no data or when the fragment pauses before the
   * readings arrive, so readings are fetched once as long as they keep arriving.
   */
  private boolean historyRequested;
  // True while a readings request is waiting for its result
  private boolean historyPending;
  /**
   * Holds the value returned by the last gauge animation and is passed back as the next start. It
   * begins at 0.
   */
  private float displayedValue = 0;
  private int requestCode = defaultRequestCode;
  private static int defaultRequestCode = 0;

  /**
   * Convenient way to construct a new instance of this class.
   */
  public static HumidityFragment newInstance() {
    HumidityFragment fragment = new HumidityFragment();
    return fragment;
  }

  private Line addPoint(Line series, Number xParam, Number yParam) {
    // A null x or y drops the point. Values go through their string form, so an Integer 45 becomes
    // 45.0.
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
   * @param lineGraph   the <code>LineGraph</code> which will show the readings
   * @param jsonReadings the contents of the 'readings' array returned by
   *                    {@link network.ThermostatAPIService}
   */
  private void plotReadings(LineGraph lineGraph, JSONArray jsonReadings) {
    try {
      // These start inverted so the first non-null reading sets both bounds. If all readings are
      // null, no Y range is set.
      int maxValue = Integer.MIN_VALUE;
      int minValue = Integer.MAX_VALUE;

      Line dataSeries = new Line();
      long now = Duration.standardHours(24).getStandardMinutes();

      // The last row gives the value at x = now and row 0 the value at x = -100, the reverse of
      // array order. The array is non-empty because handleReadings checks it first.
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
      lineGraph.formatString = "%.0f%%";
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

  private void requestReadings() {
    // Request readings if we haven't done so already.
    if (!historyRequested) {
      // Set before the service starts so repeated taps send only one request.
      historyRequested = true;
      historyPending = true;

      getActivity().startService(
          new Intent(Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class)
              .putExtra("receiver", resultReceiver)
              .putExtra("command",
                  "COMMAND_GET_HUMIDITY_READINGS")
              .putExtra("deviceId", device.deviceId));
    }
  }

  /**
   * Called if there are no humidity readings available.
   */
  private void showNoData() {
    LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_humidity);
    TextView noDataTextView = (TextView)getActivity().findViewById(R.id.textview_humidityhistory_nodata);
    lineGraph.setVisibility(View.GONE);
    noDataTextView.setVisibility(View.VISIBLE);

    // Cleared so a later tap on the history tab asks again.
    historyRequested = false;
  }

  /**
   * Called when humidity readings are received from the service. Decodes the JSON, works out how
   * many readings are available, and plots them on a graph if there are any.
   *
   * @param resultData containing a JSON encoded list of readings
   */
  private void handleReadings(Bundle resultData) {
    try {
      JSONArray jsonReadings = new JSONArray(resultData.getString("HUMIDITY_READINGS"));

      // Checked here because plotReadings reads the first and last rows without a guard.
      if (jsonReadings.length() == 0) {
        showNoData();
      } else {
        LineGraph lineGraph = (LineGraph)getActivity().findViewById(R.id.linegraph_humidity);
        TextView noDataTextView =
            (TextView)getActivity().findViewById(R.id.textview_humidityhistory_nodata);

        lineGraph.setVisibility(View.VISIBLE);
        plotReadings(lineGraph, jsonReadings);
        noDataTextView.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
      // Malformed JSON is rethrown unchecked.
      throw new RuntimeException("Error reconstructing json");
    }
  }

  public HumidityFragment() {
  }

  /**
   * Show the requested tab.
   *
   * @param history - if true, show the history tab, if false, show the stats tab.
   */
  private void showTab(boolean history) {
    statsView.setVisibility(history ? View.GONE : View.VISIBLE);
    historyView.setVisibility(history ? View.VISIBLE : View.GONE);

    // The button for the visible tab is disabled and the other one enabled.
    leftButton.setEnabled(history);
    rightButton.setEnabled(!history);
  }

  private void bindViews(View v) {
    statsView = v.findViewById(R.id.view_humidity_stats);
    historyView = v.findViewById(R.id.view_humidity_history);

    leftButton = (Button)v.findViewById(R.id.button_devicetabs_left);
    leftButton.setOnClickListener(this);

    rightButton = (Button)v.findViewById(R.id.button_devicetabs_right);
    rightButton.setOnClickListener(this);

    // Looked up inside historyView, so these ids must be within the history layout.
    humidityGraph = (LineGraph)historyView.findViewById(R.id.linegraph_humidity);
    noDataView = (TextView)historyView.findViewById(R.id.textview_humidityhistory_nodata);
  }

  /**
   * Shows the device's current relative humidity as text and on the gauge image.
   */
  private void updateHumidityDisplay(final View view) {
    // Without a view, nothing is shown and displayedValue stays as it was.
    if (view == null) {
      return;
    }

    int humidity = device.relativeHumidity;

    TextView humidityNumber = (TextView)view.findViewById(R.id.textview_humidity_value);
    humidityNumber.setText(String.format(Locale.getDefault(), "%d", humidity));

    // Show the humidity on the gauge image, on a scale of 0 to 100
    ImageView humidityImage = (ImageView)view.findViewById(R.id.imageview_humidity_value);
    // The gauge spans 0 to 100. A humidity value outside that range is passed on unclamped.
    displayedValue =
            RequestHelper.animateGauge(humidityImage, displayedValue, humidity, 0, 100);
  }

  /**
   * Parse the json value into an integer, and return it. If it's not there, or it is not a number,
   * null will be returned
   */
  public Integer parseReading(JSONObject row, int index) {
    // -9999 marks a missing or non-numeric value, so a real reading of -9999 also becomes null.
    Integer value = row.optInt("relative_humidity", -9999);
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
        requestReadings();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    device = getArguments().getParcelable("device");

    View view = inflater.inflate(R.layout.fragment_humidity, container, false);

    accountId = VolleyApplication.getHelper().getUserId();

    resultReceiver = new ChangeNotifier(new Handler());

    // device must be read first because updateHumidityDisplay uses relativeHumidity. bindViews
    // must run before showTab, which uses the fields it sets.
    bindViews(view);
    updateHumidityDisplay(view);
    showTab(false);

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detached here and attached again in onResume. It is not attached in onCreateView, so results
    // arrive only after onResume.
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
      requestReadings();
    }
  }

  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // 214 carries readings under HUMIDITY_READINGS and 215 means there are none. Other codes are
    // ignored.
    if (!historyPending) {
      return;
    }
    historyPending = false;
    switch (resultCode) {
      case 214:
        handleReadings(resultData);
        break;
      case 215:
        showNoData();
        historyRequested = false;
        break;
    }
  }
}
