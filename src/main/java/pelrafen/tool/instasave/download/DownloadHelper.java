/*
 * Turns a shared link into entries of the saved-media list and, when autosave is on, into files on
 * disk. resolveAndDownload resolves short links by reading the redirect target on a worker thread.
 * saveInstaPhoto then fetches the post, merges it into the JSON list kept in SharedPreferences and
 * persists it through savePhotoList, which trims it to the configured limit. It also hands each
 * item to startAutoDownload, which runs a DownloadTask. Toasts go through showToast so they can be
 * raised from any thread, and the notification helpers post to the channel that
 * createNotificationChannel registers.
 */
package pelrafen.tool.instasave.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import pelrafen.tool.instasave.MainActivity;
import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.model.InstaPhoto;
import pelrafen.tool.instasave.model.InstatPhotoList;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class DownloadHelper{

    /**
     * Uses the Oreo channel API, so callers must only invoke it on API 26 or above; it registers
     * the channel id that buildNotification posts to.
     */
    @TargetApi(26)
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = context.getString(R.string.txt_ntfc_name);
        String description = context.getString(R.string.txt_ntfc_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel =
                new NotificationChannel(Constants.notificationChannelId, name, importance);

        channel.setDescription(description);

        notificationManager.createNotificationChannel(channel);
    }

    public static Notification buildNotification(Context context, String content) {
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity with the version id stored under the
        // notification key.
        intent.putExtra(Constants.notificationKey, Constants.versionId);

        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with request code 0, so the
        // newest extras are delivered.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.notificationChannelId);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_service_run_large);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(content);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    public static void cancelNotification(Activity activity, int notificationId) {
        NotificationManager manager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);

        manager.cancel(notificationId);
    }

    /**
     * Downloads one file off the main thread; doInBackground keeps the outcome in succeeded, and
     * onPostExecute reads it on the main thread.
     */
    public static class DownloadTask extends AsyncTask<Void, Void, Void> {
        Context context;
        boolean succeeded = false;
        String url, filePath;
        boolean isVideo;

        public DownloadTask(Context context, String filePath, String url, boolean isVideo) {
            this.context = context;
            this.url = url;
            this.filePath = filePath;
            this.isVideo = isVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(isVideo) {
                // Videos go through the fallback-capable saver and other media through the
                // app-directory saver; both report success as a boolean.
                succeeded = MediaDownloader.saveVideoWithFallback(url, filePath, context);
            } else {
                succeeded = MediaDownloader.saveFileToAppDir(url, filePath, context);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only failure is reported here, with a message chosen by media type; a successful
            // download stays silent.
            if (!succeeded){
                if(isVideo) {
                    showToast(context, context.getString(R.string.txt_save_video_failed));
                } else {
                    showToast(context, context.getString(R.string.txt_save_photo_failed));
                }
            }
        }
    }

    /**
     * Does nothing unless autosave is enabled. Items of the image type are saved as .jpg from
     * getUrl and everything else as .mp4 from getVideoUrl; e.g. author cat and id Bx1 give
     * cat_Bx1.jpg.
     */
    private static void startAutoDownload(Context context, InstaPhoto instaPhoto) {
        if(PrefsStore.getBoolean(context, Constants.autoSaveKey)){
            if(instaPhoto.getType().equals(Constants.imageType)) {
                new DownloadTask(context, DownloadUtils.buildFileName(instaPhoto, ".jpg"), instaPhoto.getUrl(), false)
                        .execute();
            } else {
                new DownloadTask(context, DownloadUtils.buildFileName(instaPhoto, ".mp4"), instaPhoto.getVideoUrl(), true)
                        .execute();
            }

            AnalyticsLogger.getInstance(context).logCustomEvent("download_by_autosave");
        }
    }

    public static void showToast(final Context ctx, final String msg) {
        // Posting to the main looper lets worker threads, such as the short-link thread, show a
        // toast.
        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void downloadMedia(final Context context, String link) {
        // With no album id, saveInstaPhoto shows its own success or failure toast.
        resolveAndDownload(context, link, null, null);
    }

    public static void saveInstaPhoto(final Context context, String link,
                                      final String albumId, final String caption) {
        // A null result means the fetch failed and leads to the failure branch at the end.
        InstaPhoto instaPhoto = MediaDownloader.fetchPhoto(link);
        ArrayList<InstaPhoto> photoList = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        // The stored list is read back from its JSON; an empty or unreadable value is swallowed
        // and leaves photoList empty, so the merge starts fresh.
        String instaSaveList = prefs.getString(Constants.photoListKey, "");
        try {
            ArrayList<InstaPhoto> tmpList = (ArrayList<InstaPhoto>) InstaPhotoParser.readPhotosFromStream(new ByteArrayInputStream(instaSaveList.getBytes(Charset.defaultCharset())));
            if(tmpList != null)
                photoList.addAll(tmpList);
        } catch (Exception e){}

        if(instaPhoto != null) {
            // Album branch: posts are walked from last to first and each is inserted at index 0,
            // so posts A, B, C end up at the head in the order A, B, C.
            if(instaPhoto.getPosts() != null && instaPhoto.getPosts().size() > 0){
                AnalyticsLogger.getInstance(context).logCustomEvent("album_download");
                for(int i = instaPhoto.getPosts().size() - 1; i >= 0; i --){
                    InstaPhoto post = instaPhoto.getPosts().get(i);
                    // Each child takes author, caption and profile photo from the parent, and the
                    // parent's photo id becomes its album id.
                    post.setAuthorName(instaPhoto.getAuthorName());
                    post.setCaption(instaPhoto.getCaption());
                    post.setAlbumId(instaPhoto.getPhotoId());
                    post.setProfilePhoto(instaPhoto.getProfilePhoto());

                    // Scanning from the end, the first stored entry with the same file name or
                    // photo id is removed, so a repeat download moves the item to the top instead
                    // of duplicating it; at most one match is removed per post.
                    for (int j = photoList.size() - 1; j >= 0; j--) {
                        if ((DownloadUtils.isSameFileName(photoList.get(j).getUrl(), post.getUrl())
                                || photoList.get(j).getPhotoId().equals(post.getPhotoId()))) {
                            photoList.remove(j);
                            break;
                        }
                    }
                    photoList.add(0, post);
                    // The list is written after every post, and only this branch adds to the media
                    // count that gates the rate-app prompt.
                    savePhotoList(context, photoList);
                    PrefsStore.addMediaCount(context, 1);
                    startAutoDownload(context, post);
                }
            } else {
                boolean shouldAdd = true;
                // The id comes from the link's shortcode, or from the current time in milliseconds
                // when none is found.
                instaPhoto.setPhotoId(DownloadUtils.extractShortcode(link));
                // For each stored duplicate, a missing profile photo is copied from it. A
                // duplicate that has a profile photo is kept and the new item is not added, while
                // one without a profile photo is removed and the scan continues.
                for (int i = photoList.size() - 1; i >= 0; i--){
                    if((DownloadUtils.isSameFileName(photoList.get(i).getUrl(), instaPhoto.getUrl())
                            || photoList.get(i).getPhotoId().equals(instaPhoto.getPhotoId()))){
                        if(instaPhoto.getProfilePhoto() == null || instaPhoto.getProfilePhoto().isEmpty()) {
                            instaPhoto.setProfilePhoto(photoList.get(i).getProfilePhoto());
                        }
                        if(!TextUtils.isEmpty(photoList.get(i).getProfilePhoto())) {
                            shouldAdd = false;
                            break;
                        } else {
                            photoList.remove(i);
                        }
                    }
                }
                // Caller-supplied album id and caption replace the fetched ones only when
                // non-empty.
                if(!TextUtils.isEmpty(albumId)) {
                    instaPhoto.setAlbumId(albumId);
                }
                if(!TextUtils.isEmpty(caption)) {
                    instaPhoto.setCaption(caption);
                }
                if(shouldAdd) {
                    photoList.add(0, instaPhoto);
                }

                // The list is saved and autosave started even when shouldAdd is false, so an
                // already stored entry can still trigger a download.
                savePhotoList(context, photoList);
                startAutoDownload(context, instaPhoto);
            }

            AnalyticsLogger.getInstance(context).logLocalDownloadSuccess(link, true);
            AnalyticsLogger.getInstance(context).logDownloadByService();
            // A non-empty album id suppresses toasts, so per-item calls within an album stay
            // quiet; analytics are logged either way.
            if(TextUtils.isEmpty(albumId)) {
                showToast(context, context.getString(R.string.txt_save_photo_successful));
            }
        } else {
            if(TextUtils.isEmpty(albumId)) {
                showToast(context, context.getString(R.string.txt_save_photo_failed));
            }
            AnalyticsLogger.getInstance(context).logErrorDownloadFailed(link);
        }
    }

    public static void resolveAndDownload(final Context context, final String url,
                                          final String albumId, final String caption) {

        // Short links are matched case-insensitively and resolved on a new thread because Android
        // forbids network requests on the main thread.
        if (url.toLowerCase().contains(Constants.igShortHost)) {
            new Thread(new Runnable() {
                public void run() {
                    try {

                        // extractShortLink picks the short link out of the shared text. Redirects
                        // are not followed, so the Location header holds the target, which is then
                        // processed as a normal link on this same thread.
                        HttpURLConnection conn = (HttpURLConnection) new URL(DownloadUtils.extractShortLink(url)).openConnection();
                        conn.setInstanceFollowRedirects(false);
                        String redirectingLocation = conn.getHeaderField("location");
                        saveInstaPhoto(context, redirectingLocation, albumId, caption);
                        conn.disconnect();

                    } catch (Exception e1) {
                        // Any failure, network or parsing, ends here with the same toast rule as
                        // saveInstaPhoto.
                        e1.printStackTrace();
                        if(TextUtils.isEmpty(albumId)) {
                            showToast(context, context.getString(R.string.txt_save_photo_failed));
                        }
                        AnalyticsLogger.getInstance(context).logErrorDownloadFailed(url);
                    }
                }
            }).start();
        } else {
            // Other links are processed synchronously on the caller's thread.
            saveInstaPhoto(context, url, albumId, caption);
        }
    }

    /**
     * Wraps the list for Gson and stores it under the photo list key. storedList.list is the
     * caller's own list, so trimming also removes entries from it. The limit comes from
     * MainActivity.appVersion, or 0 when that is null, which trimPhotoList treats as no limit. Any
     * exception is swallowed and nothing is written.
     */
    public static void savePhotoList(Context context, ArrayList<InstaPhoto> photoList){
        try{
            InstatPhotoList storedList = new InstatPhotoList();

            storedList.list = photoList;

            if (storedList.list != null) {
                long photoNumberLimit = MainActivity.appVersion != null
                        ? MainActivity.appVersion.getPhotoNumberLimit() : 0;

                DownloadUtils.trimPhotoList(storedList.list, photoNumberLimit);
                PrefsStore.putString(context, Constants.photoListKey, new com.google.gson.Gson().toJson(storedList));
            }

        } catch (Exception e){}

    }
}
