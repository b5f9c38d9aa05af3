// Stand-in for Google Mobile Ads (an ad service, not served here): what a banner tells of its loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
