/*
 * Puts the Google Mobile Ads SDK behind AdAdapter. initialize reads the ad unit id, ad kind and
 * banner size from the spec map and initializes the SDK once per process; interstitials are
 * preloaded only when the kind is 2. Native ads are fetched in batches of up to five into separate
 * medium and small pools of inflated TemplateViews, which showNative hands out round-robin; a show
 * on an empty pool starts a fetch and reports failure. App open and rewarded ads are loaded on
 * each call and shown on arrival, and the app open ad races a ten-second background timeout
 * through lastAppOpenTime.
 */
package ads.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.account.model.UserInfo;
import analytics.Analytics;
import app.core.App;
import common.Delayer;
import logging.Logger;
import resources.ResourceIds;
import utils.ThreadUtils;

public class AdMobAdapter implements AdAdapter {
	/**
	 * Read from the spec key "LPAKAK" in initialize. Only the value 2 enables interstitial
	 * preloading, and null, as before initialize, disables it.
	 */
	private Integer adKind = null;
	private static Logger logger = Logger.getLogger(AdMobAdapter.class);
	/**
	 * Static, so it is shared by every instance. MobileAds.initialize runs only while this is
	 * false, and later initialize calls go straight to the interstitial preload.
	 */
	private static boolean adInitialized = false;
	private String adUnitId = null;
	/**
	 * Set from the "bannerSize" spec. Null, the default, makes showBanner compute an adaptive
	 * anchored size from the target view's width.
	 */
	private AdSize bannerSize = null;
	private String testDevice = null;

	private Activity activity = null;


	/**
	 * Fallback style background for native templates when the target view's background is not a
	 * ColorDrawable, because NativeTemplateStyle is built from a ColorDrawable cast.
	 */
	private ColorDrawable transparentBackground = new ColorDrawable(android.graphics.Color.TRANSPARENT);

	/**
	 * Pools of inflated native templates, filled by the load callbacks. showNative reuses their
	 * views round-robin, so a single view can move from one container to another.
	 */
	private List<TemplateView> mediumNatives = new ArrayList<>();
	private List<TemplateView> smallNatives = new ArrayList<>();



	/**
	 * Guards against overlapping batch fetches. Each flag is cleared when the first ad of its
	 * batch arrives or by the 30-second reset, whichever comes first.
	 */
	private boolean mediumLoading = false;
	private boolean smallLoading = false;


	/**
	 * Start at -1 because showNative increments before indexing, so the first show picks index 0.
	 */
	private int mediumIndex = -1;
	private int smallIndex = -1;

	/**
	 * Prefixes every key with "adm-", so "bnr-loaded" is logged as "adm-bnr-loaded". The native
	 * listeners below log their keys without this prefix.
	 */
	private void logEvent(Context ctx, String key){
		key = "adm-" + key;
		Analytics.getInstance().logEvent(ctx, key);
	}

	/**
	 * Starts a medium fetch only when the pool is empty and no fetch is pending, so the pool is
	 * filled by one batch and then only reused.
	 */
	private void loadMediumNative(Context ctx){
		if (mediumNatives.size() > 0){
			return;
		}
		if (mediumLoading){
			return;
		}
		logger.debug("loading medium native ");
		mediumLoading = true;
		// The failure callback does not clear mediumLoading, so this delayed reset is what lets a
		// later showNative retry after a failed or silent fetch.
		Delayer.postDelayed(this::resetMediumLoading, 30000);
		// Each ad of the batch arrives separately through forNativeAd and is added to the pool;
		// the AdListener only logs analytics events.
		new AdLoader.Builder(ctx, adUnitId).forNativeAd(ad -> AdMobAdapter.this.onMediumNativeLoaded(ctx, ad)).withAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClicked() {
				super.onAdClicked();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-click");
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-close");
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-faild");
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-impr");
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-loaded");
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-show");
			}
		}).build().loadAds(new AdRequest.Builder().build(), 5);



	}


	/**
	 * Same flow as loadMediumNative, but for the small pool, with its own loading flag and the
	 * small template layout.
	 */
	private void loadSmallNative(Context ctx){
		
		if (smallNatives.size() > 0){
			return;
		}
		if (smallLoading){
			return;
		}
		logger.debug("loading small native ");
		smallLoading = true;
		Delayer.postDelayed(this::resetSmallLoading, 30000);
		AtomicBoolean released = new AtomicBoolean(false);

		new AdLoader.Builder(ctx, adUnitId).forNativeAd(ad -> AdMobAdapter.this.onSmallNativeLoaded(ctx, ad)).withAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClicked() {
				super.onAdClicked();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-click");
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-close");
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-faild");
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-impr");
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-loaded");
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				Analytics.getInstance().logEvent(ctx.getApplicationContext(), "ntv-show");
			}
		}).build().loadAds(new AdRequest.Builder().build(), 5);
	}

	/**
	 * Runs when SDK initialization completes. The interstitial is preloaded only when initialize
	 * was given an Activity, because preloading takes one.
	 */
	private void onInitialized(Context ctx, InitializationStatus initializationStatus){
		logger.debug("admob init ok");
		Activity act = null;
		if (ctx instanceof Activity){
			act = (Activity) ctx;
			preloadInterstitialIfNeeded(act);
		}

	}
	
	private void resetMediumLoading(){
		mediumLoading = false;
	}
	/**
	 * Called once per ad in a batch of up to five. Each ad gets its own template view with no
	 * parent, and the first arrival clears mediumLoading.
	 */
	private void onMediumNativeLoaded(Context ctx, NativeAd ad){
		TemplateView templateView = (TemplateView) View.inflate(ctx, ResourceIds.mediumTemplateLayout, null);
		templateView.setNativeAd(ad);
		mediumNatives.add(templateView);
		mediumLoading = false;
	}

	private void resetSmallLoading(){
		smallLoading = false;
	}
	private void onSmallNativeLoaded(Context ctx, NativeAd ad){
		TemplateView templateView = (TemplateView) View.inflate(ctx, ResourceIds.smallTemplateLayout, null);
		templateView.setNativeAd(ad);
		smallNatives.add(templateView);
		smallLoading = false;
	}
	
	/**
	 * The reward item is not passed on; the listener learns only the network id.
	 */
	private void onRewardEarned(RewardListener listener, RewardItem item){
		logger.debug("reward onReward");
		if (listener != null){
			listener.onReward(getNetworkId());
		}
	}

	// Reports a failure if the app open ad has not been shown within 10 seconds.
	private void onAppOpenTimeout(AppOpenListener listener){
		// Blocks its thread for ten seconds, which is why showAppOpenAd runs it through
		// ThreadUtils.runInBackground.
		helpers.ApkHelper.sleep(10000L);
		// Example: the request is made at t=0. If the ad is loaded and shown at t=3s,
		// lastAppOpenTime becomes 3s, so at t=10s only 7s have passed and no failure is reported.
		// With no load, 10s have passed, so failure is reported and -1 makes a late load callback
		// neither show the ad nor report again. After a load failure, the stored Long.MAX_VALUE
		// makes the difference negative.
		if (System.currentTimeMillis() - lastAppOpenTime >= 10000){
			lastAppOpenTime = -1;
			if (listener != null){
				listener.onFailed(getNetworkId());
			}
		}
	}

	/**
	 * Identifies this adapter in every listener callback it makes.
	 */
	public int getNetworkId() {
		return 1;
	}


	/**
	 * Single preloaded interstitial. showInterstitial takes it and empties the slot, so one loaded
	 * ad is shown at most once.
	 */
	private InterstitialAd interstitialAd = null;
	/**
	 * True while an InterstitialAd.load is pending; both load callbacks clear it.
	 */
	private boolean interstitialLoading = false;
	/**
	 * Called directly from showInterstitial and its full-screen callbacks, so it repeats the kind
	 * check instead of relying on preloadInterstitialIfNeeded.
	 */
	public void preloadInterstitial(Activity activity){
		if (adKind == null || !adKind.equals(2)){
			logger.debug("preload adm inters canceled because adKind is not intestitial");
			return;
		}
		if (interstitialLoading){
			logger.debug("preload adm inters canceled because interstitial is loading");
			return;
		}
		interstitialLoading = true;

		// A slot that already holds a ready ad is emptied here, so that ad is dropped once a new
		// load starts.
		interstitialAd  = null;
		AdRequest adRequest = new AdRequest.Builder().build();

		InterstitialAd.load(activity, this.adUnitId, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd interstitial) {
				interstitialLoading = false;
				interstitialAd = interstitial;
				logger.debug("adm preload  interstitialAd preloaded ");
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				interstitialLoading = false;
				interstitialAd = null;
				logger.debug("adm preload  interstitialAd faild " + loadAdError);
			}
		});
	}

	public void showNative(Activity activity, ViewGroup targetView, AdOptions adOptions, com.google.android.gms.ads.AdListener listener, boolean small){
		// An empty pool triggers a fetch and reports failure with a null error. The first show of
		// each size therefore fails, and later shows succeed once ads have arrived.
		if (mediumNatives.size() <= 0 && !small){
			loadMediumNative(activity);
			if (listener != null){
				listener.onAdFailedToLoad(null);
			}
			return;
		}
		if (smallNatives.size() <= 0 && small){
			loadSmallNative(activity);
			if (listener != null){
				listener.onAdFailedToLoad(null);
			}
			return;
		}
		// A null target returns after the pool check, with no callback and without advancing the
		// rotation index.
		if (targetView == null){
			return;
		}
		// Keeps the container's own colour when it is a ColorDrawable, because the style builder
		// below casts the background to ColorDrawable; any other background falls back to
		// transparent.
		Drawable bg = transparentBackground;
		if (targetView.getBackground() instanceof ColorDrawable){
			bg = targetView.getBackground();
		}
		TemplateView tv = null;
		// Round-robin example: with three medium views, mediumIndex goes 0, 1, 2, 3 and picks
		// views 0, 1, 2, 0.
		if (small){
			smallIndex += 1;
			tv = smallNatives.get(smallIndex % smallNatives.size());
		}else{
			mediumIndex += 1;
			tv = mediumNatives.get(mediumIndex % mediumNatives.size());
		}
		// A pooled view may still sit in an earlier container, and a view that has a parent cannot
		// be added to another, so it is detached first.
		if (tv.getParent() != null){
			((ViewGroup) tv.getParent()).removeView(tv);
		}
		targetView.removeAllViews();
		NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor((ColorDrawable) bg).build();
		tv.setStyles(styles);
		targetView.addView(tv);
		if (listener != null){
			listener.onAdOpened();
		}
		Context ctx = activity.getApplicationContext();
		Analytics.getInstance().logEvent(ctx, "ntv-loading");


	}

	/**
	 * Starts the interstitial preload as soon as an activity exists, subject to the kind check.
	 */
	@Override
	public void onCreate(Activity activity) {
		this.activity = activity;
		preloadInterstitialIfNeeded(activity);

	}

	@Override
	public void initialize(Context ctx, Map<String, Object> specs) {
		// Any exception, such as a spec value of the wrong type or missing manifest meta-data, is
		// printed and swallowed, and fields already set keep their values. If it happens before
		// the SDK is initialized, the static flag stays false and the next call tries again.
		try {
			adUnitId = (String) specs.get("key");
			adKind = (Integer) specs.get("LPAKAK");
			if (specs.containsKey("testDevice")){
				testDevice = (String) specs.get("testDevice");
			}
			// Matched case-insensitively against AdSize names; a missing or unknown value leaves
			// bannerSize as it was.
			String bannerSize = (String) specs.get("bannerSize");
			if ("BANNER".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.BANNER;
			} else if ("FULL_BANNER".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.FULL_BANNER;
			} else if ("LARGE_BANNER".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.LARGE_BANNER;
			} else if ("LEADERBOARD".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.LEADERBOARD;
			} else if ("MEDIUM_RECTANGLE".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.MEDIUM_RECTANGLE;
			} else if ("SMART_BANNER".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.SMART_BANNER;
			} else if ("WIDE_SKYSCRAPER".equalsIgnoreCase(bannerSize)) {
				this.bannerSize = AdSize.WIDE_SKYSCRAPER;
			}
			if (!AdMobAdapter.adInitialized){
				final Context context = ctx;
				// The application id is read from manifest meta-data only to log it.
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				String admobAppId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
				logger.debug("admobAppId = " + admobAppId);
				MobileAds.initialize(ctx, (status)-> onInitialized(context, status));
				AdMobAdapter.adInitialized = true;
			}else{
				// The SDK was already initialized by an earlier call, so the preload can start at
				// once when given an Activity.
				if (ctx instanceof Activity){
					preloadInterstitialIfNeeded((Activity) ctx);
				}

			}
			logger.info("key = " + adUnitId);
			logger.info("testDevice = " + testDevice);
			String log = "amb version" +  MobileAds.getVersionString();
			Log.e("plugins", log);
			logger.debug(log);
			System.out.println(log);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public void onStop(Activity activity) {

	}

	/**
	 * onDestroy and onPause clear the stored activity; onStart, onResume, showBanner and
	 * showInterstitial set it.
	 */
	@Override
	public void onDestroy(Activity activity) {
		this.activity = null;
	}

	@Override
	public void onResume(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPause(Activity activity) {
		this.activity = null;

	}

	@Override
	public void onStart(Activity activity) {
		this.activity = activity;

	}

	@Override
	public void showNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, NativeAdListener listener) {
		showNative(activity, targetView, adOptions, new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdClicked() {
			}
		}, false);
		
	}

	@Override
	public void showBanner(Activity activity, ViewGroup targetView, BannerListener listener) {
		// A null container returns before any AdView is created or any event is logged.
		if (targetView == null){
			return;
		}
		this.activity = activity;
		logger.info("showBanner");
		// Each old AdView child is destroyed before it is removed along with the container's other
		// children.
		for (int i = 0; i < targetView.getChildCount(); i++){
			if (targetView.getChildAt(i) instanceof AdView){
				((AdView) targetView.getChildAt(i)).destroy();
			}
		}
		targetView.removeAllViews();
		AdView adView = new AdView(activity);
		AdSize size = this.bannerSize;
		// The adaptive size uses the container width converted to dp: a 1080 px wide view at
		// density 3.0 asks for a 360 dp banner.
		if (size == null){
			int viewWidth = targetView.getWidth();
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float density = outMetrics.density;
			int add = (int) (viewWidth / density);
			size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, add);
		}
		adView.setAdSize(size);
		adView.setAdUnitId(adUnitId);
		adView.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				logger.debug("admob onAdFailedToLoad = " + loadAdError);
				// Each common error code maps to its own event; for example, no fill logs
				// "adm-bnr-no", and any other code logs "adm-bnr-faild".
				if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL){
					logEvent(activity, "bnr-no");
				}else if (loadAdError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR){
					logEvent(activity, "bnr-err");
				}else if (loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST){
					logEvent(activity, "bnr-invli-req");
				}else if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR){
					logEvent(activity, "bnr-net-err");
				}else{
					logEvent(activity, "bnr-faild");
				}
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				logEvent(activity, "bnr-loaded");
			}

			@Override
			public void onAdOpened() {
				logEvent(activity, "bnr-show");
				super.onAdOpened();
			}
		});
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adView.loadAd(adRequestBuilder.build());
		adView.setBackgroundColor(Color.TRANSPARENT);
		targetView.addView(adView);
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.setEnabled(true);
		adView.setVisibility(View.VISIBLE);
		// Logged when the request is issued, before any load outcome arrives.
		logEvent(activity, "bnr-loading");




		
	}

	@Override
	public void showNativeAdInline(Activity activity, ViewGroup targetView, AdOptions adOptions, InlineNativeListener listener) {

		showNative(activity, targetView, adOptions, new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdClicked() {
			}
		}, false);
		
	}

	/**
	 * Entry point used by onCreate, initialize and onInitialized; preloading is skipped unless the
	 * kind is 2.
	 */
	@Override
	public void preloadInterstitialIfNeeded(Activity activity) {
		if (adKind == null || !adKind.equals(2)){
			return;
		}
		preloadInterstitial(activity);
		
	}
	@Override
	public boolean onBackPressed(Activity activity){
		return false;
	}
	@Override
	public void showInterstitial(Activity activity, InterstitialListener listener) {
		// With no ad ready, nothing is shown and the listener is not called. The recorded last
		// interstitial time moves back one hour (1000 * 3600 = 3,600,000 ms), and a new preload
		// starts.
		if (interstitialAd == null){
			AdStatsManager.getInstance().setLastInterstitialTime(System.currentTimeMillis() - 1000 * 3600);
			preloadInterstitial(activity);
			return;
		}
		InterstitialAd ia = interstitialAd;
		interstitialAd = null;
		this.activity = activity;
		// After a dismissal or a failed show, the next interstitial is preloaded so one is ready
		// for the following call.
		ia.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				AdStatsManager.getInstance().markInterstitialShown();

				preloadInterstitial(activity);
				AdStatsManager.getInstance().markInterstitialShown();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				preloadInterstitial(activity);
			}

			@Override
			public void onAdShowedFullScreenContent() {

			}
		});
		ia.show(activity);
	}

	/**
	 * Volatile because the load callback and the background timeout thread both use it. It holds
	 * the request time, then the show time, -1 after a timeout, and Long.MAX_VALUE after a load
	 * failure.
	 */
	private volatile long lastAppOpenTime = -1;
	@Override
	public void showAppOpenAd(Activity activity, ViewGroup adView, View splashView, AppOpenListener listener) {
		lastAppOpenTime = System.currentTimeMillis();
		AdRequest.Builder builder = new AdRequest.Builder();
		// The HTTP timeout is 15 seconds, but an ad that arrives ten or more seconds after the
		// request is not shown.
		builder.setHttpTimeoutMillis(15000);
		AdRequest req = builder.build();
		AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback(){

			@Override
			public void onAdLoaded(AppOpenAd appOpenAd) {
				super.onAdLoaded(appOpenAd);
				// The ad is shown only within ten seconds of the request, and resetting the time
				// to now keeps the pending timeout check from reporting a failure.
				if (System.currentTimeMillis() - lastAppOpenTime < 10000){
					lastAppOpenTime = System.currentTimeMillis();
					appOpenAd.setFullScreenContentCallback(callback);
					appOpenAd.show(activity);
				}
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				// -1 means the timeout already reported failure, so the listener is not told
				// twice.
				if (lastAppOpenTime == -1){
					return;
				}
				// Failure is reported here, so the timeout check must not report it again.
				lastAppOpenTime = Long.MAX_VALUE;
				if (listener != null){
					listener.onFailed(getNetworkId());
				}
			}
			// Forwards the full-screen events of a shown app open ad to the listener with network
			// id 1.
			FullScreenContentCallback callback = new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					if (listener != null){
						listener.onDismissed(getNetworkId());
					}
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					if (listener != null){
						listener.onFailed(getNetworkId());
					}
				}

				@Override
				public void onAdShowedFullScreenContent() {
					if (listener != null){
						listener.onShow(getNetworkId());
					}

				}
			};
		};
		
		// Loaded for portrait orientation only.
		AppOpenAd.load(activity, adUnitId, req, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);

		// The timeout check sleeps for ten seconds, so it runs off the calling thread.
		ThreadUtils.runInBackground(()->{
			onAppOpenTimeout(listener);
		});



		
	}



	@Override
	public void showSmallNativeAd(Activity activity, ViewGroup targetView, AdOptions adOptions, SmallNativeListener listener) {

		showNative(activity, targetView, adOptions, new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdClicked() {
			}
		}, true);
		
	}

	@Override
	public void showRewardedAd(Activity activity, RewardListener listener) {


		FullScreenContentCallback fullScreenContentCallback =

				new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						logger.debug("reward showed");
						if (listener != null){
							listener.onShow(getNetworkId());
						}
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						logger.debug("reward faild show");
						if (listener != null){
							listener.onFailed(getNetworkId());
						}
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						logger.debug("reward dismiss");
						if (listener != null){
							listener.onDismissed(getNetworkId());
						}
					}
				};
		OnUserEarnedRewardListener earnedRewardListener = (item)->{
			onRewardEarned(listener, item);
		};
		// The account id becomes the server-side verification user id. It stays an empty string
		// when the Application is not App or no user info is present.
		String userId = "";
		if (activity.getApplication() != null && activity.getApplication() instanceof App){
			UserInfo user = ((App) activity.getApplication()).getUserInfo();
			if (user != null){
				userId = user.getAccountId().toString();
			}
		}
		ServerSideVerificationOptions serverSideVerificationOptions = new ServerSideVerificationOptions.Builder()
				.setUserId(userId)
				.build();
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		RewardedAd.load(activity, adUnitId, adRequestBuilder.build(), new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
				logger.debug("reward loaded");
				super.onAdLoaded(rewardedAd);
				rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
				rewardedAd.setServerSideVerificationOptions(serverSideVerificationOptions);
				rewardedAd.show(activity, earnedRewardListener);
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
				logger.debug("reward failed");
				super.onAdFailedToLoad(loadAdError);
				if (listener != null){
					listener.onFailed(getNetworkId());
				}
			}
		});


		
	}


}
