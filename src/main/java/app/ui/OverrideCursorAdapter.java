/*
 * Shows each override row of a cursor in nest_override_element. The row's _id picks a highlighted
 * background when it is in selectedIds. Its override_id loads a NestOverride through NestDao,
 * whose on and off times, active days and target temperature fill the labels. getView repeats the
 * checks CursorAdapter makes, positions the cursor, reuses any convertView and then binds it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import gallatro.mihome.R;

import java.util.ArrayList;
import java.util.Set;

import app.device.NestDao;
import app.device.NestOverride;
import helpers.FontLoader;

public class OverrideCursorAdapter extends CursorAdapter {
    private ArrayList<TextView> titleViews = new ArrayList<TextView>();
    /**
     * Held by reference, so ids the caller adds or removes show up the next time a row is bound.
     */
    private Set<Long> selectedIds;
    private Context context;
    private Activity activity;

    public OverrideCursorAdapter(Context context, Cursor cursor, boolean autoRequery,
                                 Set<Long> selectedIds, Activity activity) {
        super(context, cursor, autoRequery);
        this.context = context;
        this.selectedIds = selectedIds;
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //set 'selected' style
        view.setBackgroundResource(selectedIds.contains(
                cursor.getLong(cursor.getColumnIndex("_id")))
                ? R.drawable.item_device_selected
                : R.drawable.item_device_style);
        //set text
        ((TextView) view.findViewById(R.id.infoLabel)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this.context));
        ((TextView) view.findViewById(R.id.timeLabel)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this.context));
        ((TextView) view.findViewById(R.id.daysLabel)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this.context));
        ((TextView) view.findViewById(R.id.temperature)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this.context));
        // Each bind does a separate lookup by override_id, and the label text comes from that
        // object rather than from other cursor columns.
        NestOverride override = NestDao.findOverrideByOverrideId(cursor.getInt(cursor.getColumnIndex("override_id")));
        ((TextView) view.findViewById(R.id.timeLabel)).setText(override.onTime + " to " + override.offTime);

        //set days
        String days = "";
        // All seven days give "Everyday". Otherwise abbreviations are appended in Monday-to-Sunday
        // order, each with a trailing space: Monday and Friday give "Mon Fri ", and no days give
        // an empty label.
        if (override.monday && override.sunday
                && override.tuesday && override.wednesday
                && override.thursday && override.friday
                && override.saturday) {
            days = "Everyday";
        } else {
            if (override.monday) {
                days += "Mon ";
            }
            if (override.tuesday) {
                days += "Tue ";
            }
            if (override.wednesday) {
                days += "Wed ";
            }
            if (override.thursday) {
                days += "Thu ";
            }
            if (override.friday) {
                days += "Fri ";
            }
            if (override.saturday) {
                days += "Sat ";
            }
            if (override.sunday) {
                days += "Sun ";
            }
        }
        ((TextView) view.findViewById(R.id.daysLabel)).setText(days);

        ((TextView) view.findViewById(R.id.temperature)).setText(override.targetTemperature + " ℃");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.nest_override_element, parent, false);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rejects calls while the adapter has no valid cursor.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Moves the shared cursor to this row before newView and bindView read from it.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        // There is only one row layout, so any recycled view can be rebound as it is.
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);

        } else {
            v = convertView;
        }
        bindView(v, mContext, mCursor);
        return v;
    }
}
