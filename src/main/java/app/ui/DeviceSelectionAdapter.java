/*
 * Lists devices from a cursor with a tick or an add icon per row, letting the user build a set of
 * device ids. The set is the caller's own, changed in place as icons are tapped, so getSelection
 * and the caller see the same object. Each bind loads the device record by the row's _id and keys
 * the selection by the record's deviceId.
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

import java.util.HashSet;
import java.util.Set;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Group2;

@SuppressWarnings("deprecation")
public class DeviceSelectionAdapter extends CursorAdapter {
    private Group2 group = null;
    /**
     * Replaced by the constructor's set, which is stored as given rather than copied.
     */
    private Set<Integer> selectedIds = new HashSet<>();

    public DeviceSelectionAdapter(Context context, Cursor c, boolean autoRequery, Group2 group, Set<Integer> selectedIds) {
        super(context, c, autoRequery);
        this.group = group;
        this.selectedIds = selectedIds;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ImageView tickImg = (ImageView) view.findViewById(R.id.tick);
        final ImageView addImg = (ImageView) view.findViewById(R.id.add);
        // The cursor's _id is a row id used to load the record. Selection is keyed by the record's
        // deviceId instead.
        final Device2 device = DeviceDao.getDeviceById(cursor.getLong(cursor.getColumnIndex("_id")));

        TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
        String deviceNameString = cursor.getString(cursor.getColumnIndex("name"));

        // Names over 15 characters are cut to 12 plus "...", for example 18 characters down to 15.
        if (deviceNameString.length() > 15) {
            deviceNameString = deviceNameString.substring(0, 12) + "...";
        }

        deviceName.setText(deviceNameString);
        // The icon comes from selectedIds, which starts as the group's members.
        if (selectedIds.contains(device.deviceId)) {
            tickImg.setVisibility(View.VISIBLE);
            addImg.setVisibility(View.GONE);
        }else{
            tickImg.setVisibility(View.GONE);
            addImg.setVisibility(View.VISIBLE);
        }

        // A tick tap deselects: it swaps the icons and removes the id if it is present.
        tickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImg.setVisibility(View.VISIBLE);
                tickImg.setVisibility(View.GONE);
                if (selectedIds.contains(device.deviceId)){
                    selectedIds.remove(device.deviceId);
                }
            }
        });
        // An add tap selects; a Set keeps one copy even if the same id is added twice.
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImg.setVisibility(View.GONE);
                tickImg.setVisibility(View.VISIBLE);
                selectedIds.add(device.deviceId);
            }
        });


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bindView runs for recycled and new views alike, so every icon and listener it sets is refreshed
        // on each call.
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
        bindView(v, mContext, mCursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_group_device, parent, false);
    }

    /**
     * Returns the live set, which later taps keep changing.
     */
    public Set<Integer> getSelection() {
        return this.selectedIds;
    }
}
