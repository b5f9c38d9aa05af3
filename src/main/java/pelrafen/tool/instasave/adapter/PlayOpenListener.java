/*
 * Negative button of the play dialog: it streams the post's remote video URL through the activity,
 * with no permission check and no download.
 */
package pelrafen.tool.instasave.adapter;

import android.content.DialogInterface;

class PlayOpenListener implements DialogInterface.OnClickListener {
    final PlayClickListener clickListener;

    PlayOpenListener(PlayClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickListener.adapter.activity.playVideo(clickListener.photo.getVideoUrl());
    }
}
