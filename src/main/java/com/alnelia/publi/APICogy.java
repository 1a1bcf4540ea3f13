package com.alnelia.publi;

import android.net.Uri;

/**
 * Client of the COGY account service (base URL: the string resource cogy_api_url).
 */
public class APICogy {
	public static final String API_URL = Publi.activity == null ? "" : Publi.activity.getString(R.string.cogy_api_url);

	/** answers {status: "Ok", userStatus: "NotInSystem" | "Disabled" | "Enabled"} */
	public static void getUserInfo(String email, URLData.JSONResponse listener) {
		new URLData(API_URL + "/api/user-info?email=" + Uri.encode(email), listener).execute();
	}

	/** answers {status: "NoSuchUser" | "NotEnabled" | "Ok", resetPasswordURL} */
	public static void forgottenPassword(String email, URLData.JSONResponse listener) {
		new URLData(API_URL + "/api/forgotten-password?email=" + Uri.encode(email), listener).execute();
	}

	public static String getWebCreateAccURL() {
		return API_URL + "/uzivatel/registrace";
	}
}
