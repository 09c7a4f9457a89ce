/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-v23 API): OnInitializationCompleteListener.
 * No ad is ever loaded here; every load reports failure (no fill) so the no-ad branches run.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
