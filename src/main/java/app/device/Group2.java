/*
 * Models a device group with its member devices and its rules, stored locally through GroupDao's
 * static methods and passed between Android components as a Parcelable. save, update and delete
 * write straight to the local database. deleteGroup first asks the server to delete the group, and
 * only once the server reports success does it remove the local copy, its rules and its device
 * links. Parceling writes and reads the fields, including both lists, in one fixed order, so the
 * two sides must stay in step.
 */
package app.device;

import android.app.Activity;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.ui.MessageDialog;

import gallatro.mihome.R;

import http.RequestParams;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Group2 implements Parcelable {
    /**
     * Local row key (the "_id" column), assigned by GroupDao.insert and used by update and delete.
     */
    public long id;
    /**
     * Server-side id: sent to the delete endpoint and matched by findByGroupId.
     */
    public long groupId;
    public String name;
    public long userId;
    public boolean favourite;
    public Double latitude;
    public Double longitude;

    public ArrayList<Device2> devices = new ArrayList<>();
    public ArrayList<Trigger> rules = new ArrayList<>();

    public Group2() {
        // Latitude and longitude are boxed Doubles, so starting them at 0.0 gives writeToParcel a
        // value to unbox for a freshly built group.
        longitude = latitude = 0.0;
    }

    private Group2(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        name = in.readString();
        userId = in.readLong();
        favourite = in.readInt() == 1;
        latitude = in.readDouble();
        longitude = in.readDouble();
        // The field initializers have already created both lists, so readTypedList fills those
        // instances in the order writeToParcel wrote them.
        in.readTypedList(devices, Device2.CREATOR);
        in.readTypedList(rules, Trigger.CREATOR);
    }

    public static final Creator<Group2> CREATOR = new Creator<Group2>() {
        @Override
        public Group2 createFromParcel(Parcel in) {
            return new Group2(in);
        }

        @Override
        public Group2[] newArray(int size) {
            return new Group2[size];
        }
    };

    public static void deleteGroup(final Group2 group, final Activity activity, final DeleteCallback callback) {
        // Counting every stored group first stops the last one being deleted: with a count of 1
        // only a dialog is shown and no request is sent.
        Cursor groups = queryAll();
        int groupCount = groups.getCount();
        groups.close();
        if (groupCount == 1) {
            final MessageDialog errorDialog = new MessageDialog(activity, "You need to have at least one group");
            errorDialog.show();
            return;
        }
        // The server identifies the group by groupId, not by the local id, and nothing is sent
        // until the request is added to the queue at the end.
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest("https://smarthome.example/api/v1" + "/device_groups/delete",
                new RequestParams().put("id", group.groupId), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ApiResponse apiResponse = new ApiResponse(response);

                if (apiResponse.hasError()) {
                    String error = apiResponse.message;
                    // A server error containing this substring is replaced with a friendlier
                    // message; any other message is shown as it came.
                    if (error.contains("subdevices must include")) {
                        error = "All devices must belong at least to one group.";
                    }
                    new MessageDialog(activity, error).show();
                } else {
                    try {
                        // If either the local delete or the callback throws, a generic dialog is
                        // shown, so the callback may not have run even though the server deleted
                        // the group.
                        group.delete();
                        callback.onDone();
                    } catch (Exception e) {
                        new MessageDialog(activity, "Error when fetching the data").show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new MessageDialog(activity, activity.getString(R.string.server_error)).show();
            }
        });
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    public static Cursor queryAll() {
        return GroupDao.queryAllCursor();
    }

    public static Group2 findByGroupId(long id) {
        return GroupDao.findByGroupId(id);
    }

    public static Group2 findById(long id) {
        return GroupDao.findById(id);
    }

    public void save() {
        GroupDao.insert(this);
    }

    public void update() {
        GroupDao.update(this);
    }

    public void delete() {
        // Each rule is deleted on its own before GroupDao removes the group row and its device
        // links.
        for (Trigger rule : rules) {
            rule.delete();
        }
        GroupDao.delete(this);
    }

    public void updateNameFromJson(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        // Persists at once through update, which matches the row by the local id.
        update();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeString(name);
        dest.writeLong(userId);
        dest.writeInt(favourite ? 1 : 0);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeTypedList(devices);
        dest.writeTypedList(rules);
    }

    public boolean hasActiveDevice() {
        // Checks every device without stopping early: true if any reports isOn, false for an empty
        // list.
        boolean hasActive = false;
        for (Device2 device : devices) {
            if (device.isOn()) {
                hasActive = true;
            }
        }
        return hasActive;
    }

    /**
     * Called only after both the server and the local deletion have succeeded.
     */
    public interface DeleteCallback {
        void onDone();
    }
}
