package net.alvolia.meetyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilerix.im.service.TiMessengerService;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import net.alvolia.meetyou.ui.activities.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import net.alvolia.meetyou.ui.zxing.camera.CameraManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Plays the phone for the app under Robolectric: starts the activities and the service the app
 * asks for (with their results and lifecycles), plays the permission prompt and the crop app,
 * idles the main looper while the network threads run, and saves screens as PNGs.
 * The app's service runs in its own ":core" process on a phone; here both share one process, so
 * the host registers the receiver that the other process would hold for the app's broadcasts, and
 * starts the service as its own process would (no login loaded there, so it initialises itself).
 * One listener table serves both sides, so an event the app sends to both is delivered once.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<Activity>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
    private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
    private final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();
    private final Set<Activity> paused = new HashSet<Activity>();
    private final Set<Activity> closed = new HashSet<Activity>();
    private ServiceController<TiMessengerService> service;
    private BroadcastReceiver bridge;
    private int screenCount;

    public AppHost() {
        StubServer.start();
    }

    public void grantPermissions() {
        ShadowApplication shadow = shadowOf(app);
        try {
            for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                shadow.grantPermissions(p);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
        start(main);
        pump();
        return top();
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /**
     * Recreates the top screen as a rotation does (its state saved, a new instance made from it),
     * and returns the new instance, which takes the old one's place here.
     */
    public Activity recreateTop() {
        Activity old = top();
        ActivityController<? extends Activity> controller = controllers.remove(old);
        controller.recreate();
        Activity now = controller.get();
        controllers.put(now, controller);
        activities.set(activities.indexOf(old), now);
        if (callers.containsKey(old)) callers.put(now, callers.remove(old));
        if (requests.containsKey(old)) requests.put(now, requests.remove(old));
        pump();
        return now;
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            if ("com.android.camera.action.CROP".equals(intent.getAction())) {
                crop(intent);
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                camera(intent);
            }
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Activity a : activities) {
                if (!a.isFinishing()) a.finish();
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity caller = top();
            for (Activity a : activities) {
                // the main frame is singleTask: the running one gets the intent, and what is above it closes
                if (!a.isFinishing() && a.getClass() == cls && cls.getSimpleName().equals("MainFrameActivity")) {
                    for (Activity above : activities.subList(activities.indexOf(a) + 1, activities.size())) {
                        above.finish();
                    }
                    controllers.get(a).newIntent(intent);
                    return;
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            Activity child = controller.get();
            controllers.put(child, controller);
            activities.add(child);
            if (caller != null) {
                ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
                if (request != null && request.requestCode >= 0) requests.put(child, request.requestCode);
                callers.put(child, caller);
                if (paused.add(caller)) controllers.get(caller).pause();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's crop app: hands back the picture as it is, in the file asked for.
     */
    private void crop(Intent intent) {
        Activity caller = top();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // cropping in place (the same content URI in and out) leaves the picture as it is
        if (!output.equals(intent.getData())) {
            try (InputStream in = app.getContentResolver().openInputStream(intent.getData());
                 OutputStream out = app.getContentResolver().openOutputStream(output)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(caller).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
    }

    /**
     * Destroys the screens that finished; the one that started a screen gets its result and
     * comes back.
     */
    private void closeFinished() {
        for (Activity a : new ArrayList<Activity>(activities)) {
            if (!a.isFinishing() || !closed.add(a)) continue;
            if (paused.add(a)) controllers.get(a).pause();
            controllers.get(a).stop().destroy();
            Activity caller = callers.get(a);
            if (caller != null && !caller.isFinishing()) {
                Integer code = requests.get(a);
                if (code != null) shadowOf(caller).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                if (paused.remove(caller)) controllers.get(caller).resume();
            }
        }
    }

    private void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(TiMessengerService.class, intent).create();
            if (TiMessengerService.getInstance() == null) {
                service.get().init();
            }
        }
        service.startCommand(0, 1);
    }

    private void bridge() throws Exception {
        if (bridge != null) return;
        Field context = TiBroadcast.class.getDeclaredField("context");
        context.setAccessible(true);
        if (context.get(null) == null) return;
        Field remote = TiBroadcast.class.getDeclaredField("remoteFilter");
        remote.setAccessible(true);
        String filter = (String) remote.get(null);
        bridge = new TiBroadcastReceiver(filter);
        app.registerReceiver(bridge, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
        context.set(null, new ContextWrapper((Context) context.get(null)) {
            private String lastAction;
            private byte[] lastData;

            /**
             * An event sent to both sides at once reaches every listener through either filter
             * here, so the second copy is dropped: each listener acts once, as in two processes.
             */
            @Override
            public synchronized void sendBroadcast(Intent i) {
                byte[] data = i.getByteArrayExtra(TiBroadcast.DATA);
                boolean pair = !i.hasExtra(TiBroadcast.CSEQ) && lastAction != null && !lastAction.equals(i.getAction()) && Arrays.equals(lastData, data);
                lastAction = pair ? null : i.getAction();
                lastData = data;
                if (!pair) super.sendBroadcast(i);
            }
        });
    }

    /**
     * Sets the active network (null takes it away) and tells the app as the system does. Returns
     * the network it replaced, to be given back later.
     */
    public NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo replaced = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return replaced;
    }

    /**
     * One round: runs what is due on the main looper, then starts what the app asked for.
     */
    public void pump() {
        try {
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                closeFinished();
                bridge();
                ShadowApplication shadow = shadowOf(app);
                Intent i = shadow.getNextStartedService();
                boolean started = false;
                while (i != null) {
                    startService(i);
                    started = true;
                    i = shadow.getNextStartedService();
                }
                // Robolectric hands the started activities back last first; the phone starts them in order
                ArrayList<Intent> starts = new ArrayList<Intent>();
                for (i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                    starts.add(0, i);
                }
                for (Intent start : starts) {
                    start(start);
                    started = true;
                }
                if (!started) {
                    closeFinished();
                    return;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pumps, letting real and looper time pass, until the condition holds.
     */
    public void waitUntil(String what, long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                pump();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ", top: " + top());
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T waitFor(final Class<T> cls, long millis) {
        waitUntil(cls.getSimpleName(), millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(top());
            }
        });
        return cls.cast(top());
    }

    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /**
     * The system's permission prompt, answered by a user who allows everything asked; the screen
     * under it pauses and resumes as the prompt comes and goes.
     */
    public void allowPermissionRequest() {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new AssertionError("no permission request from " + activity);
        int[] results = new int[request.requestedPermissions.length];
        for (String p : request.requestedPermissions) {
            shadowOf(app).grantPermissions(p);
        }
        controllers.get(activity).pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controllers.get(activity).resume();
        pump();
    }

    /**
     * The shown view with the id (pages of a pager may repeat ids), or null.
     */
    public View find(int id) {
        return find(top().getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void click(int id) {
        View v = find(id);
        if (v == null) throw new AssertionError("no view " + id + " shown in " + top());
        v.performClick();
        pump();
    }

    public String saveScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d_%s.png", ++screenCount, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return name;
    }

    {
        // the phone's media player knows the length of any sound the app plays (the scanner's beep)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
    }

    /**
     * The phone's camera: the shown preview surfaces exist, and the next preview frame the scanner
     * asked for shows the QR code of the text (made with zxing) on white, or only white for null.
     * False when no frame is asked for.
     */
    public boolean cameraFrame(String text) throws Exception {
        surfaces(top().getWindow().getDecorView());
        pump();
        Camera camera = CameraManager.get() == null ? null : (Camera) ReflectionHelpers.getField(CameraManager.get(), "camera");
        if (camera == null) return false;
        ShadowCamera shadow = shadowOf(camera);
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadow, "previewCallback");
        if (callback == null || !shadow.isPreviewing()) return false;
        ReflectionHelpers.setField(shadow, "previewCallback", null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        Arrays.fill(yuv, size.width * size.height, yuv.length, (byte) 128);
        if (text != null) {
            int side = Math.min(size.width, size.height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "utf-8"));
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) yuv[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        callback.onPreviewFrame(yuv, camera);
        return true;
    }

    private final Set<SurfaceHolder.Callback> surfaces = new HashSet<SurfaceHolder.Callback>();

    private void surfaces(View view) {
        if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                if (surfaces.add(c)) c.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The phone's camera app: takes a picture (a solid 120x90 JPEG) into the file asked for.
     */
    private void camera(Intent intent) {
        Activity caller = top();
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xffcc6633);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(caller).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
    }

    {
        // the phone's microphone: a 440 Hz tone, given at the pace of 8000 samples a second
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000));
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
