package ads.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.App;

/**
 * The app's one entry to ads. On the first screen it builds the networks named in the feature
 * config ("admob" network 1, "chartboost" network 2, each with its specs); the first one serves
 * the ads, all of them get the lifecycle calls. Without a network nothing is shown and app-open
 * and rewarded requests fail at once (network 0).
 */
public class AdManager {
    /**
     * Interstitials that are not forced keep at least this gap.
     */
    private static final long INTERSTITIAL_GAP = 60000L;

    private static final AdManager instance = new AdManager();

    private final List<AdAdapter> adapters = new ArrayList<>();
    private AdAdapter adapter = null;
    private boolean initialized = false;

    public static AdManager getInstance() {
        return instance;
    }

    private void initialize(Activity activity) {
        initialized = true;
        JSONObject config = ((App) activity.getApplication()).getConfig();
        if (config == null) {
            return;
        }
        if (config.containsKey("admob")) {
            AdAdapter admob = new AdMobAdapter();
            admob.initialize(activity, config.getJSONObject("admob"));
            adapters.add(admob);
        }
        if (config.containsKey("chartboost")) {
            AdAdapter chartboost = new ChartboostAdapter();
            chartboost.initialize(activity, config.getJSONObject("chartboost"));
            adapters.add(chartboost);
        }
        if (adapters.size() > 0) {
            adapter = adapters.get(0);
        }
    }

    public void onCreate(Activity activity) {
        if (!initialized) {
            initialize(activity);
        }
        for (AdAdapter a : adapters) {
            a.onCreate(activity);
        }
    }

    public void onStart(Activity activity) {
        for (AdAdapter a : adapters) {
            a.onStart(activity);
        }
    }

    public void onResume(Activity activity) {
        for (AdAdapter a : adapters) {
            a.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (AdAdapter a : adapters) {
            a.onPause(activity);
        }
    }

    public void onStop(Activity activity) {
        for (AdAdapter a : adapters) {
            a.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (AdAdapter a : adapters) {
            a.onDestroy(activity);
        }
    }

    /**
     * Gets an interstitial ready for this screen.
     */
    public void refresh(Activity activity) {
        if (adapter != null) {
            adapter.preloadInterstitialIfNeeded(activity);
        }
    }

    /**
     * True when an ad consumed the back press.
     */
    public boolean onBackPressed(Activity activity) {
        return adapter != null && adapter.onBackPressed(activity);
    }

    public void showBanner(Activity activity, ViewGroup viewGroup) {
        if (adapter != null) {
            adapter.showBanner(activity, viewGroup, null);
        }
    }

    /**
     * A medium native ad filling an area of the screen.
     */
    public void showAreaAd(Activity activity, ViewGroup viewGroup) {
        if (adapter != null) {
            adapter.showNativeAd(activity, viewGroup, new AdOptions(), null);
        }
    }

    /**
     * A native ad inside a list.
     */
    public void showFlowAd(Activity activity, ViewGroup viewGroup) {
        if (adapter != null) {
            adapter.showNativeAdInline(activity, viewGroup, new AdOptions(), null);
        }
    }

    /**
     * A small native ad on a banner page.
     */
    public void showCarouselAd(Activity activity, ViewGroup viewGroup) {
        if (adapter != null) {
            adapter.showSmallNativeAd(activity, viewGroup, new AdOptions(), null);
        }
    }

    /**
     * force skips the minimum gap since the last interstitial.
     */
    public void showInterstitial(Activity activity, boolean force) {
        if (adapter == null) {
            return;
        }
        long gap = System.currentTimeMillis() - AdStatsManager.getInstance().getLastInterstitialTime();
        if (force || gap >= INTERSTITIAL_GAP) {
            adapter.showInterstitial(activity, null);
        }
    }

    public void showAppOpen(Activity activity, ViewGroup container, View splashView, AppOpenListener listener) {
        if (adapter == null) {
            listener.onFailed(0);
            return;
        }
        adapter.showAppOpenAd(activity, container, splashView, listener);
    }

    public boolean isRewardAdReady() {
        return adapter != null;
    }

    public void showRewardAd(Activity activity, RewardListener listener) {
        if (adapter == null) {
            listener.onFailed(0);
            return;
        }
        adapter.showRewardedAd(activity, listener);
    }
}
