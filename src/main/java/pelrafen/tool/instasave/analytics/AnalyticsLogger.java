/*
 * Wraps Firebase Analytics behind a lazily created single instance, with one method per app event.
 * Each log method builds a Bundle holding that event's parameters, often none, and sends it under
 * a fixed event name. logCustomEvent sends a caller-supplied name with no parameters, and
 * setUserProperties records two user properties as strings. Callers obtain the object through
 * getInstance and may call the log methods in any order.
 */
package pelrafen.tool.instasave.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private FirebaseAnalytics analytics;
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static AnalyticsLogger instance;

    private AnalyticsLogger(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Only the first call's context reaches FirebaseAnalytics.getInstance; contexts passed on
     * later calls are unused.
     */
    public static AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger(context);
        }
        return instance;
    }

    public void logChangeFolder() {
        // An empty Bundle is sent, so the event carries no parameters of its own.
        Bundle bundle = new Bundle();
        analytics.logEvent("change_folder", bundle);
    }

    public void logClearHistory() {
        Bundle bundle = new Bundle();
        analytics.logEvent("clear_history", bundle);
    }

    public void logDemoVideoClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("demo_video_click", bundle);
    }

    public void logDownloadByService() {
        Bundle bundle = new Bundle();
        analytics.logEvent("download_by_service", bundle);
    }

    /**
     * One event name covers both outcomes, and the success flag tells them apart.
     */
    public void logServerDownloadRequest(String url, boolean result) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("success", result);
        analytics.logEvent("server_download_request", bundle);
    }

    public void logErrorDownloadFailed(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        analytics.logEvent("error_download_failed", bundle);
    }

    public void logCustomEvent(String name) {
        // A null Bundle means the event is sent without parameters. The name reaches Firebase
        // unchanged.
        analytics.logEvent(name, null);
    }

    public void logGuidelineShowed() {
        Bundle bundle = new Bundle();
        analytics.logEvent("guideline_showed", bundle);
    }

    public void logInstagramToolbarClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("instagram_toolbar_click", bundle);
    }

    /**
     * Despite the event name, this is logged for both outcomes; the success parameter says which
     * one occurred.
     */
    public void logLocalDownloadSuccess(String url, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("success", success);
        analytics.logEvent("local_download_success", bundle);
    }

    public void logOpenInstagramClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("open_instagram_click", bundle);
    }

    /**
     * media_count carries the caller's number as given, for example 3 for a three-item post.
     */
    public void logPhotoSaved(int numberOfMedias) {
        Bundle bundle = new Bundle();
        bundle.putInt("media_count", numberOfMedias);
        analytics.logEvent("photo_saved", bundle);
    }

    public void logPlayVideo() {
        Bundle bundle = new Bundle();
        analytics.logEvent("play_video", bundle);
    }

    public void logPromoDialogShowed(String url, int numberOfMedias) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("media_count", numberOfMedias);
        analytics.logEvent("promo_dialog_showed", bundle);
    }

    public void logPromoDownloadClick(String url, int numberOfMedias) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("media_count", numberOfMedias);
        analytics.logEvent("promo_download_click", bundle);
    }

    public void logRateAppClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("rate_app_click", bundle);
    }

    public void logInstasaveServiceStart() {
        Bundle bundle = new Bundle();
        analytics.logEvent("instasave_service_start", bundle);
    }

    public void logSettingClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("setting_click", bundle);
    }

    public void logUnlockProClick() {
        Bundle bundle = new Bundle();
        analytics.logEvent("unlock_pro_click", bundle);
    }

    public void logUpgradeClick(String url, int numberOfMedias) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("media_count", numberOfMedias);
        analytics.logEvent("upgrade_click", bundle);
    }

    public void logVideoSaved(int numberOfMedias) {
        Bundle bundle = new Bundle();
        bundle.putInt("media_count", numberOfMedias);
        analytics.logEvent("video_saved", bundle);
    }

    public void setUserProperties(int mediaCount, boolean enableAdmob) {
        // Firebase user properties take strings, so each value is concatenated with an empty
        // string. For example, mediaCount 12 becomes "12" and true becomes "true".
        analytics.setUserProperty("media_count", mediaCount + "");
        analytics.setUserProperty("enable_admob", enableAdmob + "");
    }
}
