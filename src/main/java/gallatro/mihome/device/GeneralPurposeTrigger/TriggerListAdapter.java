/*
 * Backs a list view of general purpose triggers, turning each trigger into a row with an action
 * box, a device box and, for monitors, an event box. getView reads the adapter's list and looks up
 * devices through DeviceDataHelper to build the labels. The device type given at construction
 * chooses between the clicker and monitor layouts. The list is held by reference, so add, setData,
 * removeTriggers and update change what getCount and getView see, and none of them call
 * notifyDataSetChanged themselves.
 */
package gallatro.mihome.device.GeneralPurposeTrigger;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import db.entities.Device;
import db.entities.DeviceDataHelper;

import gallatro.mihome.R;

import java.util.ArrayList;

import utils.FontCache;

// this is the Adapter for the arraylist triggers that can display events and devices or actions and devices

public class TriggerListAdapter extends BaseAdapter {

	private ArrayList<GeneralPurposeTrigger> data = new ArrayList<GeneralPurposeTrigger>();
	private Context _context = null;
	Typeface fontRegular;
	int FONT_SIZE = 16;
	int FONT_SIZE_LARGE = 20;
	/**
	 * Only "clicker" selects the clicker layout in getView; any other value gets the monitor
	 * layout.
	 */
	private String devicetype;

	public TriggerListAdapter(ArrayList<GeneralPurposeTrigger> triglist,Context c,String devicetype) {
		super();
		// Keeps the caller's list itself rather than a copy, so changes made through either side
		// are shared.
		this.data = triglist;
		_context =  c;
		this.devicetype = devicetype;
		fontRegular = FontCache.get("fonts/Sansation_Regular.ttf",c);
     }
	 
	public void add(GeneralPurposeTrigger gpt) { // inserting new trigger
		data.add(gpt);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows instead of failing.
		if (data == null || data.isEmpty()) {
			return 0;
		}
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the trigger's own id, not from its position in the list.
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given and inflates the item layout only for new rows.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.layout_gptrigger_item, null);
		}
		
		GeneralPurposeTrigger currenttrigger = data.get(position);
		
		FontCache.get("fonts/Sansation_Regular.ttf", _context);

		// This view is always the ACTION box
		View act = (View) convertView.findViewById(R.id.action);
		if(devicetype.equals("clicker")){ //CLICKER
			setGroupView(act,currenttrigger.getActionLabel());
			act.findViewById(R.id.listViewImage).setVisibility(View.INVISIBLE);
			((ImageView)act.findViewById(R.id.events_icon)).setImageResource(R.drawable.pink_action);
		}else{//MONITOR
			
			setGroupView(act, currenttrigger.getActionLabel());
			act.findViewById(R.id.listViewImage).setVisibility(View.INVISIBLE);
			((ImageView)act.findViewById(R.id.events_icon)).setImageResource(R.drawable.pink_action);
		}
		
		// This view is always the DEVICE TRIGGERING
		View dev = (View) convertView.findViewById(R.id.device);
		// Clicker rows hide the event box and the device arrow and show the clicker arrow. They
		// also overwrite the action label set above with the target device's name: a target named
		// Lamp with socket 2 gives "Set Lamp: Socket " followed by that socket's name.
		if(devicetype.equals("clicker")){ //CLICKER
			Device triggered = DeviceDataHelper.getDevice(currenttrigger.getTargetID());
			convertView.findViewById(R.id.event).setVisibility(View.GONE);
			dev.findViewById(R.id.listViewImage).setVisibility(View.GONE);
			convertView.findViewById(R.id.clickerArrow).setVisibility(View.VISIBLE);
			setGroupView(dev,currenttrigger.getActionLabelForMonitor());
			// A target id with no stored device is shown as deleted instead of being dereferenced.
			if(triggered == null){
				setGroupView(act, "Target Device has been deleted");
			}else{
				setGroupView(act,"Set "+triggered.name+getSocketLabel(currenttrigger));
			}
		}else{//MONITOR
			View ev = (View) convertView.findViewById(R.id.event);
			setGroupView(ev,currenttrigger.getEventLabel());
			ev.findViewById(R.id.listViewImage).setVisibility(View.INVISIBLE);
			((ImageView)ev.findViewById(R.id.events_icon)).setImageResource(R.drawable.pink_devices);
			
			// Monitor rows name the device whose event fires the trigger, or say it was deleted
			// when the lookup returns null.
			Device triggering = DeviceDataHelper.getDevice(currenttrigger.getTriggeringdeviceID());
			if(triggering == null){
				setGroupView(dev, "When Triggering Device has been deleted");
			}else{
				setGroupView(dev,"When "+triggering.name);
			}
		}
		
		
		((ImageView)dev.findViewById(R.id.events_icon)).setImageResource(R.drawable.pink_devices);
		((ImageView)dev.findViewById(R.id.listViewImage)).setImageResource(R.drawable.ic_arrow_button);
		
		return convertView;
	}

	private String getSocketLabel(GeneralPurposeTrigger currenttrigger) {
		// A socket number of -1 means there is no socket, so nothing is appended after the device
		// name.
		if(currenttrigger.getSocketNr() == -1){
			return "";
		}else{
			return ": Socket "+DeviceDataHelper.getDevice(currenttrigger.getTargetID()).getSocketName(currenttrigger.getSocketNr());
		}
	}

	public void setData(ArrayList<GeneralPurposeTrigger> triggerlist){
		this.data = triggerlist;
	}
	
	public ArrayList<GeneralPurposeTrigger> getData(){
		return this.data;
	}
	
	/**
	 * Scans the whole list once for each id and removes the entries whose trigger id matches.
	 */
	public void removeTriggers(ArrayList<Long> ids) { // based on ids, removes triggers from the arraylist
		for(Long id : ids){
			for(int i = 0 ; i < data.size() ; i++){
				if(data.get(i).getId() == id){
					data.remove(i);
				}
			}
		}
	}
	
	/**
	 * Replaces the first trigger with the same id and returns true; if none matches, it appends
	 * the trigger and returns false, so it acts as insert-or-replace.
	 */
	public boolean update(GeneralPurposeTrigger currenttrigger){
		for(int i = 0 ; i < data.size() ; i++){
			if(data.get(i).getId() == currenttrigger.getId()){
				data.set(i, currenttrigger);
				return true;
			}		
		}
		data.add(currenttrigger);
		return false;
	}
	
	private void setGroupView(View ev, String label) {
		TextView eventlabel = (TextView)ev.findViewById(R.id.label);
		eventlabel.setText(label);
	}

}
