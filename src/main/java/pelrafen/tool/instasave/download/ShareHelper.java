/*
 * Bitmap helpers for sharing: stamping a logo in the bottom-left corner, capturing a view's
 * drawing and sending an image through a share intent. shareBitmap stores the image, sends it
 * straight to the package in Constants.instagramPackage and deletes the stored entry five seconds
 * later. shareBitmapWithChooser inserts the image, keeps its Uri in lastSharedUri and opens a
 * system chooser for a result.
 */
package pelrafen.tool.instasave.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

public class ShareHelper {
    /**
     * Static, so the Uri stays reachable after startActivityForResult returns.
     */
    public static Uri lastSharedUri;

    /**
     * A logo whose height lies strictly between a sixteenth and a thirteenth of the shorter side
     * is drawn at its own size; any other logo is scaled to a fifteenth, keeping its aspect ratio.
     * Example: a 1080x1350 source gives dimen 1080, so a 70-pixel-high logo (between 67 and 83) is
     * drawn as is, while a 200x100 logo becomes 144x72.
     */
    public static Bitmap addWatermark(Bitmap src, Bitmap logo) {
        Bitmap result = Bitmap.createBitmap(src);

        // createBitmap(src) can return an immutable bitmap, and a Canvas needs a mutable one,
        // hence the ARGB_8888 copy.
        Bitmap mutableBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);


        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        int dimen = Math.min(src.getHeight(), src.getWidth());
        if (logo.getHeight() < dimen / 13 && logo.getHeight() > dimen / 16)
            canvas.drawBitmap(logo, 0, src.getHeight() - logo.getHeight(), paint);
        else {

            Rect dest = new Rect();
            int height = dimen / 15;
            float factor = height * 1.0f / logo.getHeight();
            int width = (int) (logo.getWidth() * factor);
            dest.set(0, src.getHeight() - height, width, src.getHeight());
            Rect source = new Rect();
            source.set(0, 0, logo.getWidth(), logo.getHeight());

            canvas.drawBitmap(logo, source, dest, paint);
        }

        return mutableBitmap;
    }


    /**
     * The returned bitmap is the view's own drawing cache, so it is owned by the view rather than
     * the caller.
     */
    public static Bitmap getViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        return v.getDrawingCache();
    }

    public static void shareBitmap(final Context context, Bitmap bitmap, String caption) {

        Uri uri;
        // From Lollipop up, insertImage stores the image in the shared image collection and
        // returns its content Uri string; older versions share a file from
        // DownloadUtils.saveQuickSaveTemp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            uri = Uri.parse(MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), bitmap, caption, null));
        else
            uri = Uri.fromFile(DownloadUtils.saveQuickSaveTemp(bitmap));

        final Uri shared = uri;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        shareIntent.setPackage(Constants.instagramPackage);
        context.startActivity(shareIntent);

        // Handler() binds to the calling thread's looper, so this method must be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    context.getContentResolver().delete(shared, null, null);
                } catch (Exception wtf) {
                }
            }
        }, 5000); //Deleting temp image after 5 seconds

    }

    public static void shareBitmapWithChooser(final Context context, Bitmap bitmap, String caption) {

        try {
            // context must be an Activity for the cast below; any failure, including that cast, is
            // only printed.
            lastSharedUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, caption, null));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, lastSharedUri);

            shareIntent.setType("image/png");
            Intent chooser = Intent.createChooser(shareIntent, "Send to");
            ((Activity) context).startActivityForResult(chooser, 10003);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
