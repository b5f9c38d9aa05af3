/*
 * Holds the app's version number and feature switches as plain fields with getters and setters.
 * Gson fills an instance from a JSON answer, matching each key to a field through @SerializedName
 * where the names differ and through the field name otherwise. Code reading remote config can
 * instead build one and set values field by field. A key missing from the answer leaves its field
 * at the Java default: 0 for numbers, false for flags, null for strings.
 */
package pelrafen.tool.instasave.model;

import com.google.gson.annotations.SerializedName;

/**
 * The app config: filled from remote config by MainActivity.fetchRemoteConfig, or read from the
 * API server's version answer, whose JSON keys are the remote-config names.
 */
public class InstaVersion {
    /**
     * No annotation, so Gson reads this from the JSON key "version" by field name; it stays 0 when
     * the key is absent.
     */
    private int version;
    /**
     * Read from the key "message" by field name; null when absent.
     */
    private String message;
    /**
     * Only the annotation links this field to its JSON key, so the field can be renamed freely,
     * but changing the annotation's value breaks reading the server's answer. Gson also uses the
     * annotation's name when writing JSON.
     */
    @SerializedName("new_package")
    private String newPackage;
    /**
     * Stays false when the answer omits the key, so a missing key never counts as an update
     * request.
     */
    @SerializedName("force_update")
    private boolean forceUpdate;
    @SerializedName("new_campaign")
    private boolean newCampaign;
    @SerializedName("is_promo")
    private boolean promo;
    @SerializedName("should_migrate")
    private boolean shouldMigrate;
    /**
     * A missing key leaves this false.
     */
    @SerializedName("use_server_fetch")
    private boolean useServerFetch;
    @SerializedName("demo_video_url")
    private String demoVideoUrl;
    @SerializedName("disable_interstitial_onstart")
    private boolean disableInterstitialOnStart;
    @SerializedName("should_show_rate_app")
    private boolean shouldShowRateApp;
    @SerializedName("show_love_app_toolbar")
    private boolean showLoveAppToolbar;
    /**
     * Both frequencies are longs, so a long value read from remote config is stored without
     * narrowing.
     */
    @SerializedName("interstitial_frequency")
    private long interstitialFrequency;
    @SerializedName("interstitial_frequency_video")
    private long interstitialFrequencyVideo;
    @SerializedName("instagram_post_prefix")
    private String igPostPrefix;
    @SerializedName("default_profile_pic_crawler")
    private boolean defaultProfilePicCrawler;
    @SerializedName("show_introduce_quicksave")
    private boolean showIntroduceQuicksave;
    /**
     * Stays 0 when the key is absent, so code reading it has to treat 0 as a possible value.
     */
    @SerializedName("photo_number_limit")
    private long photoNumberLimit;
    @SerializedName("policy_url")
    private String policyURL;
    /**
     * This flag and the next are separate switches, both false unless the config turns them on.
     */
    @SerializedName("normalize_unicode_url")
    private boolean normalizeUnicodeUrl;
    @SerializedName("omit_question_mark_url")
    private boolean omitQuestionMarkUrl;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNewPackage() {
        return newPackage;
    }

    public void setNewPackage(String newPackage) {
        this.newPackage = newPackage;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public boolean isNewCampaign() {
        return newCampaign;
    }

    public void setNewCampaign(boolean newCampaign) {
        this.newCampaign = newCampaign;
    }

    public boolean isPromo() {
        return promo;
    }

    public void setPromo(boolean promo) {
        this.promo = promo;
    }

    public boolean isShouldMigrate() {
        return shouldMigrate;
    }

    public void setShouldMigrate(boolean shouldMigrate) {
        this.shouldMigrate = shouldMigrate;
    }

    public boolean isUseServerFetch() {
        return useServerFetch;
    }

    public void setUseServerFetch(boolean useServerFetch) {
        this.useServerFetch = useServerFetch;
    }

    public void setDemoVideoUrl(String demoVideoUrl) {
        this.demoVideoUrl = demoVideoUrl;
    }

    public boolean isDisableInterstitialOnStart() {
        return disableInterstitialOnStart;
    }

    public void setDisableInterstitialOnStart(boolean disableInterstitialOnStart) {
        this.disableInterstitialOnStart = disableInterstitialOnStart;
    }

    public boolean isShouldShowRateApp() {
        return shouldShowRateApp;
    }

    public void setShouldShowRateApp(boolean shouldShowRateApp) {
        this.shouldShowRateApp = shouldShowRateApp;
    }

    public boolean isShowLoveAppToolbar() {
        return showLoveAppToolbar;
    }

    public void setShowLoveAppToolbar(boolean showLoveAppToolbar) {
        this.showLoveAppToolbar = showLoveAppToolbar;
    }

    public void setInterstitialFrequency(long interstitialFrequency) {
        this.interstitialFrequency = interstitialFrequency;
    }

    public void setInterstitialFrequencyVideo(long interstitialFrequencyVideo) {
        this.interstitialFrequencyVideo = interstitialFrequencyVideo;
    }

    public void setIgPostPrefix(String igPostPrefix) {
        this.igPostPrefix = igPostPrefix;
    }

    public boolean isDefaultProfilePicCrawler() {
        return defaultProfilePicCrawler;
    }

    public void setDefaultProfilePicCrawler(boolean defaultProfilePicCrawler) {
        this.defaultProfilePicCrawler = defaultProfilePicCrawler;
    }

    public boolean isShowIntroduceQuicksave() {
        return showIntroduceQuicksave;
    }

    public void setShowIntroduceQuicksave(boolean showIntroduceQuicksave) {
        this.showIntroduceQuicksave = showIntroduceQuicksave;
    }

    public long getPhotoNumberLimit() {
        return photoNumberLimit;
    }

    public void setPhotoNumberLimit(long photoNumberLimit) {
        this.photoNumberLimit = photoNumberLimit;
    }

    public void setPolicyURL(String policyURL) {
        this.policyURL = policyURL;
    }

    public boolean isNormalizeUnicodeUrl() {
        return normalizeUnicodeUrl;
    }

    public void setNormalizeUnicodeUrl(boolean normalizeUnicodeUrl) {
        this.normalizeUnicodeUrl = normalizeUnicodeUrl;
    }

    public boolean isOmitQuestionMarkUrl() {
        return omitQuestionMarkUrl;
    }

    public void setOmitQuestionMarkUrl(boolean omitQuestionMarkUrl) {
        this.omitQuestionMarkUrl = omitQuestionMarkUrl;
    }
}
