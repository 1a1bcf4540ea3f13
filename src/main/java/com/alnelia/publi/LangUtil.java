/*
 * Picks the UI language: the system locale's language if it is one of the four supported codes,
 * otherwise "en". On API 24 and later the system locale is read from the "android" package
 * configuration and matched against the locales the app's assets hold, with the app's own
 * configuration locale as fallback.
 */
package com.alnelia.publi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

class LangUtil {
    private static LangUtil instance;
    private static String[] availableLangs = {"en", "cs", "de", "fr"};
    private static String defaultLang = "en";

    private LangUtil(){

    }

    /**
     * Created on the first call and reused afterwards.
     */
    static LangUtil getInstance(){
        if (instance == null) {
            instance = new LangUtil();
        }
        return instance;
    }

    String getEnabledLang(Context context) {

        String lang = getSysLocale(context).getLanguage();
        if (lang != null) {
            // The Locale constructor normalizes the code only for the lookup; the code as the
            // system locale gave it is what gets returned.
            String normalizedLang = new Locale(lang).getLanguage();
            if (Arrays.asList(availableLangs).contains(normalizedLang)) {
                return lang;
            }
        }
        return defaultLang;
    }

    static Locale getSysLocale(Context context) {
        final Resources resources = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return context.getPackageManager().getResourcesForApplication("android")
                        .getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales());
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app configuration locale
            }
        }
        return resources.getConfiguration().locale;
    }

    /**
     * Like getSysLocale but reads this context's configuration, so it gives the app's locale
     * rather than the system one.
     */
    static Locale getAppLocale(Context context) {
        Resources systemResources = context.getResources();
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ? (systemResources.getConfiguration().getLocales().getFirstMatch(systemResources.getAssets().getLocales()))
            : (systemResources.getConfiguration().locale);
    }

}
