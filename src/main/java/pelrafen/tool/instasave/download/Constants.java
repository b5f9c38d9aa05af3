/*
 * Holds app-wide static values: two runtime switches that other classes flip, preference key
 * names, host and URL strings, folder and file names, notification ids and ad timing numbers.
 */
package pelrafen.tool.instasave.download;

public class Constants {

    /**
     * Mutable process-wide switches: BillingManager clears adsEnabled after an ad-removal
     * purchase, and both fields return to true in each new process.
     */
    public static boolean adsEnabled = true, useServerFetch = true;

    /**
     * Key strings name entries in stored preferences, so renaming one leaves values already saved
     * under the old name unread. apiBaseUrl and appFolderPath are built from fields earlier in
     * this declaration, which Java initializes in textual order, so those fields must stay above
     * them.
     */
    public static String prefsName = "instasave_preferenece",
            photoListKey = "instasave_string",
            campaignCancelKey = "instasave_campaign_cancel_number",
            removeAdsPurchasedKey = "remove_ads_purchased",
            showcaseShowedKey = "showcase_showed",
            disableDeleteDialogKey = "disable_delete_dialog",
            disableCaptionDialogKey = "disable_caption_dialog",
            disableAdsDialogKey = "disable_ads_dialog",
            mediaCountKey = "media_count",
            useServerFetchKey = "use_server_fetch",
            directoryKey = "instasave_directory",
            lastPromoShowKey = "last_promo_show",
            firstTimeAppOpenKey = "first_time_app_open",
            lastRateAppShowKey = "last_rate_app_show",
            disableRateAppKey = "disable_ads_dialog",
            autoSaveKey = "enable_auto_save",
            showNewBrandKey = "show_new_brand",
            showAndroidQKey = "show_android_q",
            lastAdShownKey = "last_time_show_ad",
            instagramHost = "instagram.com",
            igShortHost = "ig.me/",
            appBaseUrl = "http://api-host.example",
            apiBaseUrl = appBaseUrl + "/instasave/",
            imageType = "image", videoType = "video",
            videoDirectory = "/QuickSave Videos/",
            appFolderName = "QuickSave", appFolderPath = "/" + appFolderName + "/",
            instagramPackage = "com.instagram.android",
            instagramHttpsUrl = "https://www.instagram.com",
            instagramHttpsBareUrl = "https://instagram.com",
            instagramHttpWwwUrl = "http://www.instagram.com",
            instagramHttpBareUrl = "http://instagram.com",
            instagramDomain = "instagram.com",
            backupFileName = "backup.inst",
            tutorialVideoUrl = "https://www.youtube.com/watch?v=yE1SyuLxAdE";
    public static int versionId = 1989;
    public static String notificationKey = "notification_key",
            notificationChannelId = "quicksave_ntfc_id";

    /**
     * InterstitialAdManager compares adInterval only with zero: zero removes the cooldown from
     * isAdEligible. randomAdModulus sets the random pass rate in isRandomAdDue. With 3, the draws
     * 0, 3, …, 99 pass, 34 of the 100 values, and with 0 every call passes.
     */
    public static long adInterval = 5, randomAdModulus = 3;
    public static String instagramPostUrl = "https://www.instagram.com/p/",
            appHandle = "@sample_account",
            privacyPolicyUrl = "https://policy-host.example/instasave/policy";
}
