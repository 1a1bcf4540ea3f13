/*
 * After each page load, reads the js/ms.js asset and runs it in the page through a javascript:
 * URL, then gives the WebView focus.
 */
package com.alnelia.publi;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MultipleSelectionClient extends WebViewClient {

	private BookBrowser browser;

	public MultipleSelectionClient(BookBrowser browser) {

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		String scriptCode = "";
		try{
			InputStream is = view.getContext().getAssets().open("js/ms.js");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			// Lines are joined with no separator, so the script arrives as a single line.
			String read = br.readLine();
			while (read != null) {
			    scriptCode += read;
			    read = br.readLine();
			}
			is.close();
		} catch (Exception e) {
		}
		// inject the multiple selection script into the loaded page
		view.loadUrl("javascript:" + scriptCode);
		view.requestFocus();
    }

}
