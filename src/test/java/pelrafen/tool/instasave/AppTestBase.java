package pelrafen.tool.instasave;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pelrafen.tool.instasave.adapter.PostAdapter;
import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.download.BillingManager;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.InterstitialAdManager;
import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Each test runs the app as its host does (StartApp) against the stubs/ server on data the test
 * writes: a photo P1 by ann, a video V1 by bob, an album A1 by cat (a photo, a video, a photo).
 * Robolectric keeps static state between tests, where a device starts a new process: the app's
 * singletons, its config and the file provider's folders are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MEDIA = StubServer.MEDIA_BASE;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File data;
    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startHost() throws Exception {
        data = folder.newFolder("data");
        write("P1.post", "author=ann\ncaption=Lake #one\nprofile=ann.png\ntype=image\nimage=p1.png");
        write("V1.post", "author=bob\ncaption=Trail\nprofile=ann.png\ntype=video\nimage=v1.png\nvideo=v1.mp4");
        write("A1.post", "author=cat\ncaption=Beach\nprofile=ann.png\ntype=album\nitems=A1a a1.png, A1b a2.png a2.mp4, A1c a3.png");
        for (String name : new String[]{"p1.png", "v1.png", "a1.png", "a2.png", "a3.png", "ann.png"}) {
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000 | name.hashCode());
            try (FileOutputStream out = new FileOutputStream(new File(data, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        write("v1.mp4", "video one");
        write("a2.mp4", "video two");
        config();
        server = StartApp.serve(data);
        MainActivity.appVersion = null;
        for (Class<?> singleton : new Class<?>[]{AnalyticsLogger.class, BillingManager.class, InterstitialAdManager.class, FirebaseRemoteConfig.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field fileRoots = FileProvider.class.getDeclaredField("sCache");
        fileRoots.setAccessible(true);
        ((Map<?, ?>) fileRoots.get(null)).clear();
    }

    @After
    public void stopHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
        System.clearProperty("http.nonProxyHosts");
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The app's config, version 1 (the app's own) unless the lines say otherwise. */
    void config(String... lines) throws Exception {
        write("config.properties", "version=1\nphoto_number_limit=100\n" + String.join("\n", lines));
    }

    static String link(String code) {
        return "http://www.instagram.com/p/" + code + "/";
    }

    MainActivity launch(String link) {
        controller = StartApp.launch(link);
        activity = controller.get();
        return activity;
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out", StartApp.runUntil(done, 20000));
    }

    static void run(long millis) throws InterruptedException {
        StartApp.runUntil(() -> false, millis);
    }

    /** Waits for the history to hold size rows. */
    void awaitRows(int size) throws InterruptedException {
        runUntil(() -> MainActivity.photoList.size() == size && MainActivity.pendingRequests == 0);
    }

    /** The row at position, once its photo has loaded from the server. */
    PostAdapter.ViewHolder row(int position) throws InterruptedException {
        activity.mainListview.scrollToPosition(position);
        runUntil(() -> {
            PostAdapter.ViewHolder holder = (PostAdapter.ViewHolder) activity.mainListview.findViewHolderForAdapterPosition(position);
            Drawable photo = holder == null ? null : holder.photo.getDrawable();
            return photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap().getWidth() == 60;
        });
        return (PostAdapter.ViewHolder) activity.mainListview.findViewHolderForAdapterPosition(position);
    }

    /** The text of the snackbar shown now, read once it shows; then waits until it is gone. */
    String snackbar() throws InterruptedException {
        runUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        String text = ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
        runUntil(() -> activity.findViewById(R.id.snackbar_text) == null);
        return text;
    }

    /** Presses a dialog's button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String stored() {
        return context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getString(Constants.photoListKey, "");
    }

    /** Installs another app whose activity views links and opens on a plain VIEW, as a device would have it. */
    void installApp(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter open = new IntentFilter(Intent.ACTION_VIEW);
        open.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter web = new IntentFilter(open);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, open);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, web);
    }
}
