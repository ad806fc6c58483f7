// Stand-in for Audience Network's NativeAdScrollView (ad service, not rebuilt): an empty view, as the
// stand-in manager never has ads to show in it.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class NativeAdScrollView extends LinearLayout {
    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
    }
}
