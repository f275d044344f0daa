/*
 * Shows the user terms or the privacy policy from bundled HTML assets in a WebView, choosing the
 * page from an intent extra and the file from the device locale. onCreate sets up the toolbar with
 * its own back button and title, then calls loadFile. loadFile prefers a language-and-country
 * file, then a language-only one, then the plain default.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

import java.io.IOException;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private final static String TAG = "PrivacyPolicyActivity";

    private Toolbar mToolbar;
    private ImageView mBack;
    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        mToolbar = (Toolbar) findViewById(R.id.spp_toolbar);
        setSupportActionBar(mToolbar);

        // The built-in up arrow and title are hidden because the layout supplies its own back
        // button and title view.
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
        }

        mBack = (ImageView) findViewById(R.id.back_button);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mWebView = (WebView) findViewById(R.id.spp_web_view);

        TextView title = (TextView) findViewById(R.id.toolbar_title);


        String toFragment = getIntent().getStringExtra("INTENT_ToFragment");

        // Any value other than "UserTerms", including a missing extra, shows the privacy policy.
        if(null != toFragment && toFragment.equals("UserTerms")) {
            title.setText(R.string.user_terms);
            loadFile("terms");
        }else {
            title.setText(R.string.security_privacy_policy);
            loadFile("privacy");
        }
    }

    private void loadFile(String base) {
        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        String country = loc.getCountry();
        // An empty country leaves country as "", so the full path equals the language-only path.
        if (country.trim().length() > 0) {
            country = "-r" + country;
        }
        // Example: base "privacy" with locale en_US gives privacy-en-rUS.html, then
        // privacy-en.html, with privacy.html as the fallback.
        String path_full = String.format("file:///android_asset/%s-%s%s.html", base, language, country);
        String path_lang = String.format("file:///android_asset/%s-%s.html", base, language);

        String path = String.format("file:///android_asset/%s.html", base); // default language

        AssetManager as = getAssets();
        try {
            String[] all_assets = as.list("");
            // The loop stops at the first listed asset that matches either candidate, so the
            // listing order decides between them when both exist. With no match, or on
            // IOException, the default path is kept.
            for (String nm : all_assets) {
                nm = ("file:///android_asset/" + nm);
                if (nm.equals(path_full)) {
                    path = path_full;
                    break;
                }
                if (nm.equals(path_lang)) {
                    path = path_lang;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        mWebView.loadUrl(path);
    }
}
