/*
 * Binds device-group rows from a cursor with _id and name columns, and gives each row a power-off
 * and a power-on button. A tap looks up the group by the row's id and posts its groupId to the
 * power_on or power_off endpoint through the shared Volley request queue. The activity's
 * indeterminate progress stays on until a reply or error arrives. Error replies and network
 * failures appear in a MessageDialog, and a success is sent as an analytics event. Rows whose id
 * is in selectedIds get the selected background.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;

import androidx.cursoradapter.widget.CursorAdapter;

import gallatro.mihome.R;

import http.RequestParams;

import java.util.ArrayList;
import java.util.Set;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import app.device.Group2;

@SuppressWarnings("deprecation")
public class DeviceGroupCursorAdapter extends CursorAdapter {
    /**
     * Holds the four labels of whichever row bindView handled last; each bind clears it and
     * refills it.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * Set supplied by the caller; read here only to choose each row's background.
     */
    private Set<Long> selectedIds;
    private Activity activity;

    public DeviceGroupCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedIds, Activity activity) {
        super(context, c, autoRequery);
        this.selectedIds = selectedIds;
        this.activity = activity;
    }

    private void sendPowerCommand(final long groupId, final boolean state) {
        // The cursor's row id is looked up to get the group's own groupId, and the request carries
        // that groupId.
        Group2 group = Group2.findById(groupId);
        String powerState = state ? "/device_groups/power_on" : "/device_groups/power_off";
        // Turned on here, then turned off in both the response listener and the error listener.
        activity.setProgressBarIndeterminateVisibility(true);

        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(
                "https://service.example/api/v1" + powerState,
                new RequestParams().put("id", group.groupId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ApiResponse resp = new ApiResponse(response);
                        activity.setProgressBarIndeterminateVisibility(false);

                        // A reply flagged as an error shows the server's message; otherwise the
                        // action is tracked.
                        if (resp.hasError()) {
                            new MessageDialog(activity, resp.message).show();
                        } else {
                            // Any exception while tracking, a failed cast of the application
                            // included, ends in a generic dialog instead of escaping the listener.
                            try {
                                String eventAction = state ? "Power on" : "Power off";
                                //noinspection ConstantConditions
                                VolleyApplication app = (VolleyApplication) activity.getApplication();

                                app.getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Devices")
                                        .setAction(eventAction)
                                        .build());
                            } catch (Exception e) {
                                new MessageDialog(activity, "Error when fetching the data").show();
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures clear the progress indicator and show the generic server
                // error string.
                activity.setProgressBarIndeterminateVisibility(false);
                new MessageDialog(activity, activity.getString(R.string.server_error)).show();
            }

        });

        // Adding request to request queue
        VolleyApplication.getInstance().getRequestQueue().add(
                request
        );
    }

    private void setPowerIcon(ImageButton button, boolean iconState) {
        // true shows the power-on icon and false the power-off icon.
        button.setImageResource(iconState ? R.drawable.ic_power_on : R.drawable.ic_power_off);
    }

    private void setPowerButtonsVisibility(int visibility) {
        // Acts on the last bound row's labels only, since textViews is refilled on each bind.
        for (TextView text : textViews) {
            text.setVisibility(visibility);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Set on every bind, because a recycled view may still carry another row's selected
        // background.
        view.setBackgroundResource(
                selectedIds.contains(cursor.getLong(cursor.getColumnIndex("_id"))) ? R.drawable.item_device_selected : R.drawable.item_device_style);
        TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
        String deviceNameString = cursor.getString(cursor.getColumnIndex("name"));
        // Names over 15 characters become their first 12 plus "...". A 20-character name is
        // therefore shown as 15 characters.
        if (deviceNameString.length() > 15)
            deviceName.setText(deviceNameString.substring(0, 12) + "...");
        else
            deviceName.setText(deviceNameString);

        ArrayList<ImageButton> buttons = new ArrayList<>();
        buttons.add((ImageButton) view.findViewById(R.id.anc_img2));
        buttons.add((ImageButton) view.findViewById(R.id.anc_img3));
        buttons.add((ImageButton) view.findViewById(R.id.anc_img4));
        buttons.add((ImageButton) view.findViewById(R.id.anc_img5));
        textViews.clear();
        textViews.add((TextView) view.findViewById(R.id.txt2));
        textViews.add((TextView) view.findViewById(R.id.txt3));
        textViews.add((TextView) view.findViewById(R.id.txt4));
        textViews.add((TextView) view.findViewById(R.id.txt5));
        // All four buttons and labels start hidden. Only the third and fourth buttons are then
        // shown, as off and on.
        for (ImageButton button : buttons) {
            button.setVisibility(View.GONE);
        }
        setPowerButtonsVisibility(View.GONE);


        // Captured as final so each click listener sends the id of the row it was bound with.
        final long groupId = cursor.getLong(cursor.getColumnIndex("_id"));

        // Index 2 (anc_img4) serves as the off button and index 3 (anc_img5) as the on button.
        ImageButton offButton = buttons.get(2);
        setPowerIcon(offButton, false);
        offButton.setVisibility(View.VISIBLE);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPowerCommand(groupId, false);
            }
        });

        ImageButton onButton = buttons.get(3);
        onButton.setVisibility(View.VISIBLE);
        setPowerIcon(onButton, true);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPowerCommand(groupId, true);
            }
        });

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bindView runs for recycled and new views alike, so its buttons and listeners are rebuilt on
        // every call.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View v;
        // A view is inflated only when the list offers none for reuse.
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }
        bindView(v, mContext, mCursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached; the list attaches it
        // itself.
        return LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
    }
}
