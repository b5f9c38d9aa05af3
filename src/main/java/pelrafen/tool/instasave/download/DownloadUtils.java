/*
 * Stateless helpers used across the download flow: caption and list trimming, link parsing and
 * unescaping, file and bitmap saving, permission and version checks, and small UI tweaks. Several
 * of them read state held elsewhere: MainActivity.appVersion for config switches and PrefsStore's
 * stored directory for the save location. Save paths differ by API level. getSaveDirectory picks
 * the public Pictures folder on Android R and above and the storage root below it. Bitmap saves
 * fall back to a document tree on Lollipop and report results by casting the context to
 * MainActivity, so they need that activity as context.
 */
package pelrafen.tool.instasave.download;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import pelrafen.tool.instasave.MainActivity;
import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.model.InstaPhoto;
import pelrafen.tool.instasave.model.InstaVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

public class DownloadUtils {

    /*
    * no more than 28 hashtags
    * */
    public static String trimHashtags(String caption) {
        // Counts every '#' character, including any that does not start a word, then strips
        // hashtags from the end until 28 remain.
        try{
            int countHashtags = 0;
            for(int i=0;i<caption.length();i++) {
                if(caption.charAt(i) == '#') {
                    countHashtags ++;
                }
            }

            // Each pass cuts from one character before the last '#' (normally the preceding space)
            // up to the next space; e.g. with 30 hashtags ending in ' #a #b' it removes ' #b',
            // then ' #a'.
            while(countHashtags > 28) {
                int position = caption.lastIndexOf("#");
                if(position < 0) {
                    return caption;
                }
                int positionEnd = caption.indexOf(" ", position);
                if(positionEnd < 0) {
                    positionEnd = caption.length();
                }

                // A '#' at index 0 makes this start index -1 and throws; the catch then returns
                // the caption as trimmed so far. A null caption also ends there and returns null.
                String cutText = caption.substring(position - 1, positionEnd);
                // replaceFirst with a quoted pattern removes the first occurrence of the cut text,
                // which can be an earlier identical hashtag rather than the last one.
                caption = caption.replaceFirst(Pattern.quote(cutText), "");
                countHashtags --;
            }

            return caption;
        } catch(Exception e){}

        return caption;
    }

    public static boolean trimPhotoList(ArrayList<InstaPhoto> photos, long max) {
        try{
            // A max of zero or less means no limit; only a list longer than max is changed, and
            // true is returned only when items were removed.
            if(photos != null && photos.size() > max && max > 0) {
                synchronized (photos) {
                    // Removes items from the tail down to index max; e.g. 12 items with max 10
                    // lose indices 11 and 10.
                    for(int i = photos.size() - 1 ; i>= max ; i--) {
                        photos.remove(i);
                    }
                    return true;
                }
            }
        } catch(Exception e) {
        }
        return false;
    }

    public static void copyToClipboard(Context context, String string) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", string);
        clipboard.setPrimaryClip(clip);
    }

    public static void saveTextToFile(String fileName, String content) {
        try {
            String savePath = getSaveDirectory();
            // Writes into an InstaSave folder under getSaveDirectory, creating it first; the text
            // is encoded with the platform default charset, and I/O errors are ignored.
            File folder = new File(savePath + "/InstaSave/");
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            File file = new File(savePath + "/InstaSave/", fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
        } catch (IOException e) {

        }
    }

    public static boolean checkStoragePermission(final Activity activity) {
        // On Android R and above no write permission is requested, and the check always passes.
        if (isROrAbove()) {
            return true;
        }
        // When denied, a request is started and false is returned, so callers must wait for the
        // permission result before saving.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            requestStoragePermission(activity);
            return false;
        }

        return true;
    }

    public static String normalizeUrl(String url) {
        try{
            // Null or empty input gives an empty string.
            if(TextUtils.isEmpty(url)){
                return "";
            }

            InstaVersion appVersion = MainActivity.appVersion;
            // Unescaping is on by default when no config is loaded, and a config can switch it
            // off, which returns the URL unchanged. It turns escape sequences written out as text
            // back into the characters &, ?, @, %, # and ;.
            if(appVersion == null || appVersion.isNormalizeUnicodeUrl()){
                return url.replace("\\u0026", "&").replace("\\u003f", "?").replace("\\u003F", "?").replace("\\u0040", "@")
                        .replace("\\u0025", "%").replace("\\u0023", "#").replace("\\u003b", ";").replace("\\u003B", ";");
            }

        }catch (Exception e){}

        return url;
    }

    private static void scanMediaFile(Context context, String photoPath){
        // Asks the media scanner to index the file so it shows up in galleries.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(photoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static String buildFileName(InstaPhoto photo, String extension) {
        // Example: id Bx1, author cat and extension .jpg give cat_Bx1.jpg; with no author the
        // result is Bx1.jpg.
        String fileName = photo.getPhotoId() + extension;

        if(!TextUtils.isEmpty(photo.getAuthorName())) {
            fileName = photo.getAuthorName() + "_" + fileName;
        }

        return fileName;
    }

    public static String getSaveDirectory() {
        String path = "";

        // Android R and above use the public Pictures directory; older versions use the external
        // storage root.
        if (isROrAbove()) {
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        } else {
            path = Environment.getExternalStorageDirectory().toString();
        }

        return path;
    }

    public static long hoursBetween(long startTime, long endTime) {
        // Millisecond difference in whole hours, truncated toward zero: 5,400,000 ms (90 minutes)
        // gives 1, and an end before the start gives a negative count.
        return (endTime - startTime)/1000/60/60;
    }

    public static String getSavePath(Context context){
        // A chosen directory gets a trailing slash if it lacks one; without a chosen directory,
        // the default directory plus videoDirectory is used as is.
        String savePath = PrefsStore.getStoredDirectory(context);
        if(TextUtils.isEmpty(savePath)){
            savePath = getSaveDirectory() + Constants.videoDirectory;
        }else if(!savePath.endsWith("/")){
            savePath += "/";
        }
        return savePath;
    }

    public static String extractShortcode(String link) {
        // The prefixes are tried in order; because extractPathSegment falls back to '/p/', the
        // first try already matches any plain post path. With no match at all, the current time in
        // milliseconds becomes the id.
        String[] prefixes = {"instagram.com/p/", "instagram.com/reel/", "instagram.com/tv/"};

        for (String prefix : prefixes) {
            String shortcode = extractPathSegment(link, prefix);
            if(shortcode != null) return shortcode;
        }
        return System.currentTimeMillis() + "";
    }

    public static String extractPathSegment(String link, String prefix) {
        try {
            // One trailing slash is dropped so the last segment is not empty.
            if (link.endsWith("/"))
                link = link.substring(0, link.length()-1);
            // The last occurrence of the prefix is used, and a missing prefix is retried as '/p/'.
            int start = link.lastIndexOf(prefix);
            if (start == -1) {
                // fall back to the plain post path
                start = link.indexOf("/p/");
                prefix = "/p/";
            }
            if (start == -1) return null;
            int segmentStart = start + prefix.length();
            // The slash search starts one character past the segment start; e.g. .../p/ABC/?x=1
            // gives ABC, while .../p/ABC with no further slash returns everything after the
            // prefix.
            int end = link.indexOf("/", segmentStart + 1);
            if (end == -1)
                return link.substring(segmentStart, link.length());
            return link.substring(segmentStart, end);
        } catch (Exception e) {
        }
        // Any exception, such as a null link, gives null, which extractShortcode treats as no
        // match.
        return null;
    }

    public static String getGreeting(Context ctx) {
        Calendar calendar = Calendar.getInstance();
        Random random = new Random();
        // nextInt can be negative, but the remainder is zero for every multiple of 4, so about one
        // call in four returns the date as weekday, month and day in the default locale.
        if(random.nextInt() % 4 == 0){
            return new SimpleDateFormat("EEEE, MMM dd").format(new Date());
        }
        // Hours 4 to 20 count as day: 18 to 20 give evening, 12 to 17 afternoon, 8 and 9 the
        // nice-day text, and 4 to 7 and 10 to 11 morning; hours 21 to 3 give night. E.g. 9 o'clock
        // gives the nice-day text.
        return (calendar.get(Calendar.HOUR_OF_DAY) < 21 && calendar.get(Calendar.HOUR_OF_DAY) > 3) ? (calendar.get(Calendar.HOUR_OF_DAY) >= 18) ? ctx.getString(R.string.txt_good_evening) : (calendar.get(Calendar.HOUR_OF_DAY) >= 12) ? ctx.getString(R.string.txt_good_afternoon) : (calendar.get(Calendar.HOUR_OF_DAY) >= 8 && calendar.get(Calendar.HOUR_OF_DAY) < 10) ? ctx.getString(R.string.txt_have_a_nice_day) : ctx.getString(R.string.txt_good_morning) : ctx.getString(R.string.txt_good_night);
    }

    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isROrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isInstagramLink(String link) {
        return link != null &&
                (link.toLowerCase().contains(Constants.instagramHost) || link.toLowerCase().contains(Constants.igShortHost));
    }

    /**
     * The short link in a text that holds the short host: the word around it, up to the next space.
     */
    public static String extractShortLink(String text) {
        // The host is located in the lowercased text, then the last space before it is found; with
        // no space, -1 plus 1 starts at index 0. The part from there up to the next space is
        // returned.
        return text.substring(text.lastIndexOf(" ", text.toLowerCase().indexOf(Constants.igShortHost)) + 1).split(" ")[0];
    }

    public static boolean isKitKat() {
        // These are exact matches, not lower bounds: KitKat only here, and both Lollipop levels
        // below.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isServiceRunning(final Activity activity, final Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the given class name with each running service that ActivityManager reports.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // A lookup failure means not installed; the returned info is not used.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSameFileName(String url, String oldUrl){
        try {
            // Compares the text after the last '/' case-insensitively, query string included; e.g.
            // .../a/x.jpg?s=1 and .../b/X.JPG?s=1 match. A null URL throws and gives false.
            if(url.substring(url.lastIndexOf('/') + 1, url.length()).equalsIgnoreCase(
                    oldUrl.substring(oldUrl.lastIndexOf('/') + 1, oldUrl.length()))){
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public static void loadThumbnail(Context context, ImageView imageView, String url){
        RequestCreator request = Picasso.get().load(url);
        // The placeholder shows until Picasso finishes loading the image.
        request.placeholder(R.drawable.small_thumb);
        request.into(imageView);
    }

    public static boolean openAppByPackage(Context context, String packageName){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the launch start from a non-activity context; any launch failure, such as
        // no matching activity, returns false.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {}
        return false;
    }

    public static void requestStoragePermission(final Activity activity) {
        // Request code 0 is the value the permission result callback will receive.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    public static void saveBitmapAsJpeg(Context context, Bitmap bmp, String fileName) {
        String basePath = DownloadUtils.getSaveDirectory();
        // The user's stored directory wins; otherwise the default app folder under
        // getSaveDirectory is used, and it is created if missing.
        String savePath = PrefsStore.getStoredDirectory(context);
        String defaultSavePath = basePath + Constants.appFolderPath;
        if(TextUtils.isEmpty(savePath)){
            savePath = defaultSavePath;
        }
        File dirPath = new File(savePath);
        if (!dirPath.isDirectory()) {
            dirPath.mkdirs();
        }
        File path = new File(savePath, fileName);
        try {
            FileOutputStream out = new FileOutputStream(path);
            // JPEG at quality 100; after a successful write the file is sent to the media scanner.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            scanMediaFile(context, path.getPath());
            ((MainActivity)context).showToast(R.string.txt_save_photo_successful);
        } catch (Exception e) {
            // On Lollipop a failed direct write is retried through the stored document tree; other
            // versions delete the partial file and show the failure toast.
            if(DownloadUtils.isLollipop()) {
                saveBitmapToDocumentTree(context, fileName, bmp);
            } else {
                path.delete();
                e.printStackTrace();
                ((MainActivity)context).showToast(R.string.txt_save_photo_failed);
            }
        }
    }

    public static void saveBitmapToDocumentTree(Context context, String fileName, Bitmap bmp) {
        try {
            // Here the stored directory is read as a tree URI rather than a file path.
            String extStoreTreeUri = PrefsStore.getStoredDirectory(context);
            DocumentFile dtree = DocumentFile.fromTreeUri(context, Uri.parse(extStoreTreeUri));

            // An existing file with the same name is deleted first; if that deletion fails, the
            // method returns without writing or showing a toast.
            if(dtree.findFile(fileName) != null && !dtree.findFile(fileName).delete()) {
                return;
            }

            // The file is created with MIME type image/jpg and the given display name; any failure
            // in this sequence shows the failure toast.
            DocumentFile file = dtree.createFile("image/jpg", fileName);
            OutputStream out = context.getContentResolver().openOutputStream(file.getUri());
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(file.getUri());
            context.sendBroadcast(mediaScanIntent);
            ((MainActivity)context).showToast(R.string.txt_save_photo_successful);
        } catch(Exception e) {
            ((MainActivity)context).showToast(R.string.txt_save_photo_failed);
        }
    }

    public static File saveQuickSaveTemp(Bitmap bmp){
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        String savePath = basePath + Constants.appFolderPath;
        File dirPath = new File(savePath);
        if (!dirPath.isDirectory()) {
            dirPath.mkdirs();
        }

        // A fixed file name in the app folder under Downloads, replaced on each call, so only the
        // latest temp image is kept.
        File path = new File(savePath, "quicksave_temp.png");
        if(path.exists()){
            path.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 90 has no effect; null is returned on any
            // write failure.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return path;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * tintColor is a color resource id, resolved through the view's context.
     */
    public static void tintDrawables(TextView view, int tintColor) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable == null) {
                continue;
            }
            // SRC_IN recolors each non-null compound drawable while keeping its alpha, so icon
            // shapes stay intact.
            drawable.setColorFilter(new PorterDuffColorFilter(
                    ContextCompat.getColor(context, tintColor), PorterDuff.Mode.SRC_IN));
        }
    }
}
