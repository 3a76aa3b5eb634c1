package gallatro.mihome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import app.device.DeviceDao;

import gallatro.mihome.device.Device;

import network.AppPrefs;
import network.VolleyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;

/**
 * Plays the host's part that Robolectric leaves out: runs the services the app starts, builds the
 * activities it opens, and waits for Volley's answers on the main looper. Prints each screen's
 * name and visible texts and writes a PNG of it under target/screens.
 */
public class AppRunner {

    private static int shots;
    private final AtomicInteger pending = new AtomicInteger();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    public AppRunner() {
        RequestQueue queue = VolleyApplication.getInstance().getRequestQueue();
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity, as the device's launcher would, and waits out Splash's 9 s. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        idle();
        return splash;
    }

    /** Stores the user's login as Login would, with a push key already subscribed. */
    public static AppPrefs storeLogin(ApiServer.Item user) {
        AppPrefs prefs = VolleyApplication.getHelper();
        prefs.setEmail((String) user.get("email_address"));
        prefs.setApiKey((String) user.get("api_key"));
        prefs.setUserId(user.id);
        prefs.setDeviceKey("push-key");
        return prefs;
    }

    /** Launches with the user's login stored: Splash syncs the account, Home opens the Dashboard. */
    public static AppRunner launchLoggedIn(ApiServer.Item user) {
        storeLogin(user);
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.next();
        runner.next();
        runner.idle();
        return runner;
    }

    /** Opens the device screen as a Dashboard row does. */
    public Device openDevice(ApiServer.Item device) {
        VolleyApplication.getHelper().setSelectedDeviceId(DeviceDao.getDeviceByDeviceId(device.id).rowId);
        return start(new Intent(app(), Device.class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the activity the app asked to open last, or returns null when it opened none. */
    public Activity next() {
        Intent intent = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) intent = i;
        return intent == null ? null : start(intent);
    }

    /** Delivers a data message (key, value, ...) to the app's messaging service, as the library would. */
    public void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        ServiceInfo service = app().getPackageManager().resolveService(intent, 0).serviceInfo;
        intent.setClassName(service.packageName, service.name).putExtra("from", "sender-id");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app().startService(intent);
        idle();
    }

    /** Hands the result a finished activity set back to the activity that started it for one. */
    public void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Runs the app's started services and lets the main looper and the network settle. */
    @SuppressWarnings("unchecked")
    public void idle() {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                try {
                    Class<Service> type = (Class<Service>) Class.forName(service.getComponent().getClassName());
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = 0;
                continue;
            }
            quiet = pending.get() > 0 || busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether an AsyncTask or a service's worker looper still has work. */
    private static boolean busy() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) return true;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) return true;
        }
        return false;
    }

    /** The texts a person sees on the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Prints the screen's name and texts and writes target/screens/NN-Name.png. */
    public static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + ": " + texts(activity));
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
