/*
 * Contract that each ad network adapter implements. It has lifecycle hooks that take the current
 * Activity, an initialize step that takes a network-specific spec map, and one show method per ad
 * format, each reporting through its own listener type. The Chartboost adapter takes
 * onBackPressed's result from its SDK, while the AdMob adapter always returns false.
 */
package ads.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public interface AdAdapter {

	void onCreate(Activity activity);
	void initialize(Context ctx, Map<String, Object> specs);
	void onStop(Activity activity);
	void onDestroy(Activity activity);
	void onResume(Activity activity);
	void onPause(Activity activity);
	void onStart(Activity activity);
	void showNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, NativeAdListener listener);
	void showBanner(Activity activity, ViewGroup targetView, BannerListener listener);
	void showNativeAdInline(Activity activity, ViewGroup targetView, AdOptions adOptions, InlineNativeListener listener);
	void preloadInterstitialIfNeeded(Activity activity);
	boolean onBackPressed(Activity activity);
	void showInterstitial(Activity activity, InterstitialListener listener);
	void showAppOpenAd(Activity activity, ViewGroup appOpenAdView, View splashView, AppOpenListener listener);
	void showSmallNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, SmallNativeListener listener);
	void showRewardedAd(Activity activity, RewardListener listener);




}
