/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-v23 API): InterstitialAdLoadCallback.
 * No ad is ever loaded here; every load reports failure (no fill) so the no-ad branches run.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
