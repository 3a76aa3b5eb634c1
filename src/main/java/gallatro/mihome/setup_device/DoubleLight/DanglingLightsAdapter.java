/*
 * Adapts a list of DanglingLight items to the built-in two-line rows; setItems swaps the whole
 * list, and each row's id is the item's containerId.
 */
package gallatro.mihome.setup_device.DoubleLight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ChooseDoubleLightActivity: each double light with one side paired, by its name and the
 * side that is paired.
 */
public class DanglingLightsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<DanglingLight> items = new ArrayList<>();

    public DanglingLightsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only replaces the list, which is held, not copied; the caller must call notifyDataSetChanged
     * for a shown list to redraw.
     */
    public void setItems(ArrayList<DanglingLight> items) {
        this.items = items;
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
        return items.get(position).containerId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; every row uses the same layout, so any recycled
        // row fits.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        DanglingLight light = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(light.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(light.side);
        return view;
    }
}
