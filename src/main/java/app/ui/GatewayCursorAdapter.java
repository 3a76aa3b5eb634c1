/*
 * Binds gateway rows from a cursor and hides rows whose device_id belongs to a Wi-Fi plug gateway.
 * Each visible row shows the gateway's name and last-seen text, in red when it is offline. Ids in
 * selectedIds get the selected highlight, and other rows get a fresh copy of the background
 * captured when a row was inflated. In selectable mode the icon and last-seen line are hidden. The
 * row at the hosting activity's selected index gets the selected indicator and a bold font; the
 * host must then be a Gateways activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gallatro.mihome.R;
import gallatro.mihome.setup_gateway.Gateways;

import app.device.Gateway;
import app.device.GatewayDao;

import helpers.FontLoader;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings("deprecation")
public class GatewayCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter {
    /**
     * When true, rows act as a pick list driven by the hosting activity's selected index.
     */
    private boolean selectable = false;
    private Context context;
    private Set<Long> selectedIds;
    private ArrayList<TextView> textViews = new ArrayList<>();
    private Activity activity;
    /**
     * Constant state of the layout's own background, saved in newView so unselected rows can each
     * get a new copy.
     */
    private Drawable.ConstantState defaultBackground;

    public GatewayCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedIds, Activity activity, boolean selectable) {
        super(context, c, autoRequery);
        this.context = context;
        this.selectedIds = selectedIds;
        this.activity = activity;
        this.selectable = selectable;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Hidden rows return early, so none of their other views are updated.
        boolean visible = !GatewayDao.isWifiPlugGateway(cursor.getLong(cursor.getColumnIndex("device_id")));
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;

        long gatewayId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (selectedIds.contains(gatewayId))
            view.setBackgroundResource(R.drawable.item_device_selected);
        else
            view.setBackgroundDrawable(defaultBackground != null ? defaultBackground.newDrawable(context.getResources()) : null);

        TextView gatewayNameTextView = (TextView) view.findViewById(R.id.gateway_name_tv);
        TextView gatewayLastSeenTextView = (TextView) view.findViewById(R.id.gateway_last_seen_tv);

        // Name and status come from the Gateway record, not from the cursor columns.
        Gateway gateway = Gateway.findById(gatewayId);
        String gatewayName = gateway.name;
        if (gatewayName.length() > 15)
            gatewayNameTextView.setText(gatewayName.substring(0, 12) + "...");
        else
            gatewayNameTextView.setText(gatewayName);

        gatewayLastSeenTextView.setText("Last seen: " + gateway.describeLastSeen());
        // Black when online and red when offline, matching the alert icon below.
        gatewayLastSeenTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, !gateway.isOffline() ? R.color.black : R.color.red));

        if (selectable) {
            ((ImageView) view.findViewById(R.id.gateway_iv)).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.gateway_last_seen_tv)).setVisibility(View.GONE);

            // Select the only one as default
            if (getCount() == 1) {
                ((RelativeLayout) view.findViewById(R.id.gateway_selected_iv)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.gateway_name_tv)).setTypeface(FontLoader.load("fonts/Sansation_Bold.ttf", this.context));
            }

            // Only the row whose cursor position equals the activity's selected index keeps the
            // indicator and bold font. Every other row is reset to regular, which recycled views
            // need.
            if (cursor.getPosition() == ((Gateways) activity).getSelectedIndex()  ) {
                ((RelativeLayout) view.findViewById(R.id.gateway_selected_iv)).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.gateway_name_tv)).setTypeface(FontLoader.load("fonts/Sansation_Bold.ttf", this.context));
            } else {
                ((RelativeLayout) view.findViewById(R.id.gateway_selected_iv)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.gateway_name_tv)).setTypeface(FontLoader.load("fonts/Sansation_Regular.ttf", this.context));
            }

            // The alert icon is shown only for offline gateways, and only in selectable mode.
            view.findViewById(R.id.imageview_gateway_alert).setVisibility(!gateway.isOffline() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gateway, parent, false);
        // Saved from the latest inflation; bindView uses it to restore unselected rows.
        if (view.getBackground() != null)
            defaultBackground = view.getBackground().getConstantState();
        return view;
    }


}
