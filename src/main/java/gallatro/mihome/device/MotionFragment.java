/*
 * Requests a device's motion readings from ThermostatAPIService as soon as its view is created,
 * and plots each reading's motion_count across the last 24 hours. The graph is built the same way
 * as the humidity history, but with the graph's default number format. The receiver is attached in
 * onCreateView and in onResume and detached in onPause. A result that arrives while paused is
 * dropped, and no new request is sent on resume.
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
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import gallatro.mihome.R;

import network.MyResultReceiver;
import network.ThermostatAPIService;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.GraphUtils;

public class MotionFragment extends Fragment implements MyResultReceiver.Receiver {

	private MyResultReceiver mReceiver;
	private db.entities.Device device;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Requires a "device" parcelable argument; its device_id is sent with the request.
		device = getArguments().getParcelable("device");
		View rootView = inflater.inflate(R.layout.fragment_motion, container, false);

		// Init MyResultReceiver handler
		Handler handler = new Handler();
		mReceiver = new MyResultReceiver(handler);
		// Attached at once, before onResume, because the request goes out immediately below.
		mReceiver.setReceiver(this);

		// A request is sent each time the view is created, e.g. when the fragment's view is
		// rebuilt.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), ThermostatAPIService.class)
				.putExtra("receiver", mReceiver)
				.putExtra("command", "COMMAND_GET_MOTION_READINGS")
        .putExtra("deviceId", device.device_id);
		getActivity().startService(intent);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mReceiver.setReceiver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Results that come while paused are not delivered, and nothing resends the request.
		mReceiver.setReceiver(null); //stop receiver from receiving
	}

	public static MotionFragment newInstance() {
		return new MotionFragment();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// 220 is handled as success and 221 as failure; other codes are ignored and leave the view
		// as it was.
		switch (resultCode) {
			case 220:
				handleMessageGetMotionDataSuccess(resultData);
				break;
			case 221:
				handleMessageGetMotionDataError();
				break;
		}
	}

	/**
	 * Only swaps visibility; unlike the humidity view there are no flags to reset and no retry.
	 */
	private void handleMessageGetMotionDataError() {
		LineGraph mHistoryGraph = (LineGraph) getActivity().findViewById(R.id.linegraph_motion);
		TextView mHistoryNoDataTextView = (TextView) getActivity().findViewById(R.id.textview_motionhistory_nodata);
		mHistoryGraph.setVisibility(View.GONE);
		mHistoryNoDataTextView.setVisibility(View.VISIBLE);
	}

	private void handleMessageGetMotionDataSuccess(Bundle resultData) {
		JSONArray jsonArray = null;
		try {
			// An empty array shows the no-data text, as an error does.
			jsonArray = new JSONArray(resultData.getString("MOTION_READINGS"));
			if (jsonArray.length() == 0) {
				handleMessageGetMotionDataError();
			} else {
				LineGraph mHistoryGraph = (LineGraph) getActivity().findViewById(R.id.linegraph_motion);
				TextView mHistoryNoDataTextView = (TextView) getActivity().findViewById(R.id.textview_motionhistory_nodata);

				mHistoryGraph.setVisibility(View.VISIBLE);
				drawGraph(mHistoryGraph, jsonArray);
				mHistoryNoDataTextView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Error reconstructing json");
		}
	}

	///GRAPH

	private void drawGraph(LineGraph graph, JSONArray array) {
		// These remain at MAX_VALUE and MIN_VALUE when no reading has a motion_count, and then no
		// Y range is set.
		int lower_bound = Integer.MAX_VALUE;
		int upper_bound = Integer.MIN_VALUE;

		try {
			Line l = new Line();

			// 1440 minutes; x = 1440 is now and x = 0 is 24 hours ago.
			long timeSpan = Duration.standardHours(24).getStandardMinutes();
			Integer end_value;
			Integer start_value;

			end_value = getIntOrNull(array.getJSONObject(array.length() - 1), 1);
			start_value = getIntOrNull(array.getJSONObject(0), 1);

			l = addPointToLine(l, timeSpan, end_value);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				DateTime reading_receieved_time = new DateTime(object.getString("reading_received_at"));
				DateTime now = DateTime.now();
				Duration duration = new Duration(reading_receieved_time, now);
				// E.g. a reading from 30 minutes ago is placed at 1440 - 30 = 1410.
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

			// The first entry's value is repeated at x = -100, outside the 0 to 1440 range, so the
			// line runs off the left edge.
			l = addPointToLine(l, -100, start_value);

			graph.addLine(l);
			// formatString is not set here, so Y labels use the graph's default format.
			graph.xAxisLabels = GraphUtils.getXaxisHours();
			if (lower_bound <= upper_bound) {
				graph.setRangeY(lower_bound, upper_bound);
			}
			graph.setRangeX(0, timeSpan);
			graph.setLineToFill(0);

		} catch (JSONException e) {
			throw new RuntimeException("Unable to parse readings for graph", e);
		}
	}

	// Graph methods
	private Line addPointToLine(Line l, Number x, Number y) {
		if (x != null && y != null) {
			Double x_double = Double.parseDouble(x.toString());
			Double y_double = Double.parseDouble(y.toString());
			l.addPoint(new LinePoint(x_double, y_double));
		}
		return l;
	}

	public Integer getIntOrNull(JSONObject array, int j) {
		// The j parameter is ignored; it returns motion_count, or null when the key is missing,
		// can't be read as an int, or equals -9999, and addPointToLine then skips that point.
		Integer tmp_temp = array.optInt("motion_count", -9999);
		if (tmp_temp.equals(-9999))
			return null;
		else
			return tmp_temp;
	}
}
