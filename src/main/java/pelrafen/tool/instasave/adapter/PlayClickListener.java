/*
 * Handles taps on a post's play icon. For any post whose type differs from Constants.imageType, it
 * builds the expected local .mp4 path from the save directory and the photo, and plays that file
 * if it exists. Otherwise it shows a dialog whose buttons hand off to PlayDownloadListener or
 * PlayOpenListener, which both read this object's adapter and photo fields.
 */
package pelrafen.tool.instasave.adapter;

import android.app.AlertDialog;
import android.view.View;

import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadUtils;
import pelrafen.tool.instasave.model.InstaPhoto;

import java.io.File;

class PlayClickListener implements View.OnClickListener {
    final PostAdapter adapter;
    final InstaPhoto photo;

    PlayClickListener(PostAdapter adapter, InstaPhoto photo) {
        this.adapter = adapter;
        this.photo = photo;
    }

    @Override
    public void onClick(View view) {
        // Image posts fall through silently, so not even the play analytics event is logged for
        // them.
        if (!Constants.imageType.equals(photo.getType())) {
            String path = DownloadUtils.getSavePath(adapter.activity) + DownloadUtils.buildFileName(photo, ".mp4");
            // Only the file's existence is checked, so a partly written file at this path would
            // still be played.
            boolean autoDownloaded = new File(path).exists();
            if (autoDownloaded) {
                adapter.activity.playVideo(path);
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(adapter.activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.download_before_notice).setPositiveButton(R.string.txt_ok, new PlayDownloadListener(this));
                alertBuilder.setNegativeButton(R.string.txt_just_play, new PlayOpenListener(this)).show();
            }
            // Logged once per tap on a video, whether it played at once or the dialog appeared,
            // before any dialog button is chosen.
            AnalyticsLogger.getInstance(adapter.activity).logPlayVideo();
        }
    }
}
