package gallatro.mihome.device.GeneralPurposeTrigger;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import app.trigger.ui.ActionType;
import app.trigger.ui.EventType;
import app.trigger.ui.TriggerAddAdapter;
import app.trigger.ui.TriggerRule;
import app.ui.MessageDialog;

import com.android.volley.Response;

import gallatro.mihome.R;

import http.RequestParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import network.ApiRequests;
import network.ApiResponse;
import network.VolleyApplication;

import org.json.JSONException;

/**
 * The trigger editor: action, device and event pickers (TriggerAddAdapter) for the device whose
 * list opened it (extra deviceDBId, and socketNumber or clickerType). With the extra "trigger" (a
 * TriggerRule's toString) it edits that rule and offers Delete. Done saves the rule on the server,
 * then locally, and finishes with RESULT_OK.
 */
public class GeneralPurposeTriggerAdd extends AppCompatActivity {

    private static final int DONE_MENU_ITEM_ID = 94;
    private static final int DELETE_MENU_ITEM_ID = 95;

    private TriggerAddAdapter adapter;
    private TriggerRule trigger;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_purpose_trigger_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        long deviceDBId = getIntent().getLongExtra("deviceDBId", -1);
        List<String> headers = Arrays.asList("Action", "Device", "Event");
        HashMap<String, List<String>> items = new HashMap<>();
        for (String header : headers) {
            items.put(header, Collections.singletonList(header));
        }

        String json = getIntent().getStringExtra("trigger");
        if (json != null) {
            try {
                trigger = new TriggerRule(json);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The adapter takes the triggering device's id before the target's.
            adapter = new TriggerAddAdapter(this, deviceDBId, this, headers, items,
                    trigger.getTriggeringId(), trigger.getTargetId(),
                    trigger.getEventType(), trigger.getEventValue(),
                    trigger.getActionType(), trigger.getActionValue(),
                    trigger.getTurnOffAfter(), trigger.getSocketNumber());
        } else {
            adapter = new TriggerAddAdapter(this, deviceDBId, this, headers, items, -1, -1,
                    EventType.fromKey(getIntent().getStringExtra("clickerType")), "", null, "",
                    -1, getIntent().getIntExtra("socketNumber", -1));
        }
        getSupportActionBar().setTitle(trigger == null ? R.string.add_trigger : R.string.edit_trigger);

        ((ExpandableListView) findViewById(R.id.triggerList)).setAdapter(adapter);
    }

    private void saveTrigger() {
        TriggerRule rule = adapter.buildTriggerSettings();
        RequestParams params = new RequestParams()
                .put("target_subdevice_id", rule.getTargetId())
                .put("triggering_subdevice_id", rule.getTriggeringId())
                .put("socket_number", rule.getSocketNumber())
                .put("event", EventType.getApiName(rule.getEventType()))
                .put("event_value", rule.getEventValue())
                .put("target_action", ActionType.getApiName(rule.getActionType()))
                .put("target_action_value", rule.getActionValue())
                .put("target_off_after", rule.getTurnOffAfter());
        if (trigger != null) {
            params.put("id", trigger.getId());
        }
        send(trigger == null ? "/general_purpose_triggers/create" : "/general_purpose_triggers/update", params,
                response -> new TriggerRule(response.dataObject).save());
    }

    private void deleteTrigger() {
        send("/general_purpose_triggers/delete", new RequestParams().put("id", trigger.getId()),
                response -> TriggerRule.deleteById(trigger.getId()));
    }

    /**
     * Posts to the server; on success the local table is brought in step and the editor closes,
     * otherwise the server's message (or the connection error) is shown and the editor stays.
     */
    private void send(String path, RequestParams params, Response.Listener<ApiResponse> onSuccess) {
        progressDialog = ProgressDialog.show(this, "Please wait...", "Contacting server", true);
        ApiRequests.ApiRequest request = new ApiRequests.ApiRequest(ApiResponse.getBaseUrl() + path, params,
                body -> {
                    progressDialog.dismiss();
                    ApiResponse response = new ApiResponse(body);
                    if (response.hasError()) {
                        new MessageDialog(this, response.message).show();
                        return;
                    }
                    onSuccess.onResponse(response);
                    setResult(RESULT_OK);
                    finish();
                },
                error -> {
                    progressDialog.dismiss();
                    new MessageDialog(this, getString(R.string.server_error)).show();
                });
        VolleyApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (trigger != null) {
            MenuItemCompat.setShowAsAction(menu.add(0, DELETE_MENU_ITEM_ID, 0, getString(R.string.action_delete)).setIcon(R.drawable.ic_delete), MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        MenuItemCompat.setShowAsAction(menu.add(0, DONE_MENU_ITEM_ID, 0, getString(R.string.done)).setIcon(R.drawable.ic_done), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DONE_MENU_ITEM_ID:
                saveTrigger();
                return true;
            case DELETE_MENU_ITEM_ID:
                deleteTrigger();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
