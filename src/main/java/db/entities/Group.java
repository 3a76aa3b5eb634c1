/*
 * Represents a user-defined group of devices together with its triggers, favourite flag and
 * location; it is stored locally through GroupDataHelper and passed between Android components as
 * a Parcelable. Instance methods save, update and delete the local row. deleteGroup first asks the
 * server to delete the group and removes local data only when the server reply carries no error.
 * Results reach the caller through the VolleyCallback interface, and failures are shown in a
 * MessageDialog on the given activity.
 */
package db.entities;

import app.ui.MessageDialog;

import android.app.Activity;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import gallatro.mihome.R;

import java.util.ArrayList;

import network.APIUtils;
import network.MiHomeApiRequest;
import network.UncheckedJSONObject;
import network.VolleyApplication;

import org.json.JSONObject;

public class Group implements Parcelable {

    public static final String API_OFF_URL = "/device_groups/power_off";
    public static final String API_ON_URL = "/device_groups/power_on";
    public static final String API_DELETE_URL = "/device_groups/delete";
    public static final String API_CREATE_URL = "/device_groups/create";
    public static final String API_LIST_URL = "/device_groups/list";
    public static final String API_UPDATE_URL = "/device_groups/update";

    public static final String NAME = "name";
    public static final String SUBDEVICE_IDS = "subdevice_ids";

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    /**
     * Both lists start empty, so readTypedList in the parcel constructor can fill them, and
     * loaders that skip devices still return a non-null list.
     */
    public ArrayList<Device> devices = new ArrayList<Device>();
    public ArrayList<Trigger> triggers = new ArrayList<Trigger>();
    public boolean isFavourite;
    public Double latitude;
    public Double longitude;
    public long _id;
    /**
     * _id is the local row id; group_id is the server id sent in API calls.
     */
    public long group_id;
    public String name;
    public long user_id;

    /**
     * Coordinates start at 0.0 so that writeToParcel, which unboxes them, does not meet null on a
     * group built this way.
     */
    public Group() {
        this.latitude = 0.0;
        this.longitude = 0.0;
    }

    /**
     * The order must match writeToParcel exactly; isFavourite is passed as 1 or 0.
     */
    private Group(Parcel in) {
        this._id = in.readLong();
        this.group_id = in.readLong();
        this.name = in.readString();
        this.user_id = in.readLong();
        this.isFavourite = in.readInt() == 1;
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        in.readTypedList(this.devices, Device.CREATOR);
        in.readTypedList(this.triggers, Trigger.CREATOR);
    }

    /**
     * True when any member device is on; an empty group counts as off.
     */
    public boolean isGroupOn() {
        boolean result = false;
        for (Device d : devices) {
            if (d.isOn())
                result = true;
        }
        return result;
    }

    public void save() {
        GroupDataHelper.saveGroup(this);
    }

    public void update() {
        GroupDataHelper.updateGroup(this);
    }

    public void delete() {
        // Triggers are removed first. The member devices are not deleted; only the group's link
        // rows are removed.
        for (Trigger t : this.triggers)
            t.delete();
        GroupDataHelper.deleteGroup(this);
    }

    /**
     * Only the name is taken from the JSON; update() then rewrites the name, favourite flag and
     * coordinates by local _id.
     */
    public void updateFromJSON(JSONObject item) throws Exception {
        this.name = item.getString(NAME);
        this.update();
    }

    public static Cursor getCursor() {
        return GroupDataHelper.getGroups();
    }

    public static Group getGroup(long group_id) {
        return GroupDataHelper.getGroup(group_id);
    }

    public static Group getGroupById(long groupId) {
        return GroupDataHelper.getGroupById(groupId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeLong(this.group_id);
        dest.writeString(this.name);
        dest.writeLong(this.user_id);
        dest.writeInt(this.isFavourite ? 1 : 0);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeTypedList(this.devices);
        dest.writeTypedList(this.triggers);
    }

    public static void deleteGroup(final Group group, final Activity act, final VolleyCallback callback) {
        // Counts every row in the groups table, not only the current user's; with exactly one row
        // the request is never sent.
        Cursor groupsCursor = getCursor();
        int groupCount = groupsCursor.getCount();
        groupsCursor.close();
        if (groupCount == 1) {
            MessageDialog ed = new MessageDialog(act, "You need to have at least one group");
            ed.show();
            return;
        }
        String deleteUrl = "https://api.service.example/api/v1" + Group.API_DELETE_URL;
        // The server identifies the group by group_id; local rows are changed only inside the
        // success branch.
        final MiHomeApiRequest.Post list = new MiHomeApiRequest.Post(deleteUrl, (new UncheckedJSONObject().put("id", group.group_id)),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        APIUtils util = new APIUtils(response);
                        if (util.hasError()) {
                            String errorText = util.error;
                            // This server error text is replaced with a clearer message before it
                            // is shown.
                            if (errorText.contains("subdevices must include"))
                                errorText = "All devices must belong at least to one group.";
                            MessageDialog ed = new MessageDialog(act, errorText);
                            ed.show();
                        } else {
                            // An exception from the local delete or from the callback ends in the
                            // same generic dialog.
                            try {
                                group.delete();

                                callback.onSuccess();
                            } catch (Exception e) {
                                MessageDialog ed = new MessageDialog(act, "Error when fetching the data");
                                ed.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MessageDialog ed = new MessageDialog(act, act.getString(R.string.server_error));
                ed.show();
            }
        });
        // The request is queued asynchronously and this method returns before any response, so the
        // callback runs later.
        VolleyApplication.getInstance().getRequestQueue().add(list);
    }

    public interface VolleyCallback {
        public void onSuccess();
    }

}
