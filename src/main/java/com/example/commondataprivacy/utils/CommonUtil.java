/*
 * Maps the device's default locale to two strings: an android_asset URL of a locale-specific
 * privacy policy HTML page, and a language tag. Both public methods use isLatinSpanish to treat
 * Spanish outside Spain and a few other regions as Latin American Spanish. Neither method keeps
 * state, and each reads Locale.getDefault() on every call.
 */
package com.example.commondataprivacy.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Locale;

public class CommonUtil {
	 /**
	  * Prefers the exact language-and-country page, then the language-only page, then English; for
	  * example, es_AR becomes es-rMX.html, then es.html.
	  */
	 public static String getPrivacyPath(Context context) {
        String assets_url = "file:///android_asset/privacy_policy/";		// assets directory
        String myLocaleName = Locale.getDefault().getLanguage();		// Language code
        String myLocaleCountry = Locale.getDefault().getCountry();		// Country code
        if (myLocaleName.equals("es") && CommonUtil.isLatinSpanish(myLocaleCountry)) {
            myLocaleCountry = "MX";
        }
        if (myLocaleName.equals("nb")) {
            myLocaleName = "no";
        }
        String privacyPath = String.format(assets_url + "%s-r%s.html", myLocaleName, myLocaleCountry);		// Assemble the full URL of the target H5 file
        String privacyPathBasic = String.format(assets_url + "%s.html", myLocaleName);

        // If no target h5 file is hit locally, the default is the English file
        String defaultPath = assets_url + "en.html";

        AssetManager assetManager = context.getAssets();
        try {
            // The loop keeps scanning after a language-only hit, so an exact match later in the
            // listing still wins; if listing throws, the English default is returned.
            for (String asset : assetManager.list("privacy_policy")) {
                if ((assets_url + asset).equals(privacyPath)) {
                    return privacyPath;
                } else if ((assets_url + asset).contains(privacyPathBasic)) {
                    defaultPath = privacyPathBasic;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return defaultPath;
    }

    /**
     * True for any non-empty country other than ES, IC, EA, PH and GQ, so "AR" gives true, while
     * "ES" or an empty country gives false.
     */
    private static boolean isLatinSpanish(String country) {
        return !TextUtils.isEmpty(country) && (!"ES".equals(country) && !"IC".equals(country) && !"EA".equals(country) && !"PH".equals(country) && !"GQ".equals(country));
    }
    
    /**
     * 获取当前语言
     */
    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String darwinLanguage;
        if (language.equals("es")) {
            boolean isLatinSpanish = CommonUtil.isLatinSpanish(country);
            darwinLanguage = language;
            if (isLatinSpanish) {
                darwinLanguage = "es-419";
            }
        } else if (language.equals("pt") && country.equals("BR")) {
            darwinLanguage = "pt_br";
        } else if (!language.equals("no") && !language.equals("nb")) {
            if (language.equals("iw")) {
                darwinLanguage = "he";
            } else {
                darwinLanguage = language;
            }
        } else {
            darwinLanguage = "nn-NO";
        }
        return darwinLanguage;
    }

}
