/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-v23 API): AdLoadCallback.
 * No ad is ever loaded here; every load reports failure (no fill) so the no-ad branches run.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /**
     * Every stand-in load ends here.
     */
    public static <T> void failLater(AdLoadCallback<T> callback) {
        LoadAdError.post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
    }
}
