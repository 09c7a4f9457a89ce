/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-v23 API): AdListener.
 * No ad is ever loaded here; every load reports failure (no fill) so the no-ad branches run.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
