/*
 * Tests the fetch path end to end against the stub server. A link reaches the app by a share at
 * launch, by the clipboard, or by setting urlEdittext, and each test then waits until
 * MainActivity.photoList holds the expected rows and no requests are pending before checking them.
 * The cases cover a photo, a video, an album and a short link, failures that show a snackbar,
 * clipboard fetching at launch and below Android 10, the top button's refusals, the API-server
 * fetch with its page fallback, and auto-save writing files and showing toasts.
 */
package pelrafen.tool.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadUtils;
import pelrafen.tool.instasave.model.InstaPhoto;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class FetchTest extends AppTestBase {

    @Test
    public void aSharedPhotoLinkAddsThePostAndStoresIt() throws Exception {
        launch(link("P1"));
        // awaitRows also waits for pendingRequests to reach 0, so the fetch has finished before
        // the fields are checked.
        awaitRows(1);
        InstaPhoto photo = MainActivity.photoList.get(0);
        assertEquals("ann", photo.getAuthorName());
        assertEquals("P1", photo.getPhotoId());
        assertEquals(MEDIA + "p1.png", photo.getUrl());
        assertEquals("Lake #one", photo.getCaption());
        assertEquals(MEDIA + "ann.png", photo.getProfilePhoto());
        // stored() returns the JSON saved in preferences; Gson writes the field name, so photoId
        // appears there as a key.
        assertTrue(stored().contains("\"photoId\":\"P1\""));
    }

    @Test
    public void anAlbumPutsItsItemsInOrderAtTheTop() throws Exception {
        launch(link("P1"));
        awaitRows(1);
        activity.urlEdittext.setText(link("A1"));
        // The album's three items join the earlier row: 1 + 3 = 4.
        awaitRows(4);
        InstaPhoto first = MainActivity.photoList.get(0), second = MainActivity.photoList.get(1), third = MainActivity.photoList.get(2);
        assertEquals("A1a", first.getPhotoId());
        assertEquals(Constants.imageType, first.getType());
        assertEquals("A1b", second.getPhotoId());
        assertEquals(Constants.videoType, second.getType());
        assertEquals(MEDIA + "a2.mp4", second.getVideoUrl());
        assertEquals("A1", second.getAlbumId());
        assertEquals("cat", second.getAuthorName());
        assertEquals("A1c", third.getPhotoId());
        assertEquals(Constants.imageType, third.getType());
        assertEquals(MEDIA + "a3.png", third.getUrl());
        // The earlier post moves down to index 3, so the album's items go on top, kept in their
        // own order.
        assertEquals("P1", MainActivity.photoList.get(3).getPhotoId());
    }

    /** A page whose album items do not say which are videos: an item with no video after it is an image. */
    @Test
    public void anAlbumItemAfterTheLastVideoIsAnImage() throws Exception {
        // The four %s are filled in order: the type name, the shortcode, the file name behind
        // MEDIA, and an optional extra field such as video_url, which is empty for the image.
        String item = "{\"node\":{\"__typename\":\"%s\",\"shortcode\":\"%s\",\"display_url\":\"" + MEDIA + "%s\"%s}}";
        byte[] page = ("<html><body><script>{\"owner\":{\"profile_pic_url\":\"\"},\"edge_sidecar_to_children\":{\"edges\":["
                + String.format(item, "GraphVideo", "B1", "a2.png", ",\"video_url\":\"" + MEDIA + "a2.mp4\"") + ","
                + String.format(item, "GraphImage", "B2", "a3.png", "") + "]}}</script></body></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/p/B0", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // page already holds the bytes, so its length is the byte count that the response
            // header needs.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        launch(null);
        activity.urlEdittext.setText(link("B0"));
        awaitRows(2);
        assertEquals(Constants.videoType, MainActivity.photoList.get(0).getType());
        assertEquals(Constants.imageType, MainActivity.photoList.get(1).getType());
        assertEquals(MEDIA + "a3.png", MainActivity.photoList.get(1).getUrl());
    }

    @Test
    public void aVideoPostAndAShortLinkAreFetched() throws Exception {
        // The link is shared inside other text; the short ig.me/V1 form has to be picked out of it
        // and fetched as post V1.
        launch("see http://ig.me/V1 now");
        awaitRows(1);
        InstaPhoto video = MainActivity.photoList.get(0);
        assertEquals(Constants.videoType, video.getType());
        assertEquals("V1", video.getPhotoId());
        assertEquals(MEDIA + "v1.mp4", video.getVideoUrl());
    }

    @Test
    public void anUnknownPostOrAForeignLinkShowsTheFailure() throws Exception {
        launch(link("P1"));
        awaitRows(1);
        activity.urlEdittext.setText(link("NOPE"));
        assertEquals(activity.getString(R.string.txt_save_photo_failed), snackbar());
        // Each relaunch tears down the previous activity first, so only one MainActivity runs at a
        // time.
        controller.pause().stop().destroy();
        launch("http://example.com/p/P2/");
        assertEquals(activity.getString(R.string.txt_save_photo_failed), snackbar());
        controller.pause().stop().destroy();
        launch("http://ig.me/");
        assertEquals(activity.getString(R.string.txt_save_photo_failed), snackbar());
        // photoList is static, so it keeps the P1 row across the relaunches; a count of 1 shows
        // that none of the three failures added a row.
        assertEquals(1, MainActivity.photoList.size());
    }

    @Test
    public void aLinkOnTheClipboardIsFetchedAtLaunch() throws Exception {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "see " + link("P1")));
        // The clip set above puts text before the link, so the launch has to find the link inside
        // the clip's text.
        launch(null);
        awaitRows(1);
        assertEquals("P1", MainActivity.photoList.get(0).getPhotoId());
    }

    /** Below Android 10 the screen fetches each link copied while it lives, and stops once it is destroyed. */
    @Test
    public void belowAndroid10ACopiedLinkIsFetchedUntilTheScreenIsDestroyed() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around the launch, and restored in finally even if the launch
        // throws, so only the screen's creation sees Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            launch(null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", link("P1")));
        awaitRows(1);
        controller.pause().stop().destroy();
        // Clearing controller keeps stopHost from tearing the activity down a second time.
        controller = null;
        clipboard.setPrimaryClip(ClipData.newPlainText("", link("V1")));
        // Two seconds would give a fetch of V1 time to add a row if the listener were still
        // registered; the count stays 1.
        run(2000);
        assertEquals(1, MainActivity.photoList.size());
    }

    @Test
    public void theTopFetchButtonRefusesWhatIsNotAPostLink() throws Exception {
        launch(null);
        assertEquals(android.view.View.VISIBLE, activity.android10TopFetchLayout.getVisibility());
        // The edit text is empty here, so the button shows the wrong-format message.
        activity.topSaveItBtn.performClick();
        assertEquals(activity.getString(R.string.txt_wrong_format), snackbar());
        activity.urlEdittext.setText("http://example.com/p/P1/");
        activity.topSaveItBtn.performClick();
        assertEquals(activity.getString(R.string.txt_wrong_format), snackbar());
        // A post link set in the edit text is fetched without pressing the button.
        activity.urlEdittext.setText(link("P1"));
        awaitRows(1);
    }

    /** With use_server_fetch on, a post comes from the API server, or from the page when it fails. */
    @Test
    public void theServerFetchUsesTheApiAndFallsBackToThePage() throws Exception {
        config("use_server_fetch=true");
        launch(null);
        // Waits until the config is stored, so the fetch below already sees use_server_fetch on.
        runUntil(() -> PrefsStore.getUseServerFetch(context));
        System.setProperty("http.nonProxyHosts", "www.instagram.com");
        activity.urlEdittext.setText(link("V1"));
        awaitRows(1);
        assertEquals(MEDIA + "v1.mp4", MainActivity.photoList.get(0).getVideoUrl());
        // Now the API host skips the proxy; that reserved .example name does not resolve, so the
        // API call fails and the post has to come from its page.
        System.setProperty("http.nonProxyHosts", "api-host.example");
        activity.urlEdittext.setText(link("P1"));
        awaitRows(2);
        assertEquals(MEDIA + "p1.png", MainActivity.photoList.get(0).getUrl());
    }

    @Test
    public void autoSaveWritesTheFetchedPhotoAndVideo() throws Exception {
        // Auto-save is turned on before the launch, so the shared link's fetch saves its media.
        PrefsStore.putBoolean(context, Constants.autoSaveKey, true);
        launch(link("P1"));
        awaitRows(1);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.txt_auto_save_prefix) + " " + activity.getString(R.string.txt_save_photo_successful), ShadowToast.getTextOfLatestToast());
        // The photo is saved as author_id.jpg, here ann_P1.jpg, under the app folder.
        assertTrue(new File(DownloadUtils.getSaveDirectory() + Constants.appFolderPath, "ann_P1.jpg").isFile());
        activity.urlEdittext.setText(link("V1"));
        awaitRows(2);
        File video = new File(DownloadUtils.getSavePath(activity), "bob_V1.mp4");
        // The video is written in the background, so the test first waits for the file to appear.
        runUntil(video::isFile);
        // The toast follows the write, so a short extra run lets it show before it is read.
        run(300);
        assertEquals(activity.getString(R.string.txt_auto_save_prefix) + " " + activity.getString(R.string.txt_save_video_successful), ShadowToast.getTextOfLatestToast());
    }
}
