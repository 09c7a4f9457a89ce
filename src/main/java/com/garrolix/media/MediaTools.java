/*
 * Static front end that forwards to the static native methods of cu and turns their results into
 * Java objects. init loads the native library once, and it must run before any other method
 * because native methods cannot be called before their library is loaded. processVideo and play
 * pass a script plus a listener and return whether the call succeeded, reporting exceptions to
 * Analytics. listFonts and probeMedia parse the returned JSON into FontInfo and MediaInfo.
 */
package com.garrolix.media;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.listeners.OnPlayerCallback;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.CApp;

import app.login.AccountManager;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import logging.Logger;

import utils.StringUtils;

public class MediaTools {

	private static final Logger LOG = Logger.getLogger(MediaTools.class);

	/**
	 * Read and written only inside the synchronized init, so concurrent callers load the library
	 * at most once.
	 */
	private static boolean initialized = false;

	public static boolean processVideo(String videoScript, OnProcessingListener l) {

		Analytics.getInstance().logEvent(CApp.getInstance(), "point_0003");

		// An exception leaves ok false, so a thrown error and a false return take the same failure
		// path below.
		boolean ok = false;
		try {
			// The account ticket for the application is passed along with the script.
			ok = cu.ex(videoScript, AccountManager.getInstance().getTicket(CApp.getInstance()), l);
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.getInstance().reportError(CApp.getInstance(), e);
		}

		if (!ok) {
			Analytics.getInstance().logEvent(CApp.getInstance(), "point_0005");
			// On failure the script is decrypted and its plain text is reported along with the
			// failure event.
			String s = CryptoUtils.decryptString(videoScript);
			Analytics.getInstance().reportText(CApp.getInstance(), s);
		} else {
			Analytics.getInstance().logEvent(CApp.getInstance(), "point_0004");
		}
		return ok;
	}

	public static boolean play(String encryptPlayScript, OnPlayerCallback l) {
		boolean ok = false;
		try {
			ok = cu.pl(encryptPlayScript, l);
		} catch (Exception e) {
			e.printStackTrace();
			Analytics.getInstance().reportError(CApp.getInstance(), e);
		}
		return ok;
	}

	public static void sendEventInt(CApp app, int value) {
		cu.fsuev(app, value);
	}

	public static void sendEventValue(CApp app, int type, double value) {
		cu.fsued(app, type, value);
	}

	public static List<FontInfo> listFonts(String path, String word) {
		String jsonString = null;
		List<FontInfo> fontInfos = new ArrayList<>();
		try {
			if (StringUtils.isEmpty(word)) {
				word = "";
			}
			// Each UTF-16 char becomes one long, so "Ab" gives {65, 98}, and a character outside
			// the Basic Multilingual Plane yields two entries, its surrogate halves. A null or
			// empty word gives an empty array.
			long[] unicodes = new long[word.length()];

			for (int i = 0; i < word.length(); i++) {
				char c = word.charAt(i);
				long u = (long) c;
				unicodes[i] = u;
			}
			jsonString = cu.fi(path, unicodes);
		} catch (Exception e) {
			Analytics.getInstance().reportError(CApp.getInstance(), e);
			e.printStackTrace();
		}

		// A failed or empty native result yields an empty list, never null.
		if (StringUtils.isNotEmpty(jsonString)) {
			JSONObject jsonObject = JSON.parseObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("fonts");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.size(); i++) {
					FontInfo f = new FontInfo(jsonArray.getJSONObject(i));
					fontInfos.add(f);
				}
			}
		}

		return fontInfos;
	}

	public static MediaInfo probeMedia(String videoPath) {
		MediaInfo info = null;
		String jsonString = null;
		try {
			// A thrown exception leaves jsonString null, which makes the method return null.
			jsonString = cu.a(videoPath);
		} catch (Exception e) {
			Analytics.getInstance().logEvent(CApp.getInstance(), "point_176");
			Analytics.getInstance().reportError(CApp.getInstance(), e);
			e.printStackTrace();
		}
		// Returns null whenever no JSON came back, so callers must null-check the result.
		if (StringUtils.isNotEmpty(jsonString)) {
			JSONObject jsonObject = JSON.parseObject(jsonString);
			info = new MediaInfo(jsonObject);
		}
		return info;
	}

	public static String getVersion() {
		return cu.d();
	}

	public static synchronized void init(Application app) {
		if (!initialized) {
			// The library is loaded before cu.ii, the first native call.
			System.loadLibrary("native-lib");
			cu.ii(app);
			cu.fds(true);
			initialized = true;
		}
	}
}
