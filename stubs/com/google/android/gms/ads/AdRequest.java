// Stand-in for Google Mobile Ads' AdRequest (ad service, not rebuilt): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code that the stand-ins report: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
