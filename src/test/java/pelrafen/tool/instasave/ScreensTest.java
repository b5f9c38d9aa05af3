/*
 * Robolectric tests of the screens the main activity opens: settings, the guideline showcase and
 * the video player. nextScreen pops the next started intent and checks which class it targets, and
 * the test then builds that activity from the same intent so that its data and extras reach it.
 * The settings screen changes the static MainActivity.photoList, which the main activity reads
 * back.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pelrafen.tool.instasave.download.DownloadUtils;

import java.io.File;

public class ScreensTest extends AppTestBase {

    Intent nextScreen(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails when the next intent goes to a different class.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void clearingTheHistoryInSettingsEmptiesTheList() throws Exception {
        launch(link("P1"));
        awaitRows(1);
        // The instruction button opens the settings screen.
        activity.instructionBtn.performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextScreen(SettingActivity.class)).setup().get();
        // Clearing the history in settings empties the list that the main activity shows, and its
        // empty-state layout returns.
        settings.findViewById(R.id.clear_history_btn).performClick();
        assertEquals(0, MainActivity.photoList.size());
        assertEquals(View.VISIBLE, activity.saveItLayout.getVisibility());
    }

    @Test
    public void theGuidelineOpensAndCloses() throws Exception {
        launch(null);
        activity.openGuidelineBtn.performClick();
        ShowcaseActivity showcase = Robolectric.buildActivity(ShowcaseActivity.class, nextScreen(ShowcaseActivity.class)).setup().get();
        showcase.findViewById(R.id.showcase_close_btn).performClick();
        // The close button finishes the showcase.
        assertTrue(showcase.isFinishing());
    }

    /** The play icon streams the video, or downloads it first, and plays the saved file once there. */
    @Test
    public void thePlayIconPlaysTheVideo() throws Exception {
        launch(link("V1"));
        awaitRows(1);
        View play = row(0).itemView.findViewById(R.id.video_play_icon);
        play.performClick();
        // Answering negative streams the video rather than downloading it: the player gets the
        // media URL and a content_type of 3.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent stream = nextScreen(PlayerActivity.class);
        assertEquals(MEDIA + "v1.mp4", stream.getDataString());
        assertEquals(3, stream.getIntExtra("content_type", 0));
        play.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Answering positive downloads first; the test waits until the file exists and the player
        // has been started.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        File saved = new File(DownloadUtils.getSavePath(activity) + "bob_V1.mp4");
        runUntil(() -> saved.isFile() && shadowOf(activity).peekNextStartedActivity() != null);
        nextScreen(PlayerActivity.class);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Once the file exists, a tap opens the player on the local path with no new dialog, which
        // the unchanged latest dialog shows.
        play.performClick();
        assertEquals(saved.getPath(), nextScreen(PlayerActivity.class).getDataString());
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
        // The player is built from the streaming intent to check that it starts with those extras.
        Robolectric.buildActivity(PlayerActivity.class, stream).setup();
    }
}
