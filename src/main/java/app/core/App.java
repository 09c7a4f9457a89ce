/*
 * Application subclass that holds app-wide settings and session state and runs start-up. onCreate
 * initialises CryptoUtils, decrypts and parses the bundled config asset, and starts analytics and
 * session tracking when that config exists. It then records a first-run time and a launch count in
 * EncryptedPrefs and resolves the API address. Lifecycle callbacks count the started activities.
 * When that count rises from zero after at least 60 seconds away, showForegroundSplash may lay
 * AdManager's app-open display over the window. splashAd serves as the user record behind the
 * login and VIP checks.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.activity.UserAgreementActivity;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ads.adapter.AdManager;
import ads.adapter.AppOpenListener;
import app.account.model.UserInfo;
import analytics.Analytics;
import app.login.AccountManager;
import app.promo.AppPromo;
import app.resources.AppBase;
import app.session.SessionTracker;
import utils.FileUtils;
import utils.StringUtils;

public class App extends AppBase {

	/**
	 * Parsed content of the decrypted "_fycfg" asset. It stays null when reading fails, and
	 * onCreate and showForegroundSplash skip their config-dependent steps in that case. The field
	 * is protected, so a value set before onCreate keeps loadConfig from running.
	 */
	protected JSONObject config = null;
	// 应用渠道编号
	private int channelId = -1;

	private String apiUrl = null;
	private int pageSize = 10;
	private boolean splashEnabled = false;
	private boolean agreedPrivacy = false;

	private String appName = null;
	private String userAgreementUrl = null;
	private String supportEmail = null;
	private String contactUrl = null;
	private boolean reviewMode = false;
	private boolean vipEnabled = false;
	private String adUnitId = null;
	private String helpUrl = null;
	private String shareUrl = null;
	private String downloadUrl = null;
	private boolean newVersion = false;
	private boolean overseasVersion = false;

	private JSONObject extras = new JSONObject();
	private List<AppPromo> entries = new ArrayList<>();

	/**
	 * The UserInfo that getUserInfo returns. isSplashAdAbsent, isLoggedIn, isNotLoggedIn and isVip
	 * all depend on whether it is set.
	 */
	private UserInfo splashAd = null;

	private boolean debugLogging = false;

	/**
	 * Reads the asset as UTF-8 text, decrypts it with CryptoUtils and parses the result as a JSON
	 * object; onCreate calls CryptoUtils.init before this. Only IOException is caught, and then
	 * config stays null and channelId keeps -1.
	 */
	private void loadConfig() {
		InputStream is;
		try {
			is = getAssets().open("_fycfg");
			String text = FileUtils.readString(is, "UTF-8");
			text = CryptoUtils.decryptString(text);
			config = JSON.parseObject(text);
			// fastjson's getIntValue yields 0 when the key is absent, so a config without
			// "channelId" gives channel 0, not -1.
			channelId = config.getIntValue("channelId");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public boolean isSplashAdAbsent() {
		return splashAd == null;
	}

	/**
	 * Activities started and not yet stopped. Zero means nothing is visible, which the callbacks
	 * treat as background.
	 */
	private int foregroundCount = 0;
	/**
	 * Milliseconds of the last drop to zero visible activities, also set at the end of onCreate.
	 * The 60-second gap in showForegroundSplash is measured from it.
	 */
	private long lastBackgroundTime = 0;

	/**
	 * Empty hook called from onActivityStopped with the last activity to stop; lastBackgroundTime
	 * is already updated when it runs.
	 */
	public void onAppBackground(Activity activity) {
	}

	/**
	 * Reached only for the first activity started from zero visible ones. It does nothing on a
	 * special channel, when AccountManager reports a login, when less than 60000 ms has passed,
	 * when config is null, or for a UserAgreementActivity. For example, a return after 59999 ms
	 * shows nothing and one after 60000 ms goes on. Any exception is printed and dropped.
	 */
	public void showForegroundSplash(Activity activity) {
		try {
			long diff = System.currentTimeMillis() - lastBackgroundTime;
			boolean loginOK = AccountManager.isLoggedIn(this);
			if (isSpecialChannel() == false && loginOK == false && diff >= 60000
			        && config != null && activity != null
			        && activity instanceof UserAgreementActivity == false) {
				Window window = activity.getWindow();
				if (window == null) {
					return;
				}

				// getBooleanValue gives false for an absent key, so the overlay needs
				// "splash_at_foreground" set to true.
				boolean splashAtFG = config.getBooleanValue("splash_at_foreground");

				View decorView = activity.getWindow().getDecorView();
				if (splashAtFG && decorView instanceof ViewGroup) {
					FrameLayout container = new FrameLayout(activity);
					// -1 is MATCH_PARENT for width and height, and as the decor view's last child
					// the container covers the whole window.
					container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
					((ViewGroup) decorView).addView(container);

					AdManager adman = AdManager.getInstance();
					adman.showAppOpen(activity, container, null, new AppOpenListener() {
						@Override
						public void onDismissed(int adType) {
							// The overlay is removed on both dismissal and failure, so the
							// activity's own content shows again either way.
							super.onDismissed(adType);
							((ViewGroup) decorView).removeView(container);
						}

						@Override
						public void onFailed(int adType) {
							super.onFailed(adType);
							((ViewGroup) decorView).removeView(container);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public void setContactUrl(String contactUrl) {
		this.contactUrl = contactUrl;
	}

	/**
	 * Keeps the caller's list object itself, and getEntries returns that same object, so changes
	 * through either are seen by both.
	 */
	public void setEntries(List<AppPromo> entries) {
		this.entries = entries;
	}

	public void setSplashEnabled(boolean splashEnabled) {
		this.splashEnabled = splashEnabled;
	}

	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setVipEnabled(boolean vipEnabled) {
		this.vipEnabled = vipEnabled;
	}

	public void setReviewMode(boolean reviewMode) {
		this.reviewMode = reviewMode;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public void setUserAgreementUrl(String userAgreementUrl) {
		this.userAgreementUrl = userAgreementUrl;
	}

	public void setAgreedPrivacy(boolean agreedPrivacy) {
		this.agreedPrivacy = agreedPrivacy;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setSplashAd(UserInfo splashAd) {
		this.splashAd = splashAd;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public String getContactUrl() {
		return contactUrl;
	}

	public List<AppPromo> getEntries() {
		return entries;
	}

	public int getChannelId() {
		return channelId;
	}

	public JSONObject getExtras() {
		return extras;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Uses "zh" when the locale string starts with "zh" (zh, zh_CN, zh_TW) and "en" otherwise. For
	 * example, channel 101 with zh_CN ends in privacy/101/zh, and a failed config load ends in
	 * privacy/-1/en.
	 */
	public String buildPrivacyUrl() {
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		String lang = locale.toString();
		String aUrl = StringUtils.format("https://api.vendor.example/app/protocol/privacy/%s/%s", channelId, "en");
		if (lang.startsWith("zh")) {
			aUrl = StringUtils.format("https://api.vendor.example/app/protocol/privacy/%s/%s", channelId, "zh");
		}
		return aUrl;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CryptoUtils.init(this);

		// Loads only when nothing has set config yet.
		if (config == null) {
			loadConfig();
		}

		// 启动会话统计
		if (config != null) {
			Analytics.getInstance().init(this, config);
			// 启动自动会话追踪
			SessionTracker.getInstance().start(this, config);
		}

		// 首次启动时间
		long istt = EncryptedPrefs.getInstance(this).getLong("pref_istt", -1L);
		// The -1 default for an absent key, or a stored 0, means no first-run time yet; it is
		// written once and kept after that.
		if (istt <= 0) {
			EncryptedPrefs.getInstance(this).putLong("pref_istt", System.currentTimeMillis());
		}

		// 统计启动次数
		long lacc = EncryptedPrefs.getInstance(this).getLong("pref_lacc", 0L);
		// Counts every process start: a stored 4 becomes 5, and an absent key reads as 0 and
		// becomes 1.
		EncryptedPrefs.getInstance(this).putLong("pref_lacc", lacc + 1);

		initApiUrl();

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
				foregroundCount--;
				if (foregroundCount == 0) {
					lastBackgroundTime = System.currentTimeMillis();
					onAppBackground(activity);
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// The check comes before the increment, so a second activity opening over a
				// visible one never triggers the overlay.
				if (foregroundCount == 0) {
					showForegroundSplash(activity);
				}
				foregroundCount++;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		});

		// Treats process start as the last background moment, so the first activity at launch sees
		// a gap near zero and gets no overlay.
		lastBackgroundTime = System.currentTimeMillis();
	}

	public String getUserAgreementUrl() {
		return userAgreementUrl;
	}

	/**
	 * Same language choice as buildPrivacyUrl on the terms path; for example, channel 11 with
	 * en_US ends in terms/11/en.
	 */
	public String buildTermsUrl() {
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		String lang = locale.toString();

		String aUrl = StringUtils.format("https://api.vendor.example/app/protocol/terms/%s/%s", channelId, "en");
		if (lang.startsWith("zh")) {
			aUrl = StringUtils.format("https://api.vendor.example/app/protocol/terms/%s/%s", channelId, "zh");
		}
		return aUrl;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public UserInfo getSplashAd() {
		return splashAd;
	}

	public void initApiUrl() {
		String url = CryptoUtils.decryptString(getString(StringIds.strResLowerX));
		String apiUrl = EncryptedPrefs.getInstance(this).getString("api_url", null);
		if (StringUtils.isEmpty(apiUrl) || apiUrl.toLowerCase().trim().startsWith("http") == false) {
			EncryptedPrefs.getInstance(this).putString("api_url", url);
		} else {
			url = apiUrl;
		}
		setApiUrl(applyServerPort(url));
	}

	public boolean isSplashEnabled() {
		return splashEnabled;
	}

	/**
	 * True when the last decimal digit is 1: 1, 11 and 101 qualify, 10 does not. Java's remainder
	 * keeps the sign, so -1 % 10 is -1 and the initial -1 is not special.
	 */
	public boolean isSpecialChannel() {
		return channelId % 10 == 1;
	}

	public boolean isVipEnabled() {
		return vipEnabled;
	}

	public boolean isReviewMode() {
		return reviewMode;
	}

	public boolean isAgreedPrivacy() {
		return agreedPrivacy;
	}

	/**
	 * The loopback API URL takes its port from the system property "stub.server.port" when it is
	 * set (the stub server reads the same property; its default 18089 is the built-in URL's port).
	 */
	private String applyServerPort(String url) {
		String port = System.getProperty("stub.server.port");
		if (StringUtils.isEmpty(port)) {
			return url;
		}
		return url.replaceFirst("^(http://127\\.0\\.0\\.1):\\d+", "$1:" + port.trim());
	}

	/**
	 * The feature config from "_fycfg": feature flags (*_vip), point costs (*_score), limits and
	 * the main screen's announcement, banners and tutorial item.
	 */
	public JSONObject getConfig() {
		return config;
	}

	/**
	 * Same object as getSplashAd, so setSplashAd(null) makes the app report logged out and not
	 * VIP.
	 */
	public UserInfo getUserInfo() {
		return splashAd;
	}

	public boolean isNotLoggedIn() {
		return isSplashAdAbsent();
	}

	public boolean isLoggedIn() {
		return !isSplashAdAbsent();
	}

	/**
	 * With no UserInfo set this returns false without calling into it.
	 */
	public boolean isVip() {
		return splashAd != null && splashAd.isVip();
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	public boolean hasNewVersion() {
		return newVersion;
	}

	public void setOverseasVersion(boolean overseasVersion) {
		this.overseasVersion = overseasVersion;
	}

	public boolean isOverseasVersion() {
		return overseasVersion;
	}
}
