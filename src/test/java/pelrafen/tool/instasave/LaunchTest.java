/*
 * Robolectric tests of what the main screen shows when it opens: the guideline for an empty
 * history, the history restored after a restart, the dialogs driven by remote config values, and a
 * notice tied to the first-open time. Each test opens the activity through launch, with or without
 * a link, and waits on background work with runUntil or awaitRows. A restart goes through
 * controller.pause().stop().destroy() and then a new launch, so what carries over is what the app
 * stored, plus static fields such as MainActivity.photoList and appVersion.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadUtils;

import java.io.File;
import java.nio.file.Files;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTheGuidelineAndFetchesTheConfig() throws Exception {
        // With no link there are no rows, so the guideline layout and the banner show in their
        // place.
        launch(null);
        assertEquals(View.VISIBLE, activity.saveItLayout.getVisibility());
        assertEquals(0, MainActivity.photoList.size());
        assertEquals(View.VISIBLE, activity.mAdView.getVisibility());
        // The config arrives in the background and appVersion stays null until then, so the test
        // waits before reading it; with no config lines set, the version is expected to be 1.
        runUntil(() -> MainActivity.appVersion != null);
        assertEquals(1, MainActivity.appVersion.getVersion());
    }

    @Test
    public void launchShowsTheSavedHistory() throws Exception {
        launch(link("P1"));
        awaitRows(1);
        // The full teardown means the next launch builds a new activity, so the single row has to
        // come from the saved history rather than from the first activity's views.
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(1, MainActivity.photoList.size());
        assertEquals(View.GONE, activity.saveItLayout.getVisibility());
        // Row 0 shows the author name from P1's saved record.
        assertEquals("ann", ((android.widget.TextView) row(0).itemView.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aNewerVersionInTheConfigShowsTheUpdateAndTheIntroAndWritesTheBackup() throws Exception {
        // config sets what the remote config answers; version 2 is above the app's own, and the
        // test expects these values together to bring the update dialog, the intro dialog and a
        // backup file.
        config("version=2", "should_migrate=true", "show_introduce_quicksave=true");
        launch(link("P1"));
        awaitRows(1);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The update message has "1.0" formatted into it.
        assertEquals(activity.getString(R.string.txt_update_message, "1.0"), shadowOf(update).getMessage().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.introduce_submit_btn) != null));
        // The backup sits under the save directory in /InstaSave/, and containing "photoId":"P1"
        // shows that the saved row was written out as JSON.
        File backup = new File(DownloadUtils.getSaveDirectory() + "/InstaSave/" + Constants.backupFileName);
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("\"photoId\":\"P1\""));
    }

    @Test
    public void withoutRemoteConfigTheApiServerGivesTheConfig() throws Exception {
        // Without this property FirebaseRemoteConfig.fetch fails with an IOException, yet the test
        // still expects version=2 to reach the app and bring up the update dialog.
        System.clearProperty(FirebaseRemoteConfig.BACKEND_URL_PROPERTY);
        config("version=2");
        launch(null);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.txt_update_message, "1.0"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The Android 10 notice: only once more than one whole hour has passed since the first open, and once. */
    @Test
    public void theAndroidQNoticeShowsOnceAfterAnHour() throws Exception {
        // The first open is set 90 minutes back (5,400,000 ms), and no dialog may show at that
        // age.
        PrefsStore.putLong(context, Constants.firstTimeAppOpenKey, System.currentTimeMillis() - 90 * 60 * 1000);
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();
        // At 121 minutes back (7,260,000 ms) the notice does show.
        PrefsStore.putLong(context, Constants.firstTimeAppOpenKey, System.currentTimeMillis() - 121 * 60 * 1000);
        launch(null);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The submit button closes the notice.
        notice.findViewById(R.id.introduce_submit_btn).performClick();
        assertFalse(notice.isShowing());
        controller.pause().stop().destroy();
        launch(null);
        // The shown-dialog list carries over between launches within a test, so a count of 1 after
        // a third launch means the notice did not come back.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
