/*
 * Decides when to show the rate-app prompt and two one-off notices, and opens the store listing.
 * Each gate reads flags and timestamps from PrefsStore. Each one writes its flag or timestamp
 * before its dialog appears, so a dialog that is dismissed or interrupted still counts as shown.
 * The rate prompt's buttons write back into the same store: a positive answer sets the disable
 * flag that maybeShowRateApp checks. Both answers are logged through AnalyticsLogger.
 */
package pelrafen.tool.instasave.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.model.InstaVersion;

public class AppPromptHelper {
    public static void maybeShowRateApp(Context context, InstaVersion appVersion) {
        // A missing version config does not block the prompt; only a loaded config whose flag is
        // false does.
        boolean showRateApp = appVersion != null ? appVersion.isShouldShowRateApp() : true;
        boolean ignoreRateApp = PrefsStore.getBoolean(context, Constants.disableRateAppKey);
        // Whole hours since the prompt was last shown; hoursBetween truncates, so 23 hours 59
        // minutes counts as 23 and fails the check below.
        final long hourBetweenLastRate = DownloadUtils.hoursBetween(PrefsStore.getLong(context, Constants.lastRateAppShowKey), System.currentTimeMillis());
        long mediaDownloadCount = PrefsStore.getMediaCount(context);
        // All four must hold: allowed by config, not disabled by a past positive answer, at least
        // 24 hours since the last showing, and at least 6 media counted by PrefsStore; e.g. 30
        // hours with 6 downloads passes, 30 hours with 5 does not.
        if(showRateApp && !ignoreRateApp && hourBetweenLastRate >= 24 && mediaDownloadCount >= 6){
            // The time is stored before showing, so the next prompt waits another 24 hours
            // whatever the user does with this one.
            PrefsStore.putLong(context, Constants.lastRateAppShowKey, System.currentTimeMillis());
            showRateAppDialog(context);
        }
    }

    public static void openPlayStoreForApp(Context context) {
        final String appPackageName = context.getPackageName();
        openPlayStoreById(context, appPackageName);
    }

    public static void openPlayStoreById(Context context, String packageId) {
        try {
            // The market scheme opens a store app; when no app handles it,
            // ActivityNotFoundException sends the same package id to the web listing instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageId)));
        }
    }

    public static void showAndroidQRestrictionDialog(Context context, InstaVersion appVersion) {
        final long hourBetweenAppInstalled = DownloadUtils.hoursBetween(PrefsStore.getLong(context, Constants.firstTimeAppOpenKey), System.currentTimeMillis());
        boolean isShowedNotice = PrefsStore.getBoolean(context, Constants.showAndroidQKey);
        // Shown at most once, and only when more than one whole hour has passed since the first
        // open; because of truncation that means at least two full hours, e.g. 1 hour 59 minutes
        // gives 1 and waits.
        if(!isShowedNotice && hourBetweenAppInstalled > 1) {
            // Marking the notice first means a dismissal or crash during display never brings it
            // back.
            PrefsStore.putBoolean(context, Constants.showAndroidQKey, true);
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.dialog_android_q_restriction);

            View button = dialog.findViewById(R.id.introduce_submit_btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Back presses and outside touches are ignored, so the button is the only way out.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public static void showQuicksaveIntroDialog(Context context, InstaVersion appVersion){
        // Unlike the rate prompt, a missing version config means no intro; the flag below then
        // limits it to one showing.
        if(appVersion != null && appVersion.isShowIntroduceQuicksave()){
            boolean isShowedNotice = PrefsStore.getBoolean(context, Constants.showNewBrandKey);
            if(!isShowedNotice) {
                PrefsStore.putBoolean(context, Constants.showNewBrandKey, true);

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_new_brand);

                View button = dialog.findViewById(R.id.introduce_submit_btn);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    public static void showRateAppDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_rate_app);


        LinearLayout btnRateApp = dialog.findViewById(R.id.rate_app_btn);
        btnRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openPlayStoreForApp(context);
                // Setting the disable flag stops maybeShowRateApp for good after a positive
                // answer.
                PrefsStore.putBoolean(context, Constants.disableRateAppKey, true);
                AnalyticsLogger.getInstance(context).logCustomEvent("rate_app_positive_click");
                Toast.makeText(context, R.string.txt_thank_you, Toast.LENGTH_LONG).show();
            }
        });

        TextView rateAppNegative = dialog.findViewById(R.id.rate_app_negative);
        rateAppNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative path leaves the disable flag unset, so the prompt can return once
                // the 24-hour gap and the download count allow it.
                dialog.dismiss();
                String negativeContent = context.getString(R.string.txt_main_rateapp_dialog_negative_message);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(negativeContent)
                        .setPositiveButton(R.string.txt_ok, null).show();
                AnalyticsLogger.getInstance(context).logCustomEvent("rate_app_negative_click");
            }
        });

        dialog.show();
        AnalyticsLogger.getInstance(context).logCustomEvent("rate_app_dialog_show");
    }
}
