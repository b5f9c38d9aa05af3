/*
 * Binds a list of InstaPhoto posts to RecyclerView rows inflated from main_listview_item. Each
 * bind loads the thumbnail, loads the author's circular avatar into two image views and writes the
 * trimmed author name twice. It also wires the download, share, repost, avatar and play controls
 * to MainActivity methods, and download, share and repost act only when activity.hasPermission()
 * is true. The list is stored as given, not copied, so later changes to it show up in getItemCount
 * and in later binds.
 */
package pelrafen.tool.instasave.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import pelrafen.tool.instasave.MainActivity;
import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.download.CircleTransform;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadUtils;
import pelrafen.tool.instasave.model.InstaPhoto;

import java.util.ArrayList;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {
    ArrayList<InstaPhoto> posts;
    /**
     * Package-private so that PlayClickListener and the dialog listeners can reach the activity
     * through the adapter.
     */
    MainActivity activity;

    public PostAdapter(MainActivity activity, ArrayList<InstaPhoto> posts) {
        this.activity = activity;
        this.posts = posts;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position must be within 0..posts.size()-1, which getItemCount guarantees for the
        // RecyclerView's own calls.
        final InstaPhoto photo = posts.get(position);
        DownloadUtils.loadThumbnail(activity, holder.photo, photo.getUrl());
        // Any exception while building or starting the avatar request is caught and ignored, so
        // the rest of the row still binds. Both the placeholder and the error image show the round
        // app icon.
        try {
            RequestCreator requestCreator = Picasso.get().load(photo.getProfilePhoto());
            requestCreator.transform(new CircleTransform());
            requestCreator.placeholder(R.drawable.instagram_round_icon);
            requestCreator.error(R.drawable.instagram_round_icon);
            requestCreator.into(holder.userPhoto);
        } catch (Exception ignored) {
        }

        // Same profile photo URL and transform again, this time for the repost header avatar.
        try {
            RequestCreator requestCreator = Picasso.get().load(photo.getProfilePhoto());
            requestCreator.transform(new CircleTransform());
            requestCreator.placeholder(R.drawable.instagram_round_icon);
            requestCreator.error(R.drawable.instagram_round_icon);
            requestCreator.into(holder.repostUserPhoto);
        } catch (Exception ignored) {
        }

        // getAuthorName must not return null, because this line sits outside the try blocks.
        String displayUsername = photo.getAuthorName().trim();

        holder.username.setText(displayUsername);
        holder.repostUsername.setText(displayUsername);

        // Listeners are replaced on every bind because holders are recycled. Each new closure
        // captures this bind's photo and holder, so a tap never acts on a post shown earlier in
        // the same row.
        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.hasPermission()) {
                    activity.saveMedia(photo, holder);
                }
            }
        });
        holder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.hasPermission()) {
                    activity.shareAfterAd(photo, holder);
                }
            }
        });
        holder.repostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.hasPermission()) {
                    activity.repostAfterAd(photo, holder);
                }
            }
        });

        // open user in Instagram
        holder.userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openInInstagram(photo);
            }
        });
        // Tapping the name forwards to the avatar's click, so both open the same profile.
        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.userPhoto.performClick();
            }
        });

        // Any type other than the image type counts as playable here.
        if (!Constants.imageType.equals(photo.getType())) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }
        // The listener is set even for images. The icon is GONE for them, and PlayClickListener
        // ignores image posts anyway.
        holder.playIcon.setOnClickListener(new PlayClickListener(this, photo));

        // The tint is reapplied on every bind so recycled rows always carry the surface text
        // color.
        int iconColor = ContextCompat.getColor(activity, R.color.surfaceTextColor);
        holder.downloadBtn.setColorFilter(iconColor);
        holder.shareBtn.setColorFilter(iconColor);
        holder.repostBtn.setColorFilter(iconColor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_listview_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * ButterKnife.bind fills each annotated field from the view id in its annotation. The photo
     * and repostLayout fields are public, the rest visible only within this package.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.insta_photo)
        public ImageView photo;
        @BindView(R.id.download_btn)
        ImageView downloadBtn;
        @BindView(R.id.share_btn)
        ImageView shareBtn;
        @BindView(R.id.repost_btn)
        ImageView repostBtn;
        @BindView(R.id.user_photo)
        ImageView userPhoto;
        @BindView(R.id.user_name)
        TextView username;
        @BindView(R.id.repost_user_photo)
        ImageView repostUserPhoto;
        @BindView(R.id.repost_user_name)
        TextView repostUsername;
        @BindView(R.id.video_play_icon)
        ImageView playIcon;
        @BindView(R.id.repost_user_layout)
        public LinearLayout repostLayout;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
