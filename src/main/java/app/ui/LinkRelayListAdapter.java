/*
 * Lists items that mix String section headers with Device2 relays, and picks one of three row
 * layouts for each item: a header, a relay that is free or already linked to the thermostat
 * relayId, or a relay controlled by another thermostat that also shows that thermostat's name.
 * Names are cut to 15 characters. The selected row, whose position comes from the hosting
 * LinkRelay activity, shows a tick and a tap hint.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gallatro.mihome.R;
import gallatro.mihome.device.LinkRelay;

import java.util.ArrayList;

import app.device.Device2;
import app.device.DeviceDao;
import helpers.FontLoader;

/**
 * ListView (text based) adapter to show Linked
 * relay points to a single thermostat.
 *
 */
public class LinkRelayListAdapter extends BaseAdapter {
    private Activity activity;
    private Context context;
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    /**
     * Id of the thermostat being linked; relays it controls use the plain row layout.
     */
    private int relayId;


    /**
     * The Activity must be a LinkRelay, because updateSelection casts it to read the selected
     * position.
     */
    public LinkRelayListAdapter(Activity a, Context c, ArrayList<Object> list, int id) {
        activity = a;
        items = list;
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        relayId = id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // String items are headers; every other item is cast to Device2.
        if (items.get(position) instanceof String) {
            return 1;
        } else {
            // A controllingThermostatId above 0 that differs from relayId means another thermostat
            // controls this relay.
            if (((Device2) items.get(position)).controllingThermostatId > 0
                    && ((Device2) items.get(position)).controllingThermostatId != relayId) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three types above, so that recycled views are only handed to rows with
        // the same layout.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view from recycling so inflate a new one
        if (convertView == null) {
            // A recycled convertView already has the layout for this type, so a new one is
            // inflated only when none is given.
            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.link_relay_list_element, null);
                    break;

                case 1:
                    convertView = inflater.inflate(R.layout.linked_relay_list_header, null);
                    break;

                case 2:
                    convertView = inflater.inflate(R.layout.linked_relay_list_element, null);
                    break;
            }
        }

        //Apply text to view
        Typeface sansation_light = FontLoader.load("fonts/Sansation_Light.ttf", context);

        // Type 2 falls through into case 0, so it fills the thermostat title and then the relay
        // title and selection it shares with type 0; case 1 headers are returned unchanged.
        switch (getItemViewType(position)) {
            case 2:
                TextView thermostatTitleTv = (TextView) convertView.findViewById(R.id.thermostat_title_tv);
                String thermostatName = DeviceDao.getDeviceByDeviceId(
                        ((Device2) items.get(position)).controllingThermostatId).name;
                thermostatTitleTv.setTypeface(sansation_light);
                thermostatTitleTv.setText(truncate(thermostatName, 15));
            case 0:
                TextView relayTitleTv = (TextView) convertView.findViewById(R.id.relay_title_tv);
                String relayName = ((Device2) items.get(position)).name;
                relayTitleTv.setTypeface(sansation_light);
                relayTitleTv.setText(truncate(relayName, 15));

                updateSelection(convertView, position);

            case 1:
                return convertView;
        }
        return convertView;
    }

    private void updateSelection(View convertView, int position) {
        Typeface sansation_regular = FontLoader.load("fonts/Sansation_Regular.ttf", context);
        int selection = ((LinkRelay) activity).getSelectedPosition();
        // Selection is matched by list position, so header rows count toward it.
        int selected = position == selection ? 1 : 0;

        TextView tapHintTv = (TextView) convertView.findViewById(R.id.tap_hint_tv);
        tapHintTv.setTypeface(sansation_regular);
        tapHintTv.setVisibility(selected == 0 ? View.GONE : View.VISIBLE);

        ImageView selectIv = (ImageView) convertView.findViewById(R.id.select_iv);
        int tick = selected != 0 ? R.drawable.nest_select_tick : R.drawable.unselected;
        selectIv.setImageDrawable(context.getResources().getDrawable(tick));
    }

    private String truncate(String text, int length) {
        if (text.length() > length) {
            // Keeps the result at exactly length characters including the ellipsis; for example, a
            // 20-character name with length 15 becomes its first 12 characters plus "...".
            return text.substring(0, length - 3).concat("...");
        }

        return text;
    }
}
