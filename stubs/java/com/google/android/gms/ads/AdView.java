// Stand-in for Google Mobile Ads (an ad service, not served here): a banner view that a layout can
// hold and that never fills; each load reports its failure to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(new LoadAdError("No fill: there is no ad service here"));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
