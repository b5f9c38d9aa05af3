/*
 * Keeps at most one loaded full-screen ad in a process-wide instance and decides when to show it.
 * loadAd fetches an ad and, once it arrives, hooks dismissal and clicks so that the next ad is
 * fetched. showLoadedAd shows and drops the held ad and records the time in preferences.
 * showAdIfReady needs the two-hour cooldown, and showAdIfAllowed can also pass on a random draw.
 * Both also need at least six stored media and ads enabled.
 */
package pelrafen.tool.instasave.download;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import pelrafen.tool.instasave.R;
import pelrafen.tool.instasave.analytics.PrefsStore;

import java.util.Random;

public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    InterstitialAd interstitialAd;
    /**
     * True after the last load failed; showLoadedAd uses it to start a new load instead of
     * waiting.
     */
    boolean adLoadFailed = false;
    Context context;

    private InterstitialAdManager(Context context) {
        this.context = context;
    }

    public static InterstitialAdManager getInstance(Context context) {
        if (instance == null)
            instance = new InterstitialAdManager(context);
        return instance;
    }

    /**
     * Returns true only when an ad was actually shown; false means either a gate failed or no ad
     * was held.
     */
    public boolean showAdIfReady(Activity activity) {
        boolean isEligible = isAdEligible();
        if (isEligible)
            return showLoadedAd(activity);
        else return isEligible;
    }

    public void showAdIfAllowed(Activity activity) {
        if (isRandomAdDue())
            showLoadedAd(activity);
    }

    /**
     * Does nothing while ads are disabled. Each successful load replaces interstitialAd and
     * attaches a callback that loads the next ad when this one is dismissed or clicked, so callers
     * never request a reload themselves.
     */
    public void loadAd() {
        if (Constants.adsEnabled) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, context.getString(R.string.ad_unit_iters_id), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            adLoadFailed = false;
                            interstitialAd = ad;
                            interstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        @Override
                                        public void onAdClicked() {
                                            loadAd();
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            super.onAdDismissedFullScreenContent();
                                            loadAd();
                                        }
                                    });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // With the ad cleared and the flag set, the next showLoadedAd call
                            // retries through loadAd.
                            adLoadFailed = true;
                            interstitialAd = null;
                        }
                    });
        }
    }

    public boolean isAdEligible() {
        new Random().nextInt(100);
        // Passes when adInterval is 0 or the cooldown is over, the stored media count is at least
        // 6 and ads are enabled. Example: with adInterval 5 and the last ad shown one hour ago,
        // the first term is false and no ad shows.
        return !(Constants.adInterval != 0 && !isAdCooldownOver()) &&
                PrefsStore.getMediaCount(context) >= 6 &&
                Constants.adsEnabled;
    }

    public boolean isRandomAdDue() {
        int rand = new Random().nextInt(100);
        // Here the cooldown is only one of three alternatives. With randomAdModulus 3, about a
        // third of calls qualify even inside the cooldown.
        return (Constants.randomAdModulus == 0 || rand % Constants.randomAdModulus == 0 || isAdCooldownOver()) &&
                PrefsStore.getMediaCount(context) >= 6 &&
                Constants.adsEnabled;
    }

    public boolean isAdCooldownOver() {
        // The limit is 7,200,000 ms, two hours, measured from the time that showLoadedAd stored.
        return System.currentTimeMillis() - PrefsStore.getLong(context, Constants.lastAdShownKey) > 2 * 60 * 60 * 1000;
    }

    /**
     * With no ad held, this returns false and starts a load only after a failed one, so a call
     * made while a load is still pending does not start another.
     */
    public boolean showLoadedAd(Activity activity) {
        if (Constants.adsEnabled) {
            if (interstitialAd != null) {

                interstitialAd.show(activity);
                // The ad shows once; the next one loads when it is dismissed or clicked.
                interstitialAd = null;
                // The time is stored when show is called, and isAdCooldownOver measures from that
                // time.
                PrefsStore.putLong(context, Constants.lastAdShownKey, System.currentTimeMillis());
                return true;
            } else if (adLoadFailed)
                loadAd();
        }
        return false;
    }

}
