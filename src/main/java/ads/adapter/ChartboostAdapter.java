/*
 * Forwards activity lifecycle calls, the back press, and interstitial caching and display to the
 * static Chartboost SDK. initialize only stores the credentials, so it must run before onCreate
 * for the SDK to be started. Native, banner and small native requests do nothing, and app open and
 * rewarded requests report failure at once. Each showInterstitial installs a fresh delegate that
 * removes itself and caches the next interstitial after a close, dismissal or load failure.
 */
package ads.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.Map;

import logging.Logger;

import utils.StringUtils;

/**
 * Chartboost implementation of AdAdapter, reporting network id 2. Every SDK call is guarded by
 * StringUtils.isNotEmpty(appId, appSign), so until initialize supplies both, the adapter does
 * nothing.
 */
public class ChartboostAdapter implements AdAdapter {
	private static final Logger logger = Logger.getLogger(ChartboostAdapter.class);
	/**
	 * Null until initialize stores them from the "appid" and "appsign" spec keys.
	 */
	private String appId = null;
	private String appSign = null;

	public int getNetworkId() {
		return 2;
	}


	/**
	 * Removes the per-show delegate so that events after the interstitial ends no longer reach it.
	 */
	private void clearDelegate(){
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.setDelegate(null);
		}

	}

	@Override
	public void onCreate(Activity activity) {
		// Starts the SDK with the stored credentials, then forwards onCreate. If initialize has
		// not run yet, the SDK is not started here.
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			logger.debug("onCreate appId = " + this.appId + " appSign = " + this.appSign);
			Chartboost.startWithAppId(activity, this.appId, this.appSign);
			Chartboost.onCreate(activity);
		}

	}

	@Override
	public void initialize(Context ctx, Map<String, Object> specs) {
		// Plain casts with no try block, so a non-String value throws ClassCastException to the
		// caller.
		this.appId = (String) specs.get("appid");
		this.appSign = (String) specs.get("appsign");


	}

	@Override
	public void onStop(Activity activity) {
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.onStop(activity);
		}

	}

	@Override
	public void onDestroy(Activity activity) {
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.onDestroy(activity);
		}

	}

	@Override
	public void onResume(Activity activity) {
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.onResume(activity);
		}

	}

	@Override
	public void onPause(Activity activity) {
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.onPause(activity);
		}

	}

	@Override
	public void onStart(Activity activity) {
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.onStart(activity);
		}

	}

	/**
	 * This network shows no native ads here; the listener is not called.
	 */
	@Override
	public void showNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, NativeAdListener listener) {

		
	}

	@Override
	public void showBanner(Activity activity, ViewGroup targetView, BannerListener listener) {
		
	}

	@Override
	public void showNativeAdInline(Activity activity, ViewGroup targetView, AdOptions adOptions, InlineNativeListener listener) {

		
	}

	@Override
	public void preloadInterstitialIfNeeded(Activity activity) {
		// Caches an interstitial at the default location so a later showInterstitial can display
		// it.
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
		}
		
	}

	@Override
	public boolean onBackPressed(Activity activity){
		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			// Returns the SDK's answer to the back press; without credentials the result is false.
			boolean back = Chartboost.onBackPressed();
			return back;
		}else{
			return false;
		}
	}


	@Override
	public void showInterstitial(Activity activity, InterstitialListener listener) {

		if (StringUtils.isNotEmpty(this.appId, this.appSign)){
			// Replaces any delegate left from an earlier show with one for this show.
			Chartboost.setDelegate(new ChartboostDelegate() {
				@Override
				public void didCacheInterstitial(String location) {
					logger.debug("didCacheInterstitial");
				}

				@Override
				public void didClickInterstitial(String location) {
					logger.debug("didClickInterstitial");
				}

				@Override
				public void didCloseInterstitial(String location) {
					logger.debug("didCloseInterstitial");
					// Clears the delegate and caches again after each ending, so the next show has
					// a fresh interstitial.
					clearDelegate();
					Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
				}

				@Override
				public void didDismissInterstitial(String location) {
					logger.debug("didDismissInterstitial");
					clearDelegate();
					Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
				}

				@Override
				public void didDisplayInterstitial(String location) {
					logger.debug("didDisplayInterstitial");
				}

				@Override
				public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
					logger.debug("didFailToLoadInterstitial");
					clearDelegate();
					Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
				}

			});
			logger.debug("showInterstitial");
			// Displays at the same default location used for caching.
			Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
		}
		
	}

	@Override
	public void showAppOpenAd(Activity activity, ViewGroup appOpenAdView, View splashView, AppOpenListener listener) {
		// This network offers no app open ads here, so failure is reported at once with network id
		// 2.
		if (listener != null){
			listener.onFailed(getNetworkId());
		}
		
	}


	@Override
	public void showSmallNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, SmallNativeListener listener) {

		
	}

	@Override
	public void showRewardedAd(Activity activity, RewardListener listener) {
		// Rewarded ads are not offered here either; the listener gets onFailed with network id 2
		// at once.
		if (listener != null){
			listener.onFailed(getNetworkId());
		}

		
	}


}
