/*
 * Feeds device-type tiles to a RecyclerView, four to a page. The constructor pads the type list
 * with blank entries, and each tile shows the name and icon that Device2 gives for its type. A tap
 * is passed, with its adapter position, to the listener set through setOnDeviceClickListener.
 * Tiles other than "wifiplug" are dimmed and made unclickable when Gateway.hasNonWifiPlugGateway()
 * returns false.
 */
package gallatro.mihome.setup_device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gallatro.mihome.R;

import java.util.ArrayList;

import app.device.Device2;
import app.device.Gateway;

public class ChooseDeviceAdapter extends RecyclerView.Adapter<ChooseDeviceAdapter.ChooseDeviceHolder> {
	private ArrayList<String> deviceTypes;
	private LayoutInflater inflater;
	private OnDeviceClickListener listener;
	private Context context;

	public ChooseDeviceAdapter(Context context, ArrayList<String> deviceTypes) {
		inflater = LayoutInflater.from(context);

		// pad the list so every page of four is full
		int remainder = deviceTypes.size()%4;
		if (remainder != 0) {
			for (int i = 0; i < 4 - remainder; i++) {
				deviceTypes.add("");
			}
		}

		this.context = context;
		this.deviceTypes = deviceTypes;
	}

	@Override
	public int getItemCount() {
		return deviceTypes.size();
	}

	@Override
	public int getItemViewType(int i) {
		// Each valid position is its own view type, so a holder is reused only at the same
		// position.
		return i > deviceTypes.size() ? deviceTypes.size() - 1 : i;
	}

	@Override
	public void onBindViewHolder(ChooseDeviceHolder holder, int position) {
		String deviceType = deviceTypes.get(position);
		holder.label.setText(Device2.getDeviceTypeName(deviceType, context));
		holder.icon.setImageDrawable(Device2.getDeviceIcon(deviceType, context));

		// Blank padding entries are dimmed under the same rule, since they are not "wifiplug".
		if (!Gateway.hasNonWifiPlugGateway() && !deviceType.equals("wifiplug")) {
			holder.itemView.setAlpha(0.5f);
			holder.itemView.setClickable(false);
		}
	}

	@Override
	public ChooseDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.choosedevice_item, parent, false);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Half the parent's width puts two tiles side by side, so a two-row grid shows four at
		// once.
		layoutParams.width = (int) (parent.getWidth() * 0.5);
		view.setLayoutParams(layoutParams);

		ChooseDeviceHolder holder = new ChooseDeviceHolder(view);

		return holder;
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		this.listener = listener;
	}

	public class ChooseDeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView label;
		ImageView icon;

		public ChooseDeviceHolder(View view) {
			super(view);
			label = (TextView) view.findViewById(R.id.chooseDeviceText);
			icon = (ImageView) view.findViewById(R.id.chooseDeviceImage);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onDeviceClick(v, getAdapterPosition());
			}
		}
	}

	public interface OnDeviceClickListener {
		void onDeviceClick(View v, int position);
	}
}
