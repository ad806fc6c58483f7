// Stand-in for Audience Network's NativeAdView (ad service, not rebuilt): only its size types are used.
package com.facebook.ads;

public class NativeAdView {
    public enum Type {
        HEIGHT_300
    }
}
