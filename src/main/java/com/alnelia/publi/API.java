package com.alnelia.publi;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * Client of the publications server (base URL: the string resource api_url). Every answer reaches
 * the listener on the main thread, null when the network fails or the body is not JSON. Requests
 * run one after another on AsyncTask's serial executor, the one FileDownloader downloads on.
 */
public class API {
	public static final String REQUEST_SHIBBOLETH_AUTH = (Publi.activity == null ? "" : getBaseURL()) + "/shibboleth/login?target=";
	private static volatile String userToken;
	private static String uuid;

	public static void request(String path, URLData.JSONResponse listener) {
		request(path, null, listener, null, false);
	}

	/** postData null sends a GET, otherwise a form POST (application/x-www-form-urlencoded) */
	public static void request(String path, String postData, URLData.JSONResponse listener) {
		request(path, postData, listener, null, false);
	}

	/** tokenOnly: sends the current token as it is, never signs in with the stored credentials (token checks, search) */
	public static void request(String path, URLData.JSONResponse listener, boolean tokenOnly) {
		request(path, null, listener, null, tokenOnly);
	}

	/** sends the given user token (a queued call is made as the user who queued it); null uses the current one */
	public static void request(String path, String postData, URLData.JSONResponse listener, String token) {
		request(path, postData, listener, token, false);
	}

	private static void request(String path, String postData, URLData.JSONResponse listener, String token, boolean tokenOnly) {
		String username = null, password = null;
		if ((token == null || token.length() == 0) && !tokenOnly && !isLogged()) {
			// the password login keeps no token: sign in with what Publi saved before the request goes out
			username = Publi.activity.data2DB.load("username");
			password = Publi.activity.data2DB.load("password");
			if (username == null || username.length() == 0 || password == null) username = null;
		}
		newRequest(path, postData, listener, token, username, password).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private static URLData newRequest(String path, String postData, URLData.JSONResponse listener, final String token, final String username, final String password) {
		URLData data = new URLData(getBaseURL() + path, listener) {
			@Override
			protected HttpURLConnection doInBackground(Void... params) {
				// on the serial worker: a sign-in of an earlier request is already done
				if (username != null && !isLogged()) signIn(username, password);
				setHeader("Authorization", token != null && token.length() > 0 ? token : getUserToken());
				return super.doInBackground(params);
			}
		};
		data.setHeader("Device-type", getDeviceType());
		data.setHeader("client", getClientToken());
		data.setHeader("Device-UUID", getUUID());
		data.setHeader("Device-name", getDeviceName());
		data.setHeader("Device-app-version", getAppVersion());
		data.setHeader("Device-os-version", getOSVersion());
		if (postData != null) {
			data.setRequestType(URLData.REQUEST_TYPE_POST);
			data.setHeader("Content-Type", "application/x-www-form-urlencoded");
			data.setPostData(postData);
		}
		return data;
	}

	/** POST /api/user/login, run in the calling worker thread; keeps the token of a successful answer */
	private static void signIn(String username, String password) {
		URLData.JSONResponse answer = new URLData.JSONResponse() {
			@Override
			public void onResult(JSONObject result) {
				if (result != null && "ok".equals(result.optString("status")) && result.optString("token").length() > 0)
					userToken = result.optString("token");
			}
		};
		answer.processFinished(newRequest("/api/user/login", "username=" + Uri.encode(username) + "&password=" + Uri.encode(password), answer, null, null, null).doInBackground());
	}

	private static String getBaseURL() {
		return Publi.activity.getString(R.string.api_url);
	}

	public static boolean isLogged() {
		return userToken != null && userToken.length() > 0;
	}

	/** true only for an answer saying the user token is unknown (null, i.e. offline, is not) */
	public static boolean isTokenInvalid(JSONObject result) {
		return result != null && "unknown user token".equals(result.optString("reason"));
	}

	public static String getUserToken() {
		return userToken == null ? "" : userToken;
	}

	/** installs a token obtained elsewhere (Shibboleth) */
	public static void setUserToken(String token) {
		userToken = token;
	}

	public static void resetUserToken() {
		userToken = null;
	}

	public static String getDeviceType() {
		return "android";
	}

	public static String getClientToken() {
		return BuildConfig.FLAVOR;
	}

	/** stable per device: made once and kept in Data2DB */
	public static synchronized String getUUID() {
		if (uuid == null) {
			uuid = Publi.activity.data2DB.load("device_uuid");
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				Publi.activity.data2DB.save("device_uuid", uuid);
			}
		}
		return uuid;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getAppVersion() {
		return BuildConfig.VERSION_NAME;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
}
