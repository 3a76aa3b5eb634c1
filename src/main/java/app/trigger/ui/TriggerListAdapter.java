/*
 * Feeds trigger rules to an Android list view, one row per rule. getView looks devices up by id
 * through DeviceDao for the labels and shows a deleted-device message when a lookup returns null.
 * The device type given at construction picks one layout for every row: clicker rows show target
 * device and short action, others show triggering device and event. The adapter holds the caller's
 * list itself, so removeByIds and addOrReplace change that list.
 */
package app.trigger.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gallatro.mihome.R;

import java.util.ArrayList;

import app.device.Device2;
import app.device.DeviceDao;
import helpers.FontLoader;

public class TriggerListAdapter extends BaseAdapter
{
  int itemSpacing = 20;
  int itemPadding = 16;
  private ArrayList<TriggerRule> triggers = new ArrayList();
  private Context context;
  private String deviceType;
  Typeface typeface;

  public TriggerListAdapter(ArrayList<TriggerRule> triggers, Context context, String deviceType)
  {
    this.triggers = triggers;
    this.context = context;
    this.deviceType = deviceType;
    this.typeface = FontLoader.load("fonts/Sansation_Regular.ttf", context);
  }

  /**
   * Gives an empty string when the rule has no socket (-1); the target device must exist, which
   * getView checks before calling.
   */
  private String describeSocket(TriggerRule triggerRule) {
    String socketStr = "";
    if (triggerRule.getSocketNumber() != -1) {
      Device2 targetDevice = DeviceDao.getDeviceByDeviceId(triggerRule.getTargetId());
      socketStr = ": Socket " + targetDevice.getSocketLabel(triggerRule.getSocketNumber());
    }

    return socketStr;
  }

  private void setLabelText(View view, String s) {
    TextView tv = (TextView)view.findViewById(R.id.label);
    tv.setText(s);
  }

  /**
   * Removes each rule whose id matches any given id from the shared list.
   */
  public void removeByIds(ArrayList<Long> ids) {
    for (Long i : ids)
      for (int j = 0; j < this.triggers.size(); j++)
        if (this.triggers.get(j).getId() == i.longValue())
          this.triggers.remove(j);
  }

  public void setTriggers(ArrayList<TriggerRule> triggers)
  {
    this.triggers = triggers;
  }

  /**
   * Replaces the rule with the same id and returns true, or appends and returns false; a new rule
   * at id -1 replaces any listed rule at -1.
   */
  public boolean addOrReplace(TriggerRule trigger) {
    for (int i = 0; i < this.triggers.size(); i++) {
      if (this.triggers.get(i).getId() == trigger.getId()) {
        this.triggers.set(i, trigger);
        return true;
      }
    }

    this.triggers.add(trigger);

    return false;
  }

  @Override
  public int getCount()
  {
    if ((this.triggers != null) && (!this.triggers.isEmpty()))
      return this.triggers.size();
    return 0;
  }

  @Override
  public Object getItem(int i)
  {
    return this.triggers.get(i);
  }

  @Override
  public long getItemId(int i) {
    return this.triggers.get(i).getId();
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup)
  {
    if (view == null) {
      LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Recycled rows keep earlier visibility changes, which stays consistent because deviceType
      // is the same for every row.
      view = vi.inflate(R.layout.layout_gptrigger_item, null);
    }

    TriggerRule rule = this.triggers.get(i);

    FontLoader.load("fonts/Sansation_Regular.ttf", this.context);

    View actionLayout = view.findViewById(R.id.action);
    // Clicker rows overwrite this label below with the target device.
    setLabelText(actionLayout, rule.describeAction());
    View img = actionLayout.findViewById(R.id.listViewImage);
    img.setVisibility(View.INVISIBLE);
    ImageView item_img = (ImageView)actionLayout.findViewById(R.id.events_icon);
    item_img.setImageResource(R.drawable.pink_action);
    View deviceLayout = view.findViewById(R.id.device);

    // Clicker rows hide the event section, show the arrow, and put the short action in the device
    // section.
    if (this.deviceType.equals("clicker")) {
      Device2 targetDevice = DeviceDao.getDeviceByDeviceId(rule.getTargetId());
      view.findViewById(R.id.event).setVisibility(View.GONE);
      img = deviceLayout.findViewById(R.id.listViewImage);
      img.setVisibility(View.GONE);
      View arrow = view.findViewById(R.id.clickerArrow);
      arrow.setVisibility(View.VISIBLE);
      setLabelText(deviceLayout, rule.describeActionShort());
      setLabelText(actionLayout, targetDevice == null ? "Target Device has been deleted" : "Set " + targetDevice.name + describeSocket(rule));
    } else {
      View eventLayout = view.findViewById(R.id.event);
      setLabelText(eventLayout, rule.describeEvent());
      img = eventLayout.findViewById(R.id.listViewImage);
      img.setVisibility(View.INVISIBLE);
      item_img = (ImageView)eventLayout.findViewById(R.id.events_icon);
      item_img.setImageResource(R.drawable.pink_devices);

      Device2 triggeringDevice = DeviceDao.getDeviceByDeviceId(rule.getTriggeringId());
      setLabelText(deviceLayout, triggeringDevice == null ? "When Triggering Device has been deleted" : "When " + triggeringDevice.name);
    }

    // Runs for both branches.
    item_img = (ImageView)deviceLayout.findViewById(R.id.events_icon);
    item_img.setImageResource(R.drawable.pink_devices);
    item_img = (ImageView)deviceLayout.findViewById(R.id.listViewImage);
    item_img.setImageResource(R.drawable.ic_arrow_button);
    return view;
  }
}
