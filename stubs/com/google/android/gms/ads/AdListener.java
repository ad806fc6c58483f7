// Stand-in for Google Mobile Ads' AdListener (ad service, not rebuilt): the stand-ins only ever report "no ad".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
