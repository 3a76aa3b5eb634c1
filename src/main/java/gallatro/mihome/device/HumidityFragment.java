/*
 * Shows one device's relative humidity in two tabs. The stats tab shows the current value from the
 * "device" argument, with a dial rotated across 0 to 100. The history tab asks
 * ThermostatAPIService for past readings through a MyResultReceiver and plots them on a 24-hour
 * line graph. isHistoryLoaded and isHistoryPending together keep at most one request in flight; a
 * pause, an empty result or an error clears them so the history can be asked for again. The
 * receiver is attached in onResume and detached in onPause, so results reach this fragment only
 * while it is resumed.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import gallatro.mihome.R;

import java.util.Locale;

import network.MyResultReceiver;
import network.ThermostatAPIService;
import network.VolleyApplication;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.GraphUtils;
import utils.Utils;

public class HumidityFragment extends Fragment implements View.OnClickListener, MyResultReceiver.Receiver {
	private Button mHistoryButton;
	private Button mStatsButton;
	private View mHistoryOverlayView;
	private TextView mHistoryNoDataTextView;
	private View mHistoryView;
	private LineGraph mHistoryGraph;
	private View mStatsView;
	private long deviceId;
	private MyResultReceiver mReceiver;
	private static int GRAPH_VALUE_COUNT = 8;
	private static int GRAPH_MIN_OFFSET = -2;
	private static int GRAPH_MAX_OFFSET;
	/**
	 * Last dial angle; it is passed to Utils.rotateImageViewWithValue and replaced by its return
	 * value, so the next rotation starts from where the dial stopped.
	 */
	private float mDialRotation = 0f;
	private int mOffset = GRAPH_MAX_OFFSET;
	private db.entities.Device device;
	/**
	 * Set to true as soon as a request is sent, not when data arrives; it is reset on error, on an
	 * empty result, or on a pause while a request is pending.
	 */
	private boolean isHistoryLoaded;
	// True while a history request is waiting for its result
	private boolean isHistoryPending;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Requires a "device" parcelable argument; its relativeHumidity feeds the stats tab and
		// its device_id feeds the history request.
		device = getArguments().getParcelable("device");
		View rootView = inflater.inflate(R.layout.fragment_humidity, container, false);

		deviceId = (VolleyApplication.getSettings()).getDevice();

		// Init MyResultReceiver handler
		Handler handler = new Handler();
		// The Handler is created on the thread running onCreateView (the UI thread) and handed to
		// the receiver that carries results back.
		mReceiver = new MyResultReceiver(handler);

		setupGui(rootView);
		updateHumidityStats(rootView);

		// Opens on the stats tab; history is fetched only once its tab is chosen.
		selectTab(false);

		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		mReceiver.setReceiver(this);
		// Resends the request when the history tab is showing but no data is loaded, for example
		// after onPause dropped a pending request.
		if (!isHistoryLoaded && mHistoryView.getVisibility() == View.VISIBLE)
			getHumidityReadingsFromServer();
	}

	@Override
	public void onPause() {
		super.onPause();
		mReceiver.setReceiver(null); //stop receiver from receiving
		// Any result arriving while paused is lost because the receiver is detached, so both flags
		// are cleared to let onResume send the request again.
		if (isHistoryPending) {
			isHistoryPending = false;
			isHistoryLoaded = false;
		}
	}

	public static HumidityFragment newInstance() {
		return new HumidityFragment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_devicetabs_left:
				selectTab(false);
				break;
			case R.id.button_devicetabs_right:
				selectTab(true);
				// Called on every tap of the history tab; the method returns early while a request
				// is in flight or data is already loaded.
				getHumidityReadingsFromServer();
				break;
		}

	}

	// Views set up

	private void setupGui(View rootView) {

		mStatsView = rootView.findViewById(R.id.view_humidity_stats);
		mHistoryView = rootView.findViewById(R.id.view_humidity_history);
		mStatsButton = (Button) rootView.findViewById(R.id.button_devicetabs_left);
		mStatsButton.setOnClickListener(this);
		mHistoryButton = (Button) rootView.findViewById(R.id.button_devicetabs_right);
		mHistoryButton.setOnClickListener(this);

		mHistoryGraph = (LineGraph) mHistoryView.findViewById(R.id.linegraph_humidity);
		mHistoryNoDataTextView = (TextView) mHistoryView.findViewById(R.id.textview_humidityhistory_nodata);
	}

	private void getHumidityReadingsFromServer() {
		// Both flags are set before sending, so a second tap before the result comes back sends
		// nothing.
		if (isHistoryLoaded) {
			return;
		} else {
			isHistoryLoaded = true;
			isHistoryPending = true;
		}

		// Send intent to service to fetch historical humidity readings
		Intent intent = new Intent(android.content.Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class);
		// The service reads the reply target, the command name and the device id from these
		// extras.
		intent.putExtra("receiver", mReceiver);
		intent.putExtra("command", "COMMAND_GET_HUMIDITY_READINGS");
		intent.putExtra("deviceId", device.device_id);
		getActivity().startService(intent);
	}

	private void selectTab(boolean histTabSelected) {
		mStatsView.setVisibility(histTabSelected ? View.GONE : View.VISIBLE);
		mHistoryView.setVisibility(histTabSelected ? View.VISIBLE : View.GONE);
		// The button of the tab being shown is disabled; e.g. selectTab(true) shows history,
		// disables the history button and enables the stats button.
		mStatsButton.setEnabled(histTabSelected);
		mHistoryButton.setEnabled(!histTabSelected);
	}


	// Data setters

	private void updateHumidityStats(View rootView) {
		if (rootView == null) {
			return;
		}

		int humidityValue = device.relativeHumidity;

		TextView mHumidityTextView = (TextView) rootView.findViewById(R.id.textview_humidity_value);
		mHumidityTextView.setText(String.format(Locale.getDefault(), "%d", humidityValue));

		ImageView imageView = (ImageView) rootView.findViewById(R.id.imageview_humidity_value);
		// The 0f to 100f range maps the humidity percentage onto the dial's full sweep.
		mDialRotation = Utils.rotateImageViewWithValue(imageView, mDialRotation, humidityValue, 0f, 100f);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Drops results when no request is pending, such as one sent before a pause; the flag is
		// cleared before handling, whatever the code.
		if (!isHistoryPending)
			return;
		isHistoryPending = false;
		switch (resultCode) {
			// 214 is handled as success and 215 as failure; any other code is ignored, which
			// leaves isHistoryLoaded true.
			case 214:
				handleMessageGetHumidityReadingsSuccessNew(resultData);
				break;
			case 215:
				handleMessageGetHumidityReadingsError();
				isHistoryLoaded = false;
				break;
		}
	}

	private void handleMessageGetHumidityReadingsSuccessNew(Bundle resultData) {
		JSONArray jsonArray = null;
		try {
			// The readings arrive as a JSON array string; an empty array is shown the same way as
			// an error, with the no-data text.
			jsonArray = new JSONArray(resultData.getString("HUMIDITY_READINGS"));
			if (jsonArray.length() == 0) {
				handleMessageGetHumidityReadingsError();
			} else {
				// The graph and the no-data text are looked up through the activity rather than
				// through the fields set in setupGui.
				LineGraph mHistoryGraph = (LineGraph) getActivity().findViewById(R.id.linegraph_humidity);
				TextView mHistoryNoDataTextView = (TextView) getActivity().findViewById(R.id.textview_humidityhistory_nodata);
				mHistoryGraph.setVisibility(View.VISIBLE);
				drawGraph(mHistoryGraph, jsonArray);
				mHistoryNoDataTextView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// A malformed payload crashes with a RuntimeException, and the JSONException is not
			// attached as its cause.
			throw new RuntimeException("Error reconstructing json");
		}
	}

	private void handleMessageGetHumidityReadingsError() {
		LineGraph mHistoryGraph = (LineGraph) getActivity().findViewById(R.id.linegraph_humidity);
		TextView mHistoryNoDataTextView = (TextView) getActivity().findViewById(R.id.textview_humidityhistory_nodata);
		mHistoryGraph.setVisibility(View.GONE);
		mHistoryNoDataTextView.setVisibility(View.VISIBLE);
		isHistoryLoaded = false;
	}

	/**
	 * The j parameter is ignored; it returns relative_humidity, or null when the key is missing,
	 * can't be read as an int, or equals -9999, e.g. {"relative_humidity":55} gives 55 and {}
	 * gives null.
	 */
	public Integer getIntOrNull(JSONObject array, int j) {
		Integer tmp_temp = array.optInt("relative_humidity", -9999);
		if (tmp_temp.equals(-9999))
			return null;
		else
			return tmp_temp;

	}

	// Graph methods
	private Line addPointToLine(Line l, Number x, Number y) {
		if (x != null && y != null) {
			// Converting through toString and parseDouble lets x and y be any Number, such as the
			// Long minute offsets and the Integer readings.
			Double x_double = Double.parseDouble(x.toString());
			Double y_double = Double.parseDouble(y.toString());
			l.addPoint(new LinePoint(x_double, y_double));
		}
		return l;
	}

	private void drawGraph(LineGraph graph, JSONArray array) {
		// If no reading has a value, these stay at MAX_VALUE and MIN_VALUE and no Y range is
		// set.
		int lower_bound = Integer.MAX_VALUE;
		int upper_bound = Integer.MIN_VALUE;

		try {
			Line l = new Line();

			// 24 hours is 1440 minutes; the X axis runs from 0 (24 hours ago) to 1440 (now).
			long timeSpan = Duration.standardHours(24).getStandardMinutes();
			Integer end_value;
			Integer start_value;

			// The values of the last and first array entries become extra points at x = 1440 and x
			// = -100, stretching the line to both edges.
			end_value = getIntOrNull(array.getJSONObject(array.length() - 1), 1);
			start_value = getIntOrNull(array.getJSONObject(0), 1);

			l = addPointToLine(l, timeSpan, end_value);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				DateTime reading_receieved_time = new DateTime(object.getString("reading_received_at"));
				DateTime now = DateTime.now();
				Duration duration = new Duration(reading_receieved_time, now);
				// E.g. a reading received 90 minutes ago lands at 1440 - 90 = 1350; a reading
				// older than 24 hours gets a negative x.
				long timeDx = timeSpan - duration.getStandardMinutes();

				Integer point_value = getIntOrNull(object, 1);
				if (point_value != null && point_value > upper_bound) {
					upper_bound = point_value;
				}
				if (point_value != null && point_value < lower_bound) {
					lower_bound = point_value;
				}
				l = addPointToLine(l, timeDx, point_value);
			}

			// An x of -100 lies left of the visible range that starts at 0, so the line enters
			// from the left edge.
			l = addPointToLine(l, -100, start_value);

			graph.addLine(l);
			// Y values are labelled as whole percentages, e.g. 55.0 becomes "55%".
			graph.formatString = "%.0f%%";
			graph.xAxisLabels = GraphUtils.getXaxisHours();
			// Skipped when no reading had a value, because the bounds then remain at MAX_VALUE and
			// MIN_VALUE.
			if (lower_bound <= upper_bound) {
				graph.setRangeY(lower_bound, upper_bound);
			}
			graph.setRangeX(0, timeSpan);
			graph.setLineToFill(0);

		} catch (JSONException e) {
			throw new RuntimeException("Unable to parse readings for graph", e);
		}
	}

}
