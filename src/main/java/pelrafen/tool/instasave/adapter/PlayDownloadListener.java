/*
 * Positive button of the play dialog. When the activity reports permission, it starts a
 * DownloadAndPlayVideoTask for the video URL, saved under the same .mp4 file name that
 * PlayClickListener checks for.
 */
package pelrafen.tool.instasave.adapter;

import android.content.DialogInterface;

import pelrafen.tool.instasave.download.DownloadUtils;

class PlayDownloadListener implements DialogInterface.OnClickListener {
    final PlayClickListener clickListener;

    PlayDownloadListener(PlayClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When hasPermission returns false, this listener starts no task.
        if (clickListener.adapter.activity.hasPermission()) {
            String fileName = DownloadUtils.buildFileName(clickListener.photo, ".mp4");
            clickListener.adapter.activity.new DownloadAndPlayVideoTask(fileName, clickListener.photo.getVideoUrl(), true).execute();
        }
    }
}
