package pelrafen.tool.instasave;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import pelrafen.tool.instasave.model.InstaPhoto;
import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start: Robolectric is its host. Starts the stubs/ server on the data folder (-Ddata,
 * stubs/data by default), points the app's network at it, does the host's part that Robolectric
 * leaves out (Picasso's provider), launches MainActivity from the manifest's launcher intent, or
 * with ACTION_SEND carrying -Dlink, runs its main looper, writes target/screen.png and prints the
 * history list that the screen holds. The tests drive the app through the same host calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Starts the stubs/ server and routes the app's requests (any host) and remote config to it. */
    public static HttpServer serve(File dataDir) throws IOException {
        HttpServer server = StubServer.start(0, dataDir);
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty(FirebaseRemoteConfig.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + port + "/remoteconfig");
        return server;
    }

    /**
     * Launches MainActivity as the launcher does, or as a share of link when it is given. As on a
     * device, the public folders (Pictures, Downloads) are under the external storage root.
     */
    public static ActivityController<MainActivity> launch(String link) {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (link != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                    .setComponent(intent.getComponent());
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Runs the main looper until done answers true, for at most about timeoutMillis of real time
     * while background work goes on; the looper's clock moves 100 ms each 20 ms.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        for (long waited = 0; waited < timeoutMillis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        String data = System.getProperty("data", "stubs/data");
        String link = System.getProperty("link", "");
        HttpServer server = serve(new File(data));
        try {
            MainActivity activity = launch(link.isEmpty() ? null : link).get();
            runUntil(() -> false, 1000);
            runUntil(() -> MainActivity.pendingRequests == 0, 20000);
            runUntil(() -> false, 1000);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
            System.out.println("History (" + MainActivity.photoList.size() + " rows):");
            for (InstaPhoto photo : MainActivity.photoList) {
                System.out.println("  " + photo.getType() + "  @" + photo.getAuthorName() + "  " + photo.getPhotoId()
                        + "  " + (photo.getVideoUrl() != null ? photo.getVideoUrl() : photo.getUrl()));
            }
        } finally {
            server.stop(0);
        }
    }
}
