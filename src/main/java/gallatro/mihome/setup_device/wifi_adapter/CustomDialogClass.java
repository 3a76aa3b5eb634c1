/*
 * Shows a pairing progress dialog: a horizontally scrolling strip of device images and an animated
 * ellipsis while pairing runs. onFinishedPairing swaps the title to a success string, fades in a
 * second text and then dismisses the dialog. The ellipsis comes from a Handler runnable that
 * reposts itself every ELLIPSIS_TICK_MILLIS; onStart restarts it and onStop removes it. The strip
 * is driven by SpeedyLinearLayoutManager toward position 300, and touches are swallowed and start
 * that scroll again.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import adapters.PairingRecyclerViewAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import gallatro.mihome.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class CustomDialogClass extends Dialog {

    public Activity activity;
    public Dialog dialog;
    TextView ellipsisTextView;
    private RecyclerView recyclerView;

    /**
     * Filled once by populateImageNames, before the adapter is built from it.
     */
    private ArrayList<Drawable> imageNames = new ArrayList<>();
    private int ellipsisTickCount = 0;
    static public final int ELLIPSIS_TICK_MILLIS = 500;
    Handler ellipsisHandler = new Handler();
    Runnable ellipsisRunnable = new Runnable() {
        @Override
        public void run() {
            // The counter cycles 0 to 3: a char array of n '\0' characters turned into dots gives
            // "", ".", "..", "..." in turn. For example, tick 5 gives 5 % 4 = 1 and shows one dot.
            String ellipsisText = new String(new char[ellipsisTickCount++ % 4]).replace('\0', '.');
            ellipsisTextView.setText(ellipsisText);
            // Reposting keeps the loop going until removeCallbacks is called.
            ellipsisHandler.postDelayed(this, ELLIPSIS_TICK_MILLIS);
        }
    };
    static public final int FADE_DURATION_MILLIS = 2000;

    public CustomDialogClass(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate (Bundle bundle) {
        super.onCreate(bundle);

        // requestWindowFeature has to come before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_pairing);
        initRecyclerView();

        ellipsisTextView  = findViewById(R.id.ellipsisView);
        ellipsisTextView.setText("");
        TextView soIsYoursTextView = findViewById(R.id.soIsYoursView);
        // Stays invisible until the success fade in onFinishedPairing.
        soIsYoursTextView.setAlpha(0.0f);

        ellipsisHandler.postDelayed(ellipsisRunnable, 0);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRecyclerView(){
        SpeedyLinearLayoutManager speedyLinearLayoutManager = new SpeedyLinearLayoutManager(
                activity, SpeedyLinearLayoutManager.HORIZONTAL, false);
        recyclerView = findViewById(R.id.pairing_recyler);
        recyclerView.setLayoutManager(speedyLinearLayoutManager);
        populateImageNames();
        PairingRecyclerViewAdapter adapter = new PairingRecyclerViewAdapter(imageNames, activity);
        recyclerView.setAdapter(adapter);
        // Returning true consumes every touch, so the user cannot drag the strip; each touch
        // instead starts the scroll toward position 300 again.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            recyclerView.post(() -> recyclerView.smoothScrollToPosition(300));
            return true;
        });
        // Posting defers the scroll until the view is attached and laid out.
        recyclerView.post(() -> recyclerView.smoothScrollToPosition(300));
    }

    @Override
    protected void onStart() {
        System.out.println("on start");
        recyclerView.post(() -> recyclerView.smoothScrollToPosition(300));
        // Removing first stops the loop started in onCreate from running twice, which would make
        // the dots advance twice per tick.
        ellipsisHandler.removeCallbacks(ellipsisRunnable);
        ellipsisHandler.postDelayed(ellipsisRunnable, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ellipsisHandler.removeCallbacks(ellipsisRunnable);
    }

    public void onFinishedPairing() {
        // Running on the UI thread lets this be called from any thread, since it touches views.
        activity.runOnUiThread(() -> {
            ellipsisTextView.setAlpha(0.0f);
            TextView addingDevice = findViewById(R.id.addingDeviceView);
            addingDevice.setText(R.string.title_activity_device_success);
            TextView soIsYoursTextView = findViewById(R.id.soIsYoursView);
            soIsYoursTextView.animate()
                    .alpha(1.0f)
                    .setDuration(FADE_DURATION_MILLIS)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                                // After the fade ends, a Timer waits 1000 ms on its own thread
                                // before dismissing.
                                new Timer().schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                CustomDialogClass.this.dismiss();
                                            }
                                        },
                                        1000
                                );
                            }
                    )
                    .start();
        });
    }

    private void populateImageNames() {
        imageNames.add(drawable(R.drawable.ic_socket_graphic_01));
        imageNames.add(drawable(R.drawable.click_pink));
        imageNames.add(drawable(R.drawable.double_switch_blue));
        imageNames.add(drawable(R.drawable.ic_adapter_pink1));
        imageNames.add(drawable(R.drawable.ic_radiator_purple));
        imageNames.add(drawable(R.drawable.ic_relay_big));
        imageNames.add(drawable(R.drawable.motion_sensor_lightoff));
        imageNames.add(drawable(R.drawable.ic_thermostat_purple));
    }

    private Drawable drawable(int drawableRes) {
        return activity.getResources().getDrawable(drawableRes);
    }
}
