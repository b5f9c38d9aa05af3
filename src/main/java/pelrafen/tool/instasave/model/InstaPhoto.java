package pelrafen.tool.instasave.model;

import pelrafen.tool.instasave.download.Constants;

import java.util.ArrayList;

/**
 * One saved post, or one item of an album. Gson writes these fields by name into the stored list,
 * and InstaPhotoParser reads them back; posts holds an album's items while it is being fetched.
 * A post is an image unless its type says otherwise.
 */
public class InstaPhoto {
    private String url;
    private String caption;
    private String authorName;
    private String photoId;
    private String type = Constants.imageType;
    private String videoUrl;
    private String profilePhoto;
    private String albumId;
    private ArrayList<InstaPhoto> posts;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void setProfilePhoto(String profilePhoto) {
        this.profilePhoto = profilePhoto;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public ArrayList<InstaPhoto> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<InstaPhoto> posts) {
        this.posts = posts;
    }
}
