/*
 * Fills each nest_list_element row from a cursor with name and structure_name columns and an
 * optional deviceType column. When the hosting activity is NestDevices, the row shows the
 * selectable layout: name, location, a device-type icon, and a tick plus tap hint on the position
 * that activity reports as selected. For any other activity, the row shows a single detail line of
 * name and structure instead. Both names are truncated to 15 characters in the selectable layout.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import gallatro.mihome.R;
import gallatro.mihome.nest.NestDevices;

import java.util.ArrayList;

import helpers.FontLoader;

/**
 * Adapter for NestDevice list.
 *
 */
public class NestDeviceCursorAdapter extends CursorAdapter {
    private ArrayList<TextView> titleViews = new ArrayList<TextView>();
    private Context context;
    private Activity activity;

    public NestDeviceCursorAdapter(Context context, Cursor cursor, boolean autoRequery,
                                   Activity activity) {
        super(context, cursor, autoRequery);
        this.context = context;
        this.activity = activity;
    }

    /**
     * Thermostats get an empty structure name, so their location line is blank and their detail
     * line ends in " | ".
     */
    private String getStructureName(Cursor cursor) {
        return isThermostat(cursor)
                ? ""
                : cursor.getString(cursor.getColumnIndex("structure_name"));
    }

    private String getDeviceName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("name"));
    }

    /**
     * The column index is checked first, so cursors without a deviceType column count as
     * non-thermostats.
     */
    private boolean isThermostat(Cursor cursor) {
        return cursor.getColumnIndex("deviceType") != -1
                && cursor.getString(cursor.getColumnIndex("deviceType")).equals("thermostat");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        View selectNestDeviceRl = view.findViewById(R.id.selectNestDeviceRl);
        View nestDevicesDetailsRl = view.findViewById(R.id.NestDevicesDetailsRl);
        View divider3 = view.findViewById(R.id.divider3);
        TextView nestNameTv = (TextView) view.findViewById(R.id.nest_title_tv);
        TextView nestLocationTv = (TextView) view.findViewById(R.id.nest_subtitle_tv);
        TextView tapHintTv = (TextView) view.findViewById(R.id.tap_hint_tv);
        ImageView selectIv = (ImageView) view.findViewById(R.id.select_iv);
        ImageView nestLogeIv = (ImageView) view.findViewById(R.id.nest_logo_iv);

        // All four icons are loaded on every bind, whichever branch uses them.
        Drawable tickIcon = context.getResources().getDrawable(R.drawable.nest_select_tick);
        Drawable unselectIcon = context.getResources().getDrawable(R.drawable.unselected);
        Drawable thermostatIcon = context.getResources().getDrawable(R.drawable.ic_thermostat);
        Drawable nestIcon = context.getResources().getDrawable(R.drawable.nest_device);

        Typeface sansation_light = FontLoader.load("fonts/Sansation_Light.ttf", this.context);
        Typeface sansation_regular = FontLoader.load("fonts/Sansation_Regular.ttf", this.activity);

        // The hosting activity decides the mode: only NestDevices gets the selectable layout, and
        // the unused section is hidden with GONE.
        if (this.activity instanceof NestDevices) {
            //Set visibilities etc
            String structureName = getStructureName(cursor);
            String deviceName = getDeviceName(cursor);
            nestLocationTv.setTypeface(sansation_light);
            nestLocationTv.setText(truncate(structureName, 15));
            nestNameTv.setTypeface(sansation_light);
            nestNameTv.setText(truncate(deviceName, 15));
            selectNestDeviceRl.setVisibility(View.VISIBLE);
            nestDevicesDetailsRl.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);

            //Check if is currently selected device
            boolean currentDevice = cursor.getPosition()
                    == ((NestDevices) this.activity).getSelectedPosition();
            tapHintTv.setTypeface(sansation_regular);
            // Only the row whose cursor position equals the selected position from NestDevices
            // shows the tap hint and tick; the match is by cursor order, not by device id.
            tapHintTv.setVisibility(currentDevice ? View.VISIBLE : View.GONE);

            //Get select tick or non selected circle
            selectIv.setImageDrawable(currentDevice ? tickIcon : unselectIcon);

            //Check device type
            if (isThermostat(cursor)) {
                // Thermostats get the thermostat icon, and all other devices get the generic one.
                nestLogeIv.setImageDrawable(thermostatIcon);
            } else {
                nestLogeIv.setImageDrawable(nestIcon);
            }


        } else {
            selectNestDeviceRl.setVisibility(View.GONE);
            nestDevicesDetailsRl.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);
            TextView nestsLinkedTv = (TextView) view.findViewById(R.id.nestsLinkedTv);
            nestsLinkedTv.setTypeface(sansation_regular);
            // For example, a non-thermostat named Hallway in structure Home reads "Hallway |
            // Home"; neither name is truncated here.
            nestsLinkedTv.setText(getDeviceName(cursor) + " | " + getStructureName(cursor));

        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating against parent without attaching lets the parent's layout params apply, while
        // the list adds the row itself.
        View v = inflater.inflate(R.layout.nest_list_element, parent, false);
        return v;
    }

    private String truncate(String text, int length) {
        // Keeps the result at exactly length characters; for example, a 20-character name with
        // length 15 becomes its first 12 characters plus "...".
        if (text.length() > length) {
            return text.substring(0, length - 3).concat("...");
        }

        return text;
    }
}
