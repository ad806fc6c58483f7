// Stand-in for Audience Network's AdError (ad service, not rebuilt): the "no ad" answer of the stand-ins.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
