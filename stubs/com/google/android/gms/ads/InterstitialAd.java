// Stand-in for the ads SDK, which no registry serves: loadAd marks an ad ready at once, with no
// network, and show consumes it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * No ad unit id is needed here, unlike the SDK, which throws if none was set before loadAd.
     */
    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
    }
}
