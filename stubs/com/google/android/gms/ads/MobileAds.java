// Stand-in for the ads SDK, which no registry serves: there is no ad network here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing in this stub, unlike the real SDK, which initializes ads.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
