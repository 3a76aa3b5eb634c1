/*
 * Shows a pairing dialog with a horizontal carousel of eight device images that scrolls slowly
 * toward position 300, plus dots that animate every 500 ms. onCreate builds the views and starts
 * the dot chain, onStart restarts the scroll and the dots, and onStop halts the dots.
 * showSuccessOnUiThread swaps in the success text, fades in a second line and dismisses the dialog
 * one second after the fade ends.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import app.ui.ImageCarouselAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallatro.mihome.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class PairingDialog extends Dialog {

    Handler handler = new Handler();
    TextView ellipsisText;
    private RecyclerView pairingList;
    private ArrayList<Drawable> drawables = new ArrayList<>();
    private int dotCount = 0;
    public Activity activity;

    // Cycles the ellipsis text through "", ".", "..", "..." every 500 ms
    Runnable dotAnimation = new Runnable() {
        @Override
        public void run() {
            // new char[n] holds n NUL characters, so replacing them yields n dots, and dotCount %
            // 4 walks 0, 1, 2, 3, 0.
            String dots = new String(new char[dotCount++ % 4]).replace('\0', '.');
            ellipsisText.setText(dots);
            handler.postDelayed(this, 500);
        }
    };

    public PairingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private Drawable loadDrawable(int id) {
        return activity.getResources().getDrawable(id);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupPairingList() {
        // Must run after setContentView because it looks up the RecyclerView. The first scroll is
        // posted so it starts only after the list has been laid out.
        final LinearLayoutManager layoutManager = new SmoothLinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false);
        pairingList = findViewById(R.id.pairing_recyler);
        pairingList.setLayoutManager(layoutManager);
        loadDrawables();
        ImageCarouselAdapter adapter = new ImageCarouselAdapter(drawables, this.activity);
        pairingList.setAdapter(adapter);
        // Returning true consumes every touch, so the list isn't dragged by hand; instead, each
        // touch restarts the slow scroll toward position 300.
        pairingList.setOnTouchListener((view, motionEvent) -> onPairingListTouch(view, motionEvent));
        pairingList.post(this::scrollPairingListOnLayout);
    }

    private void scrollPairingList() {
        int pos = 300;
        pairingList.smoothScrollToPosition(pos);
    }

    private boolean onPairingListTouch(View view, MotionEvent motionEvent) {
        pairingList.post(this::scrollPairingList);
        return true;
    }

    private void scrollPairingListOnLayout() {
        int pos = 300;
        pairingList.smoothScrollToPosition(pos);
    }

    /**
     * A new Timer is created on each call, and it runs dismiss on its own background thread one
     * second later.
     */
    private void dismissLater() {
        Timer timer = new Timer();
        int millisDelay = 1000;
        timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   dismiss();
               }
           },
                millisDelay
        );
    }

    /**
     * Hides the dots, sets the title to the success string, then fades in soIsYoursView over 2 s
     * and calls dismissLater once the fade ends.
     */
    private void showSuccessView() {
        ellipsisText.setAlpha(0f);
        TextView addingDeviceView = findViewById(R.id.addingDeviceView);
        addingDeviceView.setText(R.string.title_activity_device_success);
        TextView soIsYoursView = findViewById(R.id.soIsYoursView);
        soIsYoursView.animate().alpha(1f)
                .setDuration(2000)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> dismissLater())
                .start();
    }

    private void scrollPairingListOnStart() {
        int pos = 300;
        pairingList.smoothScrollToPosition(pos);
    }

    private void loadDrawables() {
        drawables.add(this.loadDrawable(R.drawable.ic_socket_graphic_01));
        drawables.add(this.loadDrawable(R.drawable.click_pink));
        drawables.add(this.loadDrawable(R.drawable.double_switch_blue));
        drawables.add(this.loadDrawable(R.drawable.ic_adapter_pink1));
        drawables.add(this.loadDrawable(R.drawable.ic_radiator_purple));
        drawables.add(this.loadDrawable(R.drawable.ic_relay_big));
        drawables.add(this.loadDrawable(R.drawable.motion_sensor_lightoff));
        drawables.add(this.loadDrawable(R.drawable.ic_thermostat_purple));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_pairing);
        setupPairingList();

        // dotAnimation reads ellipsisText, so it is assigned before the first post.
        ellipsisText = findViewById(R.id.ellipsisView);
        ellipsisText.setText("");
        TextView soIsYoursView = findViewById(R.id.soIsYoursView);
        soIsYoursView.setAlpha(0f);
        handler.postDelayed(dotAnimation, 0);
    }

    @Override
    protected void onStart() {
        System.out.println("on start");
        pairingList.post(this::scrollPairingListOnStart);
        // Removing first leaves a single self-rescheduling chain, since onCreate has already
        // posted one.
        handler.removeCallbacks(dotAnimation);
        handler.postDelayed(dotAnimation, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the dot chain, which would otherwise keep reposting itself every 500 ms after the
        // dialog is hidden.
        handler.removeCallbacks(dotAnimation);
    }

    /**
     * Lets code on any thread trigger showSuccessView, whose view changes must happen on the
     * activity's UI thread.
     */
    public void showSuccessOnUiThread() {
        activity.runOnUiThread(() -> showSuccessView());
    }
}
