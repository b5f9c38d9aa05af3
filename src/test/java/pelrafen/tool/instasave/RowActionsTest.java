/*
 * Robolectric tests of each button on a history row, run against one photo row and one video row.
 * The setup saves P1 and then types V1 into the URL field, so the newer video sits at position 0
 * and the photo at position 1; the tests rely on that order. Results are checked where they land:
 * files under the save directory, toasts, started intents, the clipboard and the stored history.
 * Video actions finish in the background, so their checks wait with runUntil before reading the
 * started intent.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadUtils;
import pelrafen.tool.instasave.download.ShareHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * A row's buttons, on a photo row and a video row. Six saved media make the app try an
 * interstitial first: the ad stand-in never fills, so each action goes on at once.
 */
public class RowActionsTest extends AppTestBase {

    @Before
    public void photoAndVideoRows() throws Exception {
        // Written before launch, so the activity reads a count of 6 from the start.
        PrefsStore.putInt(context, Constants.mediaCountKey, 6);
        launch(link("P1"));
        awaitRows(1);
        // Setting the text is enough to save a second link, and awaitRows(2) waits for its row.
        activity.urlEdittext.setText(link("V1"));
        awaitRows(2);
    }

    /**
     * Clicks a child view of the row at that position, counted from the top with the newest first.
     */
    void tap(int position, int button) throws InterruptedException {
        row(position).itemView.findViewById(button).performClick();
    }

    File savedVideo() {
        // A saved video is named author_photoId.mp4 under the app's save path, here bob_V1.mp4.
        return new File(DownloadUtils.getSavePath(activity) + "bob_V1.mp4");
    }

    /** What the app that the video is sent to reads: a content URI that it may read. */
    String sentVideo(Intent send) throws Exception {
        // Without FLAG_GRANT_READ_URI_PERMISSION the receiving app could not open the content URI,
        // so the flag is checked before the stream is read.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        // Reading through the resolver shows that the URI leads to the saved bytes, not just that
        // it is well formed.
        try (InputStream in = context.getContentResolver().openInputStream(stream)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void theDownloadButtonSavesThePhotoAndTheVideo() throws Exception {
        tap(1, R.id.download_btn);
        assertEquals(activity.getString(R.string.txt_save_photo_successful), ShadowToast.getTextOfLatestToast());
        // The photo is stored as ann_P1.jpg under appFolderPath; its first two bytes FF D8 are the
        // JPEG start-of-image marker.
        byte[] jpeg = Files.readAllBytes(new File(DownloadUtils.getSaveDirectory() + Constants.appFolderPath + "ann_P1.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        tap(0, R.id.download_btn);
        // The video downloads in the background, so the test waits for the success toast before
        // reading the file.
        runUntil(() -> activity.getString(R.string.txt_save_video_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("video one", new String(Files.readAllBytes(savedVideo().toPath())));
        // No permission was requested on the way.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theShareButtonOffersThePhotoAndTheVideo() throws Exception {
        tap(1, R.id.share_btn);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 10003, and that result drives the
        // cleanup checked below.
        assertEquals(10003, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image sent must be the same MediaStore row recorded in ShareHelper.lastSharedUri.
        assertEquals(ShareHelper.lastSharedUri, shared);
        assertTrue(shared.toString().startsWith("content://media/external/images/media/"));
        // Returning RESULT_OK from the chooser makes the app delete that image row through the
        // content resolver.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(context.getContentResolver()).getDeletedUris().contains(shared));

        tap(0, R.id.share_btn);
        // peek waits for the background video share without using up its intent.
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", video.getType());
        assertEquals("video one", sentVideo(video));
    }

    @Test
    public void theRepostButtonCopiesTheCaptionAndSendsThePostToInstagram() throws Exception {
        tap(1, R.id.repost_btn);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the checkbox stores disableCaptionDialogKey at once, before any button is
        // pressed.
        prompt.findViewById(R.id.caption_checkbox).performClick();
        assertTrue(PrefsStore.getBoolean(context, Constants.disableCaptionDialogKey));
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied caption joins the author, the post text and two fixed hashtags.
        assertEquals("Repost from @ann: Lake #one #InstaSaveApp #QuickSaveApp", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constants.instagramPackage, photo.getPackage());
        assertEquals("image/*", photo.getType());
        assertTrue(photo.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));

        tap(0, R.id.repost_btn);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constants.instagramPackage, video.getPackage());
        assertEquals("video one", sentVideo(video));
        // The caption prompt showed only once, for the photo, since the ticked checkbox turned it
        // off before the video repost.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.caption_checkbox) != null).count());
    }

    @Test
    public void theAvatarOpensThePostInInstagramOrInTheBrowser() throws Exception {
        // A1 adds three rows, making five, with row 1 belonging to A1 and row 3 to V1.
        activity.urlEdittext.setText(link("A1"));
        awaitRows(5);
        // The avatar opens the post as an intent aimed at Instagram's package.
        tap(1, R.id.user_photo);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Constants.instagramPackage, open.getPackage());
        assertEquals("https://www.instagram.com/p/A1", open.getDataString());
        // From here an intent no app resolves fails, and only a browser is installed, so the
        // Instagram intent cannot start and the post opens with no package set, which the browser
        // resolves.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("org.browser");
        tap(3, R.id.user_name);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals("https://www.instagram.com/p/V1", browser.getDataString());
    }

    /** A swipe asks first: cancel keeps the row, delete removes it; with don't-ask-again it goes at once. */
    @Test
    public void aSwipeDeletesTheRow() throws Exception {
        swipe(0);
        // Cancel keeps both rows.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, MainActivity.photoList.size());
        swipe(0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Delete removes V1 from the list and from the stored history, leaving P1 at position 0.
        assertEquals("P1", MainActivity.photoList.get(0).getPhotoId());
        assertFalse(stored().contains("V1"));
        swipe(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking don't-ask-again and then cancelling still keeps the row, but the choice is
        // saved.
        ask.findViewById(R.id.checkbox).performClick();
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, MainActivity.photoList.size());
        swipe(0);
        // No new dialog appears, since the latest is still the earlier one; the row goes at once
        // and the empty list brings back the guideline layout.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, MainActivity.photoList.size());
        assertFalse(stored().contains("P1"));
        assertEquals(View.VISIBLE, activity.saveItLayout.getVisibility());
    }

    /** What the list's ItemTouchHelper does once a row is swiped away: here no finger moves it. */
    void swipe(int position) throws Exception {
        // The list's first item decoration is its ItemTouchHelper; its private mCallback is
        // reached by reflection so that onSwiped can be called directly.
        ItemTouchHelper helper = (ItemTouchHelper) activity.mainListview.getItemDecorationAt(0);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row(position), ItemTouchHelper.START);
    }
}
