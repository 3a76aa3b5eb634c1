/*
 * Binds geofence trigger rows from a cursor. Each row loads its Trigger by _id and shows its
 * description with either a leaving or a returning icon. Rows whose id is in selectedIds get the
 * selected background.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import gallatro.mihome.R;

import app.device.Trigger;

import java.util.Set;

@SuppressWarnings("deprecation")
public class GeolocationCursorAdapter extends CursorAdapter {
    private Set<Long> selectedIds;

    public GeolocationCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedIds) {
        super(context, c, autoRequery);
        this.selectedIds = selectedIds;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long triggerId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Set on every bind, so a recycled view drops a highlight left by an earlier row.
        view.setBackgroundResource(selectedIds.contains(triggerId) ? R.drawable.item_device_selected : R.drawable.item_device_style);
        Trigger trigger = Trigger.findById(cursor.getLong(cursor.getColumnIndex("_id")));
        ImageView manage = (ImageView) view.findViewById(R.id.geoImg);
        TextView geo = (TextView) view.findViewById(R.id.geoText);
        int fontColor;
        // A returningDistance of exactly 0 marks a leaving trigger in gray. Any other value is
        // treated as returning and uses the main colour.
        if (trigger.returningDistance == 0) {
            manage.setImageResource(R.drawable.ic_geo_leaving);
            fontColor = context.getResources().getColor(R.color.gray);
        } else {
            manage.setImageResource(R.drawable.ic_geo_returning);
            fontColor = context.getResources().getColor(R.color.main_colour);
        }
        geo.setTextColor(fontColor);
        geo.setText(trigger.getDescription());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cursor validity and position are checked before binding, so bindView always reads the
        // row for this position.
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }

        // bindView runs for recycled and new views alike, so it must set every view state it touches on
        // each call.
        bindView(v, mContext, mCursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached.
        return LayoutInflater.from(context).inflate(R.layout.item_geolocation, parent, false);
    }
}
