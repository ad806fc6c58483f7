// Stand-in for Audience Network's NativeAd (ad service, not rebuilt): only its cache flags are used.
package com.facebook.ads;

public class NativeAd {
    public enum MediaCacheFlag {
        ALL
    }
}
