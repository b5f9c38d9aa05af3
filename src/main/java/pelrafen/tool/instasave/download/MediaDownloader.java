/*
 * Scrapes a post page into an InstaPhoto and streams media URLs to device storage. fetchPhoto
 * parses the page with Jsoup and reads the og meta tags for the main image and any video. It then
 * runs parseAuthorAndCaption, parseProfileAndCaption and parsePosts in that order, each filling
 * fields of the same InstaPhoto. The placeholder author returned by the first is what the second
 * compares against. The save methods copy a URL in 5 KB chunks to a file and broadcast a
 * media-scanner intent. Most failures are caught where they happen and surface as false, null, an
 * empty string or fields left unset.
 */
package pelrafen.tool.instasave.download;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.URLUtil;

import pelrafen.tool.instasave.MainActivity;
import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.model.InstaPhoto;
import pelrafen.tool.instasave.model.InstaVersion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static helpers and no state, so each call works from its arguments, the Context and
 * stored preferences.
 */
public class MediaDownloader {

    /**
     * Writes through the document tree whose URI string comes from DownloadUtils.getSavePath. An
     * existing document with the same name is deleted first and false is returned if that delete
     * fails. Any exception, such as a null tree or a null output stream, is printed and turned
     * into false.
     */
    public static boolean saveVideoToDocumentTree(String videoURL, String filename, Context c) {
        try {
            String sPath = DownloadUtils.getSavePath(c);
            Uri sp = Uri.parse(sPath);
            DocumentFile tree = DocumentFile.fromTreeUri(c, sp);
            if (tree.findFile(filename) != null && !tree.findFile(filename).delete()) {
                return false;
            }
            DocumentFile video = tree.createFile("video/mp4", filename);
            OutputStream out = c.getContentResolver().openOutputStream(video.getUri());

            URL url = new URL(videoURL);

            URLConnection conn = url.openConnection();
            // Reads may wait up to 10 s between chunks and the connect up to 30 s; a timeout
            // throws into the catch and the method returns false.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(30000);

            InputStream in = conn.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(in, 1024 * 5);

            // Each read copies at most 5 KB; len is how many bytes actually arrived, so only that
            // slice is written.
            byte[] buffer = new byte[1024 * 5];
            int len = 0;
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            bis.close();

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(video.getUri());

            ThumbnailUtils.createVideoThumbnail(video.getUri().getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);

            c.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
    /**
     * Saves the resource at imageURL under the directory stored in PrefsStore. When none is
     * stored, it uses DownloadUtils.getSaveDirectory() plus Constants.appFolderPath.
     * FileOutputStream overwrites any file of the same name. Any exception returns false without
     * logging.
     */
    public static boolean saveFileToAppDir(String imageURL, String imageName, Context c) {
        try {
            String selectedPathString = PrefsStore.getStoredDirectory(c);
            if(TextUtils.isEmpty(selectedPathString)){
                selectedPathString =DownloadUtils.getSaveDirectory() + Constants.appFolderPath;
            }
            File file = new File(selectedPathString);
            // The mkdirs result is not checked; if the directory still cannot be created, opening
            // the FileOutputStream below throws and false is returned.
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            File filePhoto = new File(selectedPathString, imageName);
            URL url = new URL(imageURL);

            URLConnection conn = url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(30000);

            InputStream in = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in, 1024 * 5);

            FileOutputStream out = new FileOutputStream(filePhoto);
            byte[] buffer = new byte[1024 * 5];
            int len = 0;
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            bis.close();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(filePhoto);
            intent.setData(contentUri);
            c.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            return false;
        }

    }
    /**
     * Tries a plain File under getSavePath first. saveVideoToDocumentTree parses that same setting
     * as a tree URI, so one stored value serves both routes.
     */
    public static boolean saveVideoWithFallback(String videoURL, String filename, Context c) {
        try {
            String sPath = DownloadUtils.getSavePath(c);
            File file = new File(sPath);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            File fileVideo = new File(sPath, filename);

            URL url = new URL(videoURL);

            URLConnection conn = url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(30000);

            InputStream in = conn.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(in, 1024 * 5);

            FileOutputStream out = new FileOutputStream(fileVideo);
            byte[] buffer = new byte[1024 * 5];
            int len = 0;
            while ((len = bis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            bis.close();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(fileVideo);
            intent.setData(contentUri);
            ThumbnailUtils.createVideoThumbnail(fileVideo.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            c.sendBroadcast(intent);
            return true;
        } catch (Exception e) {

            // Any failure in the direct write, including on opening the connection, restarts the
            // whole download through the document tree, but only when isLollipop() holds.
            if (DownloadUtils.isLollipop()) {
                return saveVideoToDocumentTree(videoURL, filename, c);
            }
            return false;
        }
    }
    /**
     * Reads carousel children from each script that mentions profile_pic_url, owner and
     * edge_sidecar_to_children. Every such script calls setPosts with its own list, so the last
     * match wins. The loop ends at the first missing field or invalid URL and keeps the posts
     * collected so far. An exception skips setPosts for that script and later ones.
     */
    private static void parsePosts(Document doc, InstaPhoto instaPhoto) {
        try {
            InstaPhoto tmpPhoto;
            Elements elements = doc.select("script");
            for (Element element : elements) {
                String sc = element.html();
                if (!sc.contains("profile_pic_url") || !sc.contains("owner") || !sc.contains("edge_sidecar_to_children"))
                    continue;
                // The cursor starts at the sidecar key, so fields before it, such as the parent
                // post's own, are not read.
                int sIdx = sc.indexOf("edge_sidecar_to_children");
                int nextIdx;
                int eIdx;
                int idx;
                ArrayList<InstaPhoto> posts = new ArrayList<>();
                // The loop ends only when a lookup fails. sIdx always ends past display_url's
                // closing quote, which lies after sIdx, so every pass moves forward.
                while(true){
                    tmpPhoto = new InstaPhoto(); //create new one for each post
                    idx = sc.indexOf("__typename", sIdx);
                    if (idx >= 0) {

                        idx = sc.indexOf("__typename", sIdx);
                        // An item counts as video when "ideo" occurs no more than 40 chars after
                        // its "__typename". If "ideo" is absent, the item is an image.
                        int tmpIdx = sc.indexOf("ideo", idx);
                        if(tmpIdx < 0 || tmpIdx - idx > 40){
                            tmpPhoto.setType(Constants.imageType);

                        }else{
                            tmpPhoto.setType(Constants.videoType);

                        }

                    } else {
                        break;
                    }

                    // The shortcode value is the text between the first two quotes after the colon
                    // that follows the key.
                    idx = sc.indexOf("shortcode", sIdx);
                    idx = sc.indexOf(":", idx);
                    if (idx >= 0) {
                        idx = sc.indexOf("\"", idx);
                    } else {
                        break;
                    }
                    if (idx >= 0) {
                        idx++;
                        eIdx = sc.indexOf("\"", idx);
                    } else {
                        break;
                    }
                    if (eIdx < 0) {
                        break;
                    }
                    tmpPhoto.setPhotoId(sc.substring(idx, eIdx));
                    // Fields of this post are searched from its start; the next post starts after the furthest field read
                    eIdx++;
                    // Example: if sIdx is 50 and the shortcode's closing quote is at 120, eIdx
                    // becomes 121 and nextIdx is 121.
                    nextIdx = sIdx < eIdx ? eIdx : sIdx;

                    idx = sc.indexOf("display_url", sIdx);
                    if (idx >= 0) {
                        idx = sc.indexOf(":", idx);
                    } else {
                        break;
                    }
                    if (idx >= 0) {
                        idx = sc.indexOf("\"", idx);
                    } else {
                        break;
                    }
                    if (idx >= 0) {
                        idx++;
                        eIdx = sc.indexOf("\"", idx);
                    } else {
                        break;
                    }
                    if (eIdx < 0) {
                        break;
                    }
                    // Each URL is normalized before validation; a URL that fails the check ends
                    // the whole carousel scan rather than skipping one item.
                    String imgURL = DownloadUtils.normalizeUrl(sc.substring(idx, eIdx));
                    if (URLUtil.isValidUrl(imgURL)) {
                        tmpPhoto.setUrl(imgURL);
                    } else {
                        break;
                    }
                    eIdx++;
                    // If display_url closes at 300, nextIdx becomes 301, and for an image the next
                    // item is searched from 301.
                    nextIdx = nextIdx < eIdx ? eIdx : nextIdx;
                    // Only items classed as video by the 40-character rule look for video_url,
                    // also searched from this item's start.
                    if(Constants.videoType.equals(tmpPhoto.getType())){
                        idx = sc.indexOf("video_url", sIdx);
                        idx = sc.indexOf(":", idx);
                        if (idx >= 0) {
                            idx = sc.indexOf("\"", idx);
                        } else {
                            break;
                        }
                        if (idx >= 0) {
                            idx++;
                            eIdx = sc.indexOf("\"", idx);
                        } else {
                            break;
                        }
                        if (eIdx < 0) {
                            break;
                        }
                        String videoURL = DownloadUtils.normalizeUrl(sc.substring(idx, eIdx));
                        if (URLUtil.isValidUrl(videoURL)) {
                            tmpPhoto.setVideoUrl(videoURL);
                            eIdx++;
                            // A video item moves the cursor past whichever ends later, its
                            // video_url or its other fields.
                            sIdx = nextIdx < eIdx ? eIdx : nextIdx;
                        } else {
                            break;
                        }
                    } else {
                        sIdx = nextIdx;
                    }

                    posts.add(tmpPhoto);

                }
                instaPhoto.setPosts(posts);
            }

        } catch (Exception e) {
        }

    }
    private static String parseAuthorAndCaption(Document doc, InstaPhoto instaPhoto) {
        instaPhoto.setAuthorName("Instagram User");

        try {
            String ogTitle = doc.select("meta[property=og:description]").first().attr("content");
            int idx = ogTitle.indexOf("@");
            if (idx != -1) {
                int nameEnd = ogTitle.indexOf(" ", idx + 1);
                if (nameEnd != -1) {
                    String authorHandle = ogTitle.substring(idx + 1, nameEnd);
                    if (authorHandle.endsWith(")")) {
                        instaPhoto.setAuthorName(authorHandle.substring(0, authorHandle.lastIndexOf(")")));
                    } else {
                        instaPhoto.setAuthorName(authorHandle);
                    }
                }
                ogTitle = ogTitle.replace("“", "\"").replace("”", "\"");
                int quoteStart = ogTitle.indexOf("\"", idx);
                if (quoteStart != -1) {
                    int quoteEnd = ogTitle.lastIndexOf("\"");
                    if (quoteEnd > quoteStart) {
                        String caption = ogTitle.substring(quoteStart + 1, quoteEnd);
                        caption = StringEscapeUtils.unescapeJava(caption);
                        instaPhoto.setCaption(caption);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Nếu chưa đạt được tên
        if ("Instagram User".equals(instaPhoto.getAuthorName())) {
            try {
                // This fallback keeps og:title up to one character before the marker phrase. If
                // the phrase is missing, substring gets a negative end and throws, so the
                // placeholder stays.
                String ogTitle = doc.select("meta[property=og:title]").first().attr("content");
                instaPhoto.setAuthorName(ogTitle.substring(0, ogTitle.indexOf("on Instagram") - 1));
            } catch (Exception e) {
            }
        }
        // Always returns the placeholder. fetchPhoto passes it on as defaultAuthorName, and
        // parseProfileAndCaption uses it to tell whether a real author was found.
        return "Instagram User";
    }
    /**
     * For each script with owner and profile_pic_url, takes the first http URL after the first
     * profile_pic_url that follows owner, up to the next quote. A caption found under
     * edge_media_to_caption replaces any caption read from og:description. Later matching scripts
     * overwrite earlier results.
     */
    private static void parseProfileAndCaption(Document doc, InstaPhoto instaPhoto, String defaultAuthorName) {

        try {
            Elements elements = doc.select("script");
            for (Element element : elements) {
                String sc = element.html();
                if (!sc.contains("profile_pic_url") || !sc.contains("owner"))
                    continue;
                int idx = sc.indexOf("owner");
                if (idx != -1) {
                    int picIdx = sc.indexOf("profile_pic_url", idx);
                    if (picIdx != -1) {
                        picIdx = sc.indexOf("http", picIdx);
                        if (picIdx != -1) {
                            int endIdx = sc.indexOf("\"", picIdx);
                            if (endIdx != -1) {
                                String imgURL = sc.substring(picIdx, endIdx);
                                imgURL = DownloadUtils.normalizeUrl(imgURL);
                                instaPhoto.setProfilePhoto(imgURL);
                            }
                        }
                    }

                    InstaVersion appVersion = MainActivity.appVersion;
                    // The check runs when the version flag is off or appVersion is null, and only
                    // once a real author name is known. If the quoted name is missing between the
                    // first '{' after owner and the first '}' after owner, the URL after the last
                    // profile_pic_url in the script is used instead.
                    if ((appVersion == null || !appVersion.isDefaultProfilePicCrawler()) && !defaultAuthorName.equals(instaPhoto.getAuthorName())) {
                        int jsonS = sc.indexOf("{", idx);
                        int jsonE = sc.indexOf("}", idx);
                        int authIdx = sc.indexOf("\"" + instaPhoto.getAuthorName(), jsonS);
                        if (authIdx == -1 || authIdx > jsonE) {
                            idx = sc.lastIndexOf("profile_pic_url");
                            if (idx != -1) {
                                idx = sc.indexOf("http", idx);
                                if (idx != -1) {
                                    int endIdx = sc.indexOf("\"", idx);
                                    if (endIdx != -1) {
                                        String imgURL = sc.substring(idx, endIdx);
                                        imgURL = DownloadUtils.normalizeUrl(imgURL);
                                        instaPhoto.setProfilePhoto(imgURL);
                                    }
                                }
                            }
                        }
                    }

                }
                if (sc.contains("\"edge_media_to_caption")) {
                    idx = sc.indexOf("edge_media_to_caption");
                    if (idx > -1) {
                        int captionEdgesStart = sc.indexOf("[", idx);
                        int captionEdgesEnd = sc.indexOf("]", captionEdgesStart);

                        int captionStart = sc.indexOf("\"text\"", idx);
                        // The "text" key must lie inside the first [...] after the caption key. An
                        // empty edge list such as [] has no text inside, so the caption is left
                        // unchanged.
                        if (captionStart > -1 && captionStart > captionEdgesStart && captionStart < captionEdgesEnd) {
                            idx = captionStart + 6;
                            idx = sc.indexOf("\"", idx);
                            if (idx > -1) {
                                ++idx;
                                // skip escaped quotes to find the closing quote of the caption
                                for (int endIdx = sc.indexOf("\"", idx); endIdx > -1; endIdx = sc.indexOf("\"", endIdx + 1)) {
                                    if (sc.charAt(endIdx - 1) != '\\') {
                                        String caption = sc.substring(idx, endIdx);
                                        caption = StringEscapeUtils.unescapeJava(caption);
                                        instaPhoto.setCaption(caption);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Joins lines with no separator, so line breaks in the page are lost. Any failure yields "",
     * which Jsoup parses as an empty document.
     */
    public static String fetchPageSource(String url) {
        try {
            URL pageUrl = new URL(url);
            BufferedReader in = new BufferedReader(new InputStreamReader(pageUrl.openStream()));
            String inputLine;
            StringBuffer buff = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                buff.append(inputLine);
            }
            in.close();
            return buff.toString();
        } catch (Exception ex) {
        }
        return "";
    }
    /**
     * Loads the page with Jsoup and a 10 s timeout. If no og:image is present, the raw HTML is
     * fetched again and reparsed, and later steps use that reparsed document. The type is set to
     * video only when og:video exists; otherwise InstaPhoto's own default stays.
     */
    public static InstaPhoto fetchPhoto(String uri) {
        try {
            Document doc = Jsoup.parse(new URL(uri), 10000);
            InstaPhoto instaPhoto = new InstaPhoto();
            Element metaOgImage = doc.select("meta[property=og:image]").first();
            if (metaOgImage != null) {
                instaPhoto.setUrl(metaOgImage.attr("content"));
            } else {
                //try open a new one
                doc = Jsoup.parse(fetchPageSource(uri));
                metaOgImage = doc.select("meta[property=og:image]").first();
            }

            if (metaOgImage != null) {
                String photoUrl = metaOgImage.attr("content");
                instaPhoto.setUrl(photoUrl);
            }

            if (doc.select("meta[property=og:image]") != null) {
                //determine post is a video or photo
                Element videoMetaOgImage = doc.select("meta[property=og:video]").first();
                if (videoMetaOgImage != null) {
                    String videoUrl = videoMetaOgImage.attr("content");
                    instaPhoto.setType(Constants.videoType);
                    instaPhoto.setVideoUrl(videoUrl);
                }
            }

            // The order matters: the author must be settled before parseProfileAndCaption compares
            // it with the placeholder.
            String defaultAuthorName = parseAuthorAndCaption(doc, instaPhoto);
            parseProfileAndCaption(doc, instaPhoto, defaultAuthorName);
            parsePosts(doc, instaPhoto);

            try {
                // The shortcode from the URL replaces any photo id set earlier; if extraction
                // throws, the id is left as it was.
                instaPhoto.setPhotoId(DownloadUtils.extractShortcode(uri));
            } catch (Exception e) {
            }

            // Returns null only when there is no main URL and posts is null or empty. A page that
            // yields only carousel items is still returned.
            if (TextUtils.isEmpty(instaPhoto.getUrl())) {
                if (instaPhoto.getPosts() == null) {
                    instaPhoto = null;
                } else if (instaPhoto.getPosts().isEmpty()) {
                    instaPhoto = null;
                }
            }
            return instaPhoto;
        } catch (Exception e) {
        }

        return null;
    }

}
