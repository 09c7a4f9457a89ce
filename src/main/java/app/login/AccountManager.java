/*
 * Manages the signed-in account. It keeps the account id and an encrypted token in EncryptedPrefs,
 * holds the current UserInfo on App through setSplashAd and getSplashAd, and sends account
 * requests to app.getApiUrl() through HttpHelper.postJson. Login is dispatched by a numeric type
 * to per-platform LoginProvider objects, which initLoginTypes builds from a server flag JSON and
 * string resources, so types 1, 2, 4 and 5 are only available after that call. A successful token
 * login or account refresh stores the new token, id and UserInfo. Logout and a successful
 * unregister clear all three and stop the periodic ping that a token login starts.
 */
package app.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.common.activity.BaseActivity;
import com.garrolix.libs.android.plugins.login.QQLogin;
import com.garrolix.libs.android.plugins.login.WeiXinLogin;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.libs.android.plugins.utils.HttpHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import app.account.model.PageResult;
import app.account.model.RedeemRecord;
import app.account.model.ScoreRecord;
import app.account.model.UserInfo;
import app.core.App;
import app.core.StringIds;

import callback.ResultCallback;
import callback.ResultWithCodeCallback;

import logincallback.LoginCallback;
import logincallback.MiniAppCallback;
import logincallback.TicketCallback;
import logincallback.WxCccCallback;

import app.net.JsonCallback;
import app.net.RequestBuilder;

import helpers.ApkHelper;
import logging.Logger;

import download.DownloadCallback;

import utils.FileUtils;
import utils.StringUtils;

public class AccountManager
{
	private final static Logger LOG = Logger.getLogger(AccountManager.class);

	/**
	 * 唯一变量
	 */
	private static AccountManager instance = null;
	/**
	 * Each provider stays null until initLoginTypes creates and initializes it. A non-null value
	 * is what isLoginTypeBound, login and onActivityResult treat as the type being available, and
	 * initLoginTypes never replaces a provider once it is set.
	 */
	private LoginProvider wxLogin = null;
	private LoginProvider qqLogin = null;
	private LoginProvider googleLogin = null;
	private LoginProvider facebookLogin = null;

	/**
	 * Non-null only while a ping schedule is active; stopPingTimer cancels it and sets it back to
	 * null.
	 */
	private Timer pingTimer = null;
	/**
	 * Overwritten on every initLoginTypes call from the can_pwd_login flag and reported by
	 * isLoginTypeBound(6).
	 */
	private boolean canPwdLogin = false;

	/**
	 * 私有构造方法
	 */
	private AccountManager()
	{

	}

	/**
	 * Sends a heartbeat with device info and the standard headers. When no UserInfo is held it
	 * returns without a request, so a tick that fires after the account is cleared sends nothing.
	 * The result is only logged and errors are ignored.
	 */
	private void ping(App app)
	{
		if (app.getSplashAd() == null)
		{
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());

		Map<String, String> paramsMap = builder.buildHeaders();

		String url = app.getApiUrl() + "/api/app/account/ping2";
		HttpHelper.postJson(url, paramsMap, postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				boolean success = builder.isSuccess(jsonObject);

				LOG.debug("ping " + success);
			}
		});
	}

	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static AccountManager getInstance()
	{
		if (instance == null)
		{
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * Returns true only when app is an App, it holds a UserInfo, and that UserInfo reports
	 * isVip(). Any other Application subclass gives false.
	 */
	public static boolean isLoggedIn(Application app)
	{
		if (!(app instanceof App))
		{
			return false;
		}
		App myApp = (App) app;
		if (myApp.getSplashAd() == null)
		{
			return false;
		}

		UserInfo userInfo = myApp.getSplashAd();
		if (userInfo == null)
		{
			return false;
		}

		return userInfo.isVip();
	}

	/**
	 * logout and unregister write 0 here when clearing the account.
	 */
	public void saveAccountId(Context c, long accountId)
	{
		EncryptedPrefs prefs = EncryptedPrefs.getInstance(c);
		prefs.putLong("PLG_CACHE_ACCOUNT_ID", accountId);
	}

	/**
	 * Returns 0 when nothing is stored. The boxed Long is unboxed to long by login type 3.
	 */
	public Long getAccountId(Context c)
	{
		EncryptedPrefs prefs = EncryptedPrefs.getInstance(c);
		return prefs.getLong("PLG_CACHE_ACCOUNT_ID", 0L);
	}

	/**
	 * When isAnyEmpty reports the token empty, the stored entry is removed; logout and unregister
	 * pass null this way. Otherwise the token is encrypted before storing, and getUserToken must
	 * derive the key the same way to read it back.
	 */
	public void saveUserToken(Context c, String token)
	{
		EncryptedPrefs prefs = EncryptedPrefs.getInstance(c);
		if (StringUtils.isAnyEmpty(token))
		{
			prefs.remove("PLG_CACHE_USER_TOKEN");
		}
		else
		{
			// the key is the last 8 characters of the package signature
			String packageSignature = ApkHelper.getSignature(c);
			// The signature needs at least 8 characters, or substring gets a negative start index
			// and throws.
			int len = packageSignature.length();
			String key256 = packageSignature.substring(len - 8);
			prefs.putString("PLG_CACHE_USER_TOKEN", CryptoUtils.encryptBytesWithKey(StringUtils.toBytes(token), key256));
		}
	}

	/**
	 * Returns "" when nothing is stored. If decryption throws or yields no bytes, token keeps the
	 * stored string exactly as read from prefs.
	 */
	public String getUserToken(Context c)
	{
		EncryptedPrefs prefs = EncryptedPrefs.getInstance(c);
		String token = prefs.getString("PLG_CACHE_USER_TOKEN", "");

		if (StringUtils.isNotEmpty(token))
		{
			String packageSignature = ApkHelper.getSignature(c);
			int len = packageSignature.length();
			String key256 = packageSignature.substring(len - 8);
			try
			{
				byte[] token_temp = CryptoUtils.decryptBytesWithKey(token, key256);
				if (token_temp != null && token_temp.length > 0)
				{
					token = StringUtils.fromBytes(token_temp);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return token;
	}

	/**
	 * Writes the ticket into the one-slot array before counting down, so the thread waiting in
	 * getTicket sees the value once await returns.
	 */
	private static void storeTicket(String[] ss, CountDownLatch countDownLatch, String ticket)
	{
		ss[0] = ticket;
		countDownLatch.countDown();
	}

	/**
	 * Blocks the calling thread until requestTicket's callback fires, then returns its ticket. The
	 * result is null when no UserInfo is held, the request fails, or the server reports failure.
	 * If the wait is interrupted, the stack is printed and the slot is returned as it stands,
	 * possibly null.
	 */
	public String getTicket(App app)
	{
		if (app.isSplashAdAbsent())
		{
			return null;
		}

		CountDownLatch countDownLatch = new CountDownLatch(1);
		// A one-element array lets the lambda pass a result out, because captured locals must be
		// effectively final.
		String[] ss = new String[]{null};

		requestTicket(app, ticket -> storeTicket(ss, countDownLatch, ticket));

		try
		{
			countDownLatch.await();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return ss[0];
	}

	/**
	 * Asynchronous form of getTicket. Each path in this method ends in one onTicket call: null
	 * when no UserInfo is held, on a network error, or on an unsuccessful response, and otherwise
	 * the response's data field read as a string.
	 */
	public void requestTicket(App app, TicketCallback callback)
	{
		if (app.isSplashAdAbsent())
		{
			if (callback != null)
			{
				callback.onTicket(null);
			}
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());

		String url = app.getApiUrl() + "/api/app/account/ticket";
		Map<String, String> paramsMap = builder.buildHeaders();
		// Any token entry produced by buildHeaders is removed, so this request carries the other
		// headers only.
		paramsMap.remove("token");
		HttpHelper.postJson(url, paramsMap, postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (callback != null)
				{
					callback.onTicket(null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				boolean success = builder.isSuccess(jsonObject);
				String ticket = null;
				if (success)
				{
					ticket = jsonObject.getString("data");
				}
				if (callback != null)
				{
					callback.onTicket(ticket);
				}
			}
		});
	}

	public void startLoginActivity(BaseActivity act)
	{
		act.startActivity(new Intent(act, UnifyLoginActivity.class));
	}

	/**
	 * Maps type codes to providers: 1 WeiXin, 2 QQ, 4 Google, 5 Facebook. An unknown code returns
	 * null from the default branch without logging. Only a Throwable raised while constructing a
	 * provider reaches the log line below before null is returned.
	 */
	private static LoginProvider createLoginHandler(int type)
	{
		try
		{
			switch (type)
			{
				case 1:
					return new WeiXinLogin();
				case 2:
					return new QQLogin();
				case 4:
					return new GoogleLogin();
				case 5:
					return new FacebookLogin();
				default:
					return null;
			}
		}
		catch (Throwable ex)
		{
			// provider could not be created
		}

		LOG.debug("login type " + type + " not found");

		return null;
	}

	/**
	 * getBooleanValue reads a missing flag as false. WeiXin and QQ also need a non-empty app id
	 * string resource, while Google and Facebook are created without that check. Because each
	 * provider is only built while its field is null, repeated calls never re-initialize it, and a
	 * flag that later turns false leaves an existing provider in place.
	 */
	public void initLoginTypes(Context c, JSONObject loginTypeJSON)
	{
		canPwdLogin = loginTypeJSON.getBooleanValue("can_pwd_login");

		boolean can_wx_login = loginTypeJSON.getBooleanValue("can_wx_login");
		boolean can_qq_login = loginTypeJSON.getBooleanValue("can_qq_login");
		boolean can_google_login = loginTypeJSON.getBooleanValue("can_google_login");
		boolean can_facebook_login = loginTypeJSON.getBooleanValue("can_facebook_login");

		String weixinOpenAppId = c.getString(StringIds.weixin_open_app_id);
		String qqAppId = c.getString(StringIds.qq_app_id);
		String googleAppId = c.getString(StringIds.google_app_id);

		if (can_wx_login && StringUtils.isNotEmpty(weixinOpenAppId) && wxLogin == null)
		{
			LoginProvider loginHandler = createLoginHandler(1);
			if (loginHandler != null)
			{
				Map<String, Object> dataMap = new HashMap<>();
				dataMap.put("WEIXIN_APP_ID", weixinOpenAppId);
				loginHandler.initialize(c, dataMap);
				wxLogin = loginHandler;
			}
		}

		if (can_qq_login && StringUtils.isNotEmpty(qqAppId) && qqLogin == null)
		{
			LoginProvider loginHandler = createLoginHandler(2);
			if (loginHandler != null)
			{
				Map<String, Object> dataMap = new HashMap<>();
				dataMap.put("QQ_APP_ID", qqAppId);
				loginHandler.initialize(c, dataMap);
				qqLogin = loginHandler;
			}
		}
		
		if (can_google_login && googleLogin == null)
		{
			LoginProvider loginHandler = createLoginHandler(4);
			if (loginHandler != null)
			{
				Map<String, Object> dataMap = new HashMap<>();
				// The Google provider receives googleAppId under this key even when the resource
				// is empty.
				dataMap.put("GA01", googleAppId);
				loginHandler.initialize(c, dataMap);
				googleLogin = loginHandler;
			}
		}
		
		if (can_facebook_login && facebookLogin == null)
		{
			LoginProvider loginHandler = createLoginHandler(5);
			if (loginHandler != null)
			{
				loginHandler.initialize(c, new HashMap<>());
				facebookLogin = loginHandler;
			}
		}
	}

	/**
	 * Types 1, 2, 4 and 5 are bound when their provider exists, and 6 follows canPwdLogin. Type 3
	 * and any other code return false, even though login with type 3 can still succeed from a
	 * stored token.
	 */
	public boolean isLoginTypeBound(int loginType)
	{
		switch (loginType)
		{
			case 1:
			{
				return wxLogin != null;
			}
			case 2:
			{
				return qqLogin != null;
			}
			case 4:
			{
				return googleLogin != null;
			}
			case 5:
			{
				return facebookLogin != null;
			}
			case 6:
			{
				return canPwdLogin;
			}
		}
		return false;
	}

	/**
	 * On success it parses data into a UserInfo, persists its token and id for the next type 3
	 * login, installs it as the current UserInfo, and reports type 3 with an empty map. A failed
	 * response and a network error both report onError(3, 2), and the stored credentials stay
	 * unchanged.
	 */
	private void loginByToken(App app, long accountId, String token, LoginCallback callback)
	{
		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", accountId);
		postBodyMap.put("token", token);

		String url = app.getApiUrl() + "/api/app/account/login/token";
		Map<String, String> paramsMap = builder.buildHeaders();
		paramsMap.remove("token");
		HttpHelper.postJson(url, paramsMap, postBodyMap, new JsonCallback()
		{
			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				boolean success = builder.isSuccess(jsonObject);
				if (success)
				{
					JSONObject data = jsonObject.getJSONObject("data");
					UserInfo userInfo = new UserInfo(data);
					saveUserToken(app, userInfo.getToken());
					saveAccountId(app, userInfo.getAccountId());

					app.setSplashAd(userInfo);
					if (callback != null)
					{
						Map<String, Object> dataMap = new HashMap<>();
						callback.onSuccess(3, dataMap);
					}

					// Started after the callback; startPingTimer replaces any schedule already
					// running.
					startPingTimer(app);
				}
				else
				{
					if (callback != null)
					{
						callback.onError(3, 2, "login faild");
					}
				}
			}

			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (callback != null)
				{
					callback.onError(3, 2, "login faild");
				}
			}
		});
	}

	/**
	 * Unavailable providers and unknown types report error code 1 with the login_type_unavailable
	 * string. An available provider receives act, dataMap and callback directly and reports its
	 * own result.
	 */
	public void login(BaseActivity act, int loginType, Map<String, Object> dataMap, LoginCallback callback)
	{
		switch (loginType)
		{
			case 1:
			{
				// The field is read once into a local, so the null check and the call use the same
				// provider.
				LoginProvider wxLogin = this.wxLogin;
				if (wxLogin == null)
				{
					if (callback != null)
					{
						callback.onError(loginType, 1, act.getString(StringIds.login_type_unavailable));
					}
					return;
				}
				else
				{
					wxLogin.login(act, dataMap, callback);
					return;
				}
			}
			case 2:
			{
				LoginProvider qqLogin = this.qqLogin;
				if (qqLogin == null)
				{
					if (callback != null)
					{
						callback.onError(loginType, 1, act.getString(StringIds.login_type_unavailable));
					}
					return;
				}
				else
				{
					qqLogin.login(act, dataMap, callback);
					return;
				}
			}
			case 4:
			{
				LoginProvider googleLogin = this.googleLogin;
				if (googleLogin == null)
				{
					if (callback != null)
					{
						callback.onError(loginType, 1, act.getString(StringIds.login_type_unavailable));
					}
					return;
				}
				else
				{
					googleLogin.login(act, dataMap, callback);
					return;
				}
			}
			case 5:
			{
				LoginProvider facebookLogin = this.facebookLogin;
				if (facebookLogin == null)
				{
					if (callback != null)
					{
						callback.onError(loginType, 1, act.getString(StringIds.login_type_unavailable));
					}
					return;
				}
				else
				{
					facebookLogin.login(act, dataMap, callback);
					return;
				}
			}
			// Type 6 makes no request. It checks that three dataMap values are non-empty and
			// echoes dataMap back through onSuccess, or reports code 5. dataMap must be non-null
			// here and the values must be Strings, or the cast throws ClassCastException.
			case 6:
			{
				String LT_PWD_Kaptcha = (String) dataMap.get("KAI1");
				String LT_PWD_KPD = (String) dataMap.get("KPD1");
				String LT_PWD_KCPC = (String) dataMap.get("KCPC1");

				if (StringUtils.isAnyEmpty(LT_PWD_Kaptcha, LT_PWD_KPD, LT_PWD_KCPC))
				{
					if (callback != null)
					{
						callback.onError(loginType, 5, act.getString(StringIds.params_empty));
					}
				}
				else
				{
					if (callback != null)
					{
						callback.onSuccess(loginType, dataMap);
					}
				}
				return;
			}
			// Re-login from the stored token and id. An empty token reports code 2 at once;
			// otherwise loginByToken runs, which needs act.getApp() to be an App for the cast.
			case 3:
			{
				String token = getUserToken(act);
				long accountId = getAccountId(act);
				if (StringUtils.isAnyEmpty(token))
				{
					if (callback != null)
					{
						callback.onError(loginType, 2, "Login faild");
					}
					return;
				}
				loginByToken((App) act.getApp(), accountId, token, callback);
				return;
			}
			default:
			{
				if (callback != null)
				{
					callback.onError(loginType, 1, act.getString(StringIds.login_type_unavailable));
				}
			}
		}
	}

	/**
	 * Needs a current UserInfo and posts its accountId. Success reports (true, status). Any
	 * unsuccessful response, including status 100004, reports (false, status), and a network error
	 * reports (false, null).
	 */
	public void signIn(App app, ResultCallback<Integer> resultCallback)
	{
		UserInfo userInfo = app.getSplashAd();
		if (userInfo == null)
		{
			if (resultCallback != null)
			{
				resultCallback.onResult(false, null);
			}
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", userInfo.getAccountId());

		String url = app.getApiUrl() + "/api/app/account/signin";
		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (resultCallback != null)
				{
					resultCallback.onResult(false, null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				int status = jsonObject.getIntValue("status");
				boolean success = builder.isSuccess(jsonObject);
				if (success)
				{
					if (resultCallback != null)
					{
						resultCallback.onResult(true, status);
					}
				}
				else
				{
					if (100004 == status)
					{
						if (resultCallback != null)
						{
							resultCallback.onResult(false, status);
						}
					}
					else
					{
						if (resultCallback != null)
						{
							resultCallback.onResult(false, status);
						}
					}
				}
			}
		});
	}

	/**
	 * Sends the current token in the body. Only a successful response clears the UserInfo, stored
	 * token and id and stops the ping, the same steps as logout. On failure, local state is kept.
	 */
	public void unregister(App app, ResultCallback<Object> callback)
	{
		UserInfo userInfo = app.getSplashAd();
		if (userInfo == null)
		{
			if (callback != null)
			{
				callback.onResult(false, null);
			}
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", userInfo.getAccountId());
		postBodyMap.put("token", userInfo.getToken());

		String url = app.getApiUrl() + "/api/app/account/unregister";
		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (callback != null)
				{
					callback.onResult(false, null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				boolean success = builder.isSuccess(jsonObject);
				if (success)
				{
					app.setSplashAd(null);
					saveUserToken(app, null);
					saveAccountId(app, 0);

					stopPingTimer();

					if (callback != null)
					{
						callback.onResult(true, null);
					}
				}
				else
				{
					if (callback != null)
					{
						callback.onResult(false, null);
					}
				}
			}
		});
	}

	/**
	 * Clears local state only; no request is sent to the server.
	 */
	public void logout(App app)
	{
		app.setSplashAd(null);
		saveUserToken(app, null);
		saveAccountId(app, 0);

		stopPingTimer();
	}

	/**
	 * Stops any existing timer first, so at most one schedule runs. With a UserInfo present, the
	 * first ping comes after 30 000 ms and then every 30 000 ms. The ping runs on the Timer's own
	 * background thread.
	 */
	public void startPingTimer(App app)
	{
		stopPingTimer();

		if (app.getSplashAd() == null)
		{
			return;
		}

		pingTimer = new Timer();
		pingTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				ping(app);
			}
		}, 30 * 1000, 30 * 1000);
	}

	/**
	 * Can be called when no timer exists; it then only sets the field to null.
	 */
	public void stopPingTimer()
	{
		if (pingTimer != null)
		{
			pingTimer.cancel();
		}
		pingTimer = null;
	}

	/**
	 * Offers the result to each bound provider in the fixed order WeiXin, QQ, Google, Facebook.
	 * The first one to return true ends the chain, and false means none handled it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (wxLogin != null && wxLogin.onActivityResult(requestCode, resultCode, data))
		{
			return true;
		}
		if (qqLogin != null && qqLogin.onActivityResult(requestCode, resultCode, data))
		{
			return true;
		}
		if (googleLogin != null && googleLogin.onActivityResult(requestCode, resultCode, data))
		{
			return true;
		}
		if (facebookLogin != null && facebookLogin.onActivityResult(requestCode, resultCode, data))
		{
			return true;
		}
		return false;
	}

	/**
	 * Requires the WeiXin provider. It reports code 1 "not init" when that provider is absent and
	 * code 2 when either value is empty; the leading 1 matches the WeiXin type code. Both values
	 * are passed on under their own names.
	 */
	public void requestWxCcc(Context c, String WXCCCID, String WXCCCURL, WxCccCallback callback)
	{
		LoginProvider wxLogin = this.wxLogin;
		if (wxLogin == null)
		{
			if (callback != null)
			{
				callback.onResult(1, 1, "not init");
			}
			return;
		}

		if (StringUtils.isAnyEmpty(WXCCCID, WXCCCURL))
		{
			if (callback != null)
			{
				callback.onResult(1, 2, c.getString(StringIds.params_empty));
			}
			return;
		}

		Map<String, Object> map = new HashMap<>();
		map.put("WXCCCID", WXCCCID);
		map.put("WXCCCURL", WXCCCURL);
		wxLogin.openCustomerServiceChat(c, map, callback);
	}

	/**
	 * Unlike requestWxCcc, it does not check the two values for emptiness before passing them on
	 * with a fixed WXOAT01 entry.
	 */
	public void requestWxMiniApp(Context c, String WXMAOI02, String WXMAP03, MiniAppCallback callback)
	{
		LoginProvider wxLogin = this.wxLogin;
		if (wxLogin == null)
		{
			if (callback != null)
			{
				callback.onError(1, 1, "not init");
			}
			return;
		}

		Map<String, Object> map = new HashMap<>();
		map.put("WXOAT01", "WXOATMA04");
		map.put("WXMAOI02", WXMAOI02);
		map.put("WXMAP03", WXMAP03);
		wxLogin.openApp(c, map, callback);
	}

	/**
	 * Reports code 100008 when no UserInfo is held, which deductScore also uses for that case. A
	 * network error passes HttpHelper's code, and a server response passes its status on both
	 * success and failure.
	 */
	public void redeemCode(App app, String code, ResultWithCodeCallback<RedeemRecord> callback)
	{
		UserInfo userInfo = app.getSplashAd();
		if (userInfo == null)
		{
			if (callback != null)
			{
				callback.onResult(false, null, 100008);
			}
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);
		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", userInfo.getAccountId());
		postBodyMap.put("code", code);

		String url = app.getApiUrl() + "/api/app/account/redeem";

		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (callback != null)
				{
					callback.onResult(false, null, i);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				int status = jsonObject.getIntValue("status");

				boolean success = builder.isSuccess(jsonObject);
				if (success)
				{
					JSONObject data = jsonObject.getJSONObject("data");

					RedeemRecord model = new RedeemRecord(data);

					if (callback != null)
					{
						callback.onResult(true, model, status);
					}
				}
				else
				{
					if (callback != null)
					{
						callback.onResult(false, null, status);
					}
				}
			}
		});
	}

	/**
	 * Success is decided by status == 0 rather than builder.isSuccess. The page comes from
	 * data.number and the total from data.totalPages. Any non-zero status reports (false, null).
	 */
	public void loadScoreOrders(App app, int page, ResultCallback<PageResult<ScoreRecord>> callback)
	{
		UserInfo userInfo = app.getSplashAd();
		if (userInfo == null)
		{
			if (callback != null)
			{
				callback.onResult(false, null);
			}
			return;
		}

		String url = app.getApiUrl() + "/api/app/account/score/list";

		RequestBuilder builder = new RequestBuilder(app, null);
		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", userInfo.getAccountId());
		postBodyMap.put("page", page);

		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				LOG.debug("load orders error " + i + " " + s);

				if (callback != null)
				{
					callback.onResult(false, null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				LOG.debug(jsonObject.toJSONString());

				int status = jsonObject.getIntValue("status");
				jsonObject.getString("msg");

				PageResult<ScoreRecord> orderPageModel = null;

				boolean result = false;
				if (status == 0)
				{
					JSONObject data = jsonObject.getJSONObject("data");

					orderPageModel = new PageResult<>();
					orderPageModel.setPage(data.getIntValue("number"));
					orderPageModel.setTotal(data.getIntValue("totalPages"));
					// Items are cleared before appending, so the list holds only this response's
					// content.
					orderPageModel.getItems().clear();

					JSONArray content = data.getJSONArray("content");
					// content must be present in data; a missing array leaves it null and size()
					// throws.
					for (int i = 0; i < content.size(); i++)
					{
						JSONObject json = content.getJSONObject(i);
						ScoreRecord model = new ScoreRecord(json);
						orderPageModel.getItems().add(model);
					}
					result = true;
				}

				if (callback != null)
				{
					callback.onResult(result, orderPageModel);
				}
			}
		});
	}

	/**
	 * Reports 100008 when no UserInfo is held, and a network error passes HttpHelper's code.
	 * Status 0 starts refreshAccountInfo with no callback and reports (true, 0) right away, so the
	 * callback can run before the refreshed UserInfo is installed.
	 */
	public void deductScore(App app, int score, String info, ResultCallback<Integer> callback)
	{
		if (app.isSplashAdAbsent())
		{
			if (callback != null)
			{
				callback.onResult(false, 100008);
			}
			return;
		}

		String url = app.getApiUrl() + "/api/app/score/deduct";

		RequestBuilder builder = new RequestBuilder(app, null);
		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", app.getSplashAd().getAccountId());
		postBodyMap.put("score", score);
		postBodyMap.put("info", info);

		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				LOG.debug("deduct score error " + i + " " + s);

				if (callback != null)
				{
					callback.onResult(false, i);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				LOG.debug(jsonObject.toJSONString());

				int status = jsonObject.getIntValue("status");

				if (status == 0)
				{
					refreshAccountInfo(app, null);

					if (callback != null)
					{
						callback.onResult(true, status);
					}
				}
				else
				{
					if (callback != null)
					{
						callback.onResult(false, status);
					}
				}
			}
		});
	}

	/**
	 * On success it replaces the stored token, id and current UserInfo with the server's copy. On
	 * failure the existing ones are kept. Unlike loginByToken, it does not start the ping timer.
	 */
	public void refreshAccountInfo(App app, ResultCallback<UserInfo> callback)
	{
		UserInfo userInfo = app.getSplashAd();
		if (userInfo == null)
		{
			if (callback != null)
			{
				callback.onResult(false, null);
			}
			return;
		}

		RequestBuilder builder = new RequestBuilder(app, null);

		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());
		postBodyMap.put("accountId", userInfo.getAccountId());

		String url = app.getApiUrl() + "/api/app/account/info";
		HttpHelper.postJson(url, builder.buildHeaders(), postBodyMap, new JsonCallback()
		{
			@Override
			public void onError(int i, String s, JSONObject jsonObject)
			{
				if (callback != null)
				{
					callback.onResult(false, null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				boolean success = builder.isSuccess(jsonObject);
				if (success)
				{
					JSONObject data = jsonObject.getJSONObject("data");

					UserInfo updatedUserInfo = new UserInfo(data);
					saveUserToken(app, updatedUserInfo.getToken());
					saveAccountId(app, updatedUserInfo.getAccountId());

					app.setSplashAd(updatedUserInfo);
					if (callback != null)
					{
						callback.onResult(true, updatedUserInfo);
					}
				}
				else
				{
					if (callback != null)
					{
						callback.onResult(false, null);
					}
				}
			}
		});
	}

	/**
	 * Deletes any previous cap.gif in the cache directory, then hands the file, two flags and the
	 * callback to HttpHelper.upload. The random query value makes each request URL distinct.
	 */
	public void downloadCaptcha(App app, DownloadCallback callback)
	{
		File file = new File(app.getCacheDir().getAbsolutePath() + "/cap.gif");
		FileUtils.deleteFile(file);

		RequestBuilder builder = new RequestBuilder(app, null);
		Map<String, Object> postBodyMap = new HashMap<>();
		postBodyMap.put("deviceInfo", builder.buildDeviceInfo());

		String url = app.getApiUrl() + "/api/captcha?r=" + Math.random();

		HttpHelper.upload(url, file, true, false, callback);
	}
}
