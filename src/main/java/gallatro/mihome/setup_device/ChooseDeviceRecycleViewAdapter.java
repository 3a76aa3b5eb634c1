/*
 * Shows device-type tiles in a RecyclerView, built from a list of type strings that is padded with
 * empty strings until its length is a multiple of four. Each tile is half the parent's width. Its
 * name and image come from Device, looked up by the type string. When Gateway reports no gateway,
 * every tile except "wifiplug" is dimmed and made unclickable. Taps go from the ViewHolder to the
 * listener given to setClickListener, which receives the adapter position.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import db.entities.Device;
import db.entities.Gateway;

import gallatro.mihome.R;

import java.util.ArrayList;

public class ChooseDeviceRecycleViewAdapter extends RecyclerView.Adapter<ChooseDeviceRecycleViewAdapter.ViewHolder> {

    private ArrayList<String> data;
    private LayoutInflater inflater;
    private ChooseDeviceRecycleViewAdapter.ItemClickListener clickListener;
    private Context context;

    // data is passed into the constructor; it is padded with empty entries to a multiple of 4
    public ChooseDeviceRecycleViewAdapter(Context context, ArrayList<String> data) {
        this.inflater = LayoutInflater.from(context);
        // The padding changes the caller's list, since that same object is stored. Example: 5
        // entries give remainder 1, so 3 empty strings are added and the list grows to 8.
        int remainder = data.size() % 4;
        if (remainder != 0) {
            for (int i = 0; i < (4 - remainder); i++) {
                data.add("");
            }
        }

        this.context = context;
        this.data = data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.chooseDeviceText);
            imageView = itemView.findViewById(R.id.chooseDeviceImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are dropped when no listener has been set; getAdapterPosition reports where
            // the holder sits at the time of the tap.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    @NonNull
    @Override
    public ChooseDeviceRecycleViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.choosedevice_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The width is read from the parent when the item is inflated, so two items fill the
        // parent's width.
        layoutParams.width = (int)(parent.getWidth() * 0.5);
        view.setLayoutParams(layoutParams);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder1, int position) {
        String device = data.get(position);
        holder1.textView.setText(Device.getDisplayNameForDeviceType(device, context));
        holder1.imageView.setImageDrawable(Device.getDisplayImageForDeviceType(device, context));
        // Padding entries are empty strings, so they are dimmed too when there is no gateway.
        // setClickable(false) comes after the constructor's setOnClickListener, which would
        // otherwise leave the view clickable.
        if (!Gateway.thereIsAGateway() && !device.equals("wifiplug")) {
            holder1.itemView.setAlpha(0.5f);
            holder1.itemView.setClickable(false);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions are always below data.size(), so each row gets its own view type, and
        // RecyclerView only reuses a holder at the position it was created for.
        return position > data.size() ? data.size() - 1 : position;
    }

    // allows clicks events to be caught
    public void setClickListener(ChooseDeviceRecycleViewAdapter.ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // implemented by the caller to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
