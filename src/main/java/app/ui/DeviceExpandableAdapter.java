/*
 * Shows a four-socket device as four expandable groups, one per socket, and each group opens into
 * four action rows: name, timers, triggers and geofencing. loadData runs at construction and after
 * each notifyDataSetChanged. It caches the device record and two per-socket count maps keyed by
 * socket number 1 to 4. Group and child views turn a position into a socket number by adding one.
 * Group rows show the socket's label and a filled square marking its place. Their ON and OFF
 * switches pass power commands to the supplied Device, along with the record's rowId.
 */
package app.ui;

import adapters.SwitchButton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gallatro.mihome.R;
import gallatro.mihome.device.Device;

import java.util.HashMap;
import java.util.Locale;

import app.device.Device2;
import app.device.DeviceDao;
import app.device.Timer2;
import app.device.Trigger;

public class DeviceExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Device device;
    /**
     * Single id behind all three lookups in loadData: the device record and both count maps.
     */
    private long groupId;
    /**
     * Source of socket1Label to socket4Label, read by both group and child rows, and of the rowId
     * sent with power commands.
     */
    private Device2 deviceRecord;
    /**
     * Socket number to geofence count; a socket with no entry shows no badge on its geofencing
     * row.
     */
    private HashMap<Integer, Integer> geofenceCounts;
    /**
     * Socket number to timer count, read the same way as geofenceCounts for the timers row.
     */
    private HashMap<Integer, Integer> timerCounts;

    public DeviceExpandableAdapter(Context context, long groupId, Device device) {
        this.context = context;
        this.groupId = groupId;
        this.device = device;
        loadData();
    }

    /**
     * Replaces all three cached values together, so labels and badges come from the same load.
     */
    private void loadData() {
        deviceRecord = DeviceDao.getDeviceById(groupId);
        geofenceCounts = Trigger.countBySocket(groupId);
        timerCounts = Timer2.countBySocket(groupId);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No child objects are exposed; getChildView builds each row from its two positions alone.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups (every group has children 0 to 3), which is why
        // hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        // A new row is inflated and its four views looked up once, then stored as the tag so
        // recycled rows skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_device_action, null);
            holder = new ChildViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.item_device_action_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.item_device_action_subtitle);
            holder.badge = (TextView) convertView.findViewById(R.id.item_device_action_badge);
            holder.indicator = (ImageView) convertView.findViewById(R.id.item_device_action_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        Integer badgeCount;
        // Rows are fixed by position: 0 name, 1 timers, 2 triggers, 3 geofencing. Any other
        // position is blanked.
        switch (childPosition) {
            case 0: {
                String currentNickname = null;
                // The socket number is groupPosition + 1, so group 2 reads socket3Label. A number
                // outside 1 to 4 leaves the label null.
                switch (groupPosition + 1) {
                    case 1: currentNickname = deviceRecord.socket1Label; break;
                    case 2: currentNickname = deviceRecord.socket2Label; break;
                    case 3: currentNickname = deviceRecord.socket3Label; break;
                    case 4: currentNickname = deviceRecord.socket4Label; break;
                }

                // A null label falls back to "Socket N", so group 0 with no label reads "Socket
                // 1".
                holder.title.setText(currentNickname == null ? "Socket " + (groupPosition + 1) : currentNickname);
                holder.subtitle.setText(context.getText(R.string.name_hint));
                // Every branch sets badge visibility, since a recycled row may still show a badge
                // from a timers or geofencing row.
                holder.badge.setVisibility(View.INVISIBLE);
                holder.indicator.setImageResource(R.drawable.ic_name);
                break;
            }
            case 1:
                holder.title.setText(context.getText(R.string.timers));
                holder.subtitle.setText(context.getText(R.string.timers_hint));
                holder.indicator.setImageResource(R.drawable.ic_timers);

                // A missing key hides the badge. Any stored value, zero included, is shown. For
                // example, an entry 2 → 3 puts "3" on group 1's timers row.
                badgeCount = timerCounts.get(groupPosition + 1);
                if (badgeCount != null) {
                    holder.badge.setVisibility(View.VISIBLE);
                    // Formatted with the default locale, so the digits follow the user's locale
                    // settings.
                    holder.badge.setText(String.format(Locale.getDefault(), "%d", badgeCount));
                } else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }

                break;
            case 2:
                holder.title.setText(context.getText(R.string.triggers));
                holder.subtitle.setText(context.getText(R.string.triggers_hint));
                holder.badge.setVisibility(View.INVISIBLE);
                holder.indicator.setImageResource(R.drawable.pink_triggers);
                break;
            case 3:
                holder.title.setText(context.getText(R.string.geofencing));
                holder.subtitle.setText(context.getText(R.string.geofencing_hint));
                holder.indicator.setImageResource(R.drawable.ic_geolocation);

                // Same lookup as the timers badge, but against the geofence counts.
                badgeCount = geofenceCounts.get(groupPosition + 1);
                if (badgeCount != null) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setText(String.format(Locale.getDefault(), "%d", badgeCount));
                } else {
                    holder.badge.setVisibility(View.INVISIBLE);
                }

                break;
            default:
                // Clears every field, so a recycled row shows nothing left over if more children
                // than the four handled cases are ever reported.
                holder.title.setText("");
                holder.subtitle.setText("");
                holder.badge.setVisibility(View.INVISIBLE);
                holder.indicator.setImageDrawable(null);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Must stay in step with the four cases in getChildView; a larger count would reach the
        // blank default branch.
        return 4;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // One group per socket; the label switches in both view methods handle socket numbers 1 to
        // 4 only.
        return 4;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final int socketNumber = groupPosition + 1;
        final GroupViewHolder holder;

        if (convertView == null) {
            // This DeviceExpandableAdapter never changes layout (same type of element
            // displayed over and over) so we can reuse the same view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Switch setup runs only here at inflation, so a recycled row keeps the ON and OFF
            // configuration it got then.
            convertView = inflater.inflate(R.layout.item_fourgang_socket, null);
            holder = new GroupViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_fourgang_socket_name);
            holder.switchOn = (SwitchButton) convertView.findViewById(R.id.item_fourgang_socket_switch_on);
            holder.switchOff = (SwitchButton) convertView.findViewById(R.id.item_fourgang_socket_switch_off);
            holder.switchOn.setup("ON", R.drawable.on_selected_button_notext, R.drawable.legacy_button_notext, false, true);
            holder.switchOff.setup("OFF", R.drawable.off_selected_button_notext, R.drawable.legacy_button_notext, true, true);
            holder.square1 = convertView.findViewById(R.id.item_fourgang_socket_square_1);
            holder.square2 = convertView.findViewById(R.id.item_fourgang_socket_square_2);
            holder.square3 = convertView.findViewById(R.id.item_fourgang_socket_square_3);
            holder.square4 = convertView.findViewById(R.id.item_fourgang_socket_square_4);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String currentNickname = null;
        switch (socketNumber) {
            case 1: currentNickname = deviceRecord.socket1Label; break;
            case 2: currentNickname = deviceRecord.socket2Label; break;
            case 3: currentNickname = deviceRecord.socket3Label; break;
            case 4: currentNickname = deviceRecord.socket4Label; break;
        }

        holder.name.setText(currentNickname == null ? "Socket " + socketNumber : currentNickname);
        // Exactly one of the four squares is filled to mark this row's socket. Socket 3 fills
        // square3 and borders squares 1, 2 and 4.
        holder.square1.setBackgroundResource(socketNumber == 1 ? R.drawable.fourgang_fill : R.drawable.fourgang_border);
        holder.square2.setBackgroundResource(socketNumber == 2 ? R.drawable.fourgang_fill : R.drawable.fourgang_border);
        holder.square3.setBackgroundResource(socketNumber == 3 ? R.drawable.fourgang_fill : R.drawable.fourgang_border);
        holder.square4.setBackgroundResource(socketNumber == 4 ? R.drawable.fourgang_fill : R.drawable.fourgang_border);
        // Listeners are replaced on every bind, so a recycled row sends commands for the socket it
        // now shows rather than its earlier one.
        holder.switchOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both switches are disabled before the command goes out, so a second tap cannot
                // be sent while this one is pending.
                holder.switchOn.setEnabled(false);
                holder.switchOff.setEnabled(false);
                holder.switchOn.showProgress();
                // The on switch goes first and the off switch second. Here the clicked view is the
                // on switch, and the state is true.
                device.sendPowerCommand(deviceRecord.rowId, view, holder.switchOff, socketNumber, true);
            }
        });

        holder.switchOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.switchOff.setEnabled(false);
                holder.switchOn.setEnabled(false);
                holder.switchOff.showProgress();
                // Same argument order as the ON listener: the on switch, then the clicked off
                // switch, with state false.
                device.sendPowerCommand(deviceRecord.rowId, holder.switchOn, view, socketNumber, false);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base notification runs first and loadData second, so the fresh record and counts are
        // in place once this method returns.
        super.notifyDataSetChanged();
        loadData();
    }

    /**
     * Views of one group row, created at inflation and kept as the row's tag.
     */
    private static class GroupViewHolder {
        TextView name;
        SwitchButton switchOn, switchOff;
        View square1, square2, square3, square4;
    }

    /**
     * Views of one action row, kept as its tag the same way.
     */
    private static class ChildViewHolder {
        TextView title, subtitle, badge;
        ImageView indicator;
    }
}
