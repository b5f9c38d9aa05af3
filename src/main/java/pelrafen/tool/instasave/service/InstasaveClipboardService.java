/*
 * Keeps a clipboard listener for the life of the service: onCreate registers it, onDestroy removes
 * it, and onStartCommand raises the service to the foreground with a notification. Each change to
 * the clip is checked with DownloadUtils.isInstagramLink, and a matching text goes to
 * DownloadHelper.downloadMedia on a new thread.
 */
package pelrafen.tool.instasave.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.IBinder;

import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadHelper;
import pelrafen.tool.instasave.download.DownloadUtils;

/**
 * Runs in the foreground while the service switch is on, and saves each Instagram link copied to
 * the clipboard into the history, off the main thread because the fetch is done in place.
 */
public class InstasaveClipboardService extends Service {
    private ClipboardManager clipboardManager;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboardManager.getPrimaryClip();
            // Returns on a null clip, on a clip with no items, or when the first item has no text,
            // as with a URI-only clip; items after the first are never looked at.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
                return;
            final String copyText = clip.getItemAt(0).getText().toString();
            if (DownloadUtils.isInstagramLink(copyText)) {
                // Each matching copy starts its own thread, so copying the same link twice starts
                // two fetches.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadHelper.downloadMedia(InstasaveClipboardService.this, copyText);
                    }
                }).start();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DownloadUtils.isOreoOrAbove()) {
            // The channel has to exist before the notification is built, since on Android 8 and
            // later a notification is posted to a named channel.
            DownloadHelper.createNotificationChannel(this);
        }
        startForeground(Constants.versionId, DownloadHelper.buildNotification(this, getString(R.string.txt_service_running)));
        // START_STICKY has the system recreate the service after killing it and call this method
        // again with a null intent, which it does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the listener keeps a destroyed service from receiving further clip changes.
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
