/*
 * Shows timer rows from a database cursor, picking one of three row layouts from each row's "type"
 * column. Each row is bound by loading its Timer2 record through the row's "_id". newView chooses
 * the layout, getView decides whether a recycled view fits the row's kind, and bindView fills the
 * icon, labels and colours. Selection highlighting reads a set of ids handed in by the caller and
 * kept by reference, so changes to that set show on the next bind.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import gallatro.mihome.R;

import java.util.Set;

import app.device.Timer2;

/**
 * Cursor adapter for listing timers.
 */
public class TimerCursorAdapter extends CursorAdapter {

    /**
     * Kept by reference, not copied; bindView checks it for each row's id.
     */
    private Set<Long> selectedIds;

    public TimerCursorAdapter(Context context, Cursor cursor,boolean autoRequery,Set<Long>selectedIds) {
        super(context, cursor, autoRequery);
        this.selectedIds = selectedIds;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        if (selectedIds.contains(id)) {
            view.setBackgroundResource(R.drawable.item_device_selected);
        } else {
            view.setBackgroundResource(R.drawable.item_device_style);
        }

        // Loads the full timer by id for its type, value and labels; the cursor supplies only the
        // id here.
        Timer2 timersdevice = Timer2.findById(cursor.getLong(cursor.getColumnIndex("_id")));

        ImageView imgV = (ImageView) view.findViewById(R.id.imageview_timer_pointeron);
        TextView text = (TextView) view.findViewById(R.id.timersText);

        // Reset before branching because a recycled view may still carry the gray colour set for
        // an off socket timer.
        text.setTextColor(ContextCompat.getColor(context, R.color.main_colour));

        // Socket timers use a single text line showing the on label; any type other than OFF
        // counts as on for both the icon and the colour.
        if (timersdevice.hasSocket()) {
            imgV.setImageResource(timersdevice.type != Timer2.PowerMode.OFF.getValue() ? R.drawable.ic_timers_on : R.drawable.ic_timers_off);
            text.setText(timersdevice.getOnLabel());

            text.setTextColor(ContextCompat.getColor(context,
                    timersdevice.type != Timer2.PowerMode.OFF.getValue() ? R.color.main_colour : R.color.gray));

        } else {
            if(timersdevice.type == Timer2.PowerMode.ON.getValue()) {
                imgV.setImageResource(R.drawable.ic_timers_on);
                text.setText(timersdevice.getOnLabel());
            } else if(timersdevice.type == Timer2.PowerMode.OFF.getValue()) {
                imgV.setImageResource(R.drawable.ic_timers_off);
                text.setText(timersdevice.getOffLabel());
            } else if(timersdevice.type == Timer2.PowerMode.TEMPERATURE.getValue()) {

                // Temperature rows show "Off" for the value "0" and otherwise the value with a
                // degree suffix, with the days and the time in their own views.
                if(timersdevice.value.equals("0")) {
                    ((TextView)view.findViewById(R.id.temperatureText)).setText("Off");
                } else {
                    ((TextView)view.findViewById(R.id.temperatureText)).setText(timersdevice.value + " °C");
                }

                text.setText(timersdevice.describeDays());

                ((TextView)view.findViewById(R.id.hourText)).setText(timersdevice.formatTime(true));
            } else {
                text.setText(timersdevice.getOnLabel());

                // Other types show both labels when the layout has a second text view; without it
                // the row keeps only the on label.
                TextView temp = (TextView) view.findViewById(R.id.timers2Text);
                if(temp != null) temp.setText(timersdevice.getOffLabel());
                else return;
            }
        }
    }

    /**
     * Throws when mDataValid is false or mCursor cannot move to the position. Otherwise reuses
     * convertView or creates one with newView, then binds it with bindView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            View v;
            boolean temperatureRow = mCursor.getInt(mCursor.getColumnIndex("type")) == Timer2.PowerMode.TEMPERATURE.getValue();
            // A recycled view is reused only when its kind matches the row, judged by the
            // temperatureText view: temperature rows need it and other rows must not have it,
            // otherwise a new view is inflated.
            if (convertView == null || temperatureRow != (convertView.findViewById(R.id.temperatureText) != null)) {
                v = this.newView(mContext, mCursor, parent);
            } else {
                v = convertView;
            }

            this.bindView(v, mContext, mCursor);
            return v;
        }
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // ONOFF rows get item_timer_onoff, TEMPERATURE rows get item_programme, and every other
        // type gets item_timer.
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        View v = null;
        if(type == Timer2.PowerMode.ONOFF.getValue()) {
            v = inflater.inflate(R.layout.item_timer_onoff, parent, false);
        } else if(type == Timer2.PowerMode.TEMPERATURE.getValue()) {
            v = inflater.inflate(R.layout.item_programme, parent, false);
        } else v = inflater.inflate(R.layout.item_timer, parent, false);

        return v;
    }
}
