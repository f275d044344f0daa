/*
 * Shows the terms-and-conditions page in a WebView. onCreate builds the address from a stored
 * preference (or BASE_URL) plus a locale suffix, then loads it. The inner client keeps link taps
 * inside the view, shows a refresh dialog when a page starts and hides it when the page finishes.
 * Each page start also starts a thread that hides the dialog after REFRESHDIALOG_SHOW_TOME
 * milliseconds. Because hiding clears mRefreshDlg on the UI thread, whichever of page finish and
 * timer comes second does nothing.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cyrero.kidswatch.R;

import java.util.Locale;

public class UserTermsWebActivity extends AppCompatActivity {

    private static final String TAG = UserTermsWebActivity.class.getSimpleName();
    /**
     * The locale suffix is appended directly after this text, so the address has to end where the
     * suffix belongs.
     */
    private static final String BASE_URL = " http://www.kidswatch-help.example/help/#/kids_watch_terms_and_conditions/";
    /** The default shared preference that holds the page's address, BASE_URL when unset. */
    public static final String TERMS_URL_KEY = "terms_url";
    private ImageView backImageView;
    private WebView webView;
    private RefreshDialog mRefreshDlg;
    /**
     * Time in milliseconds that the thread started by showProgressDlg waits before it hides the
     * dialog: 10000 ms, or ten seconds.
     */
    private static final int REFRESHDIALOG_SHOW_TOME = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_terms_web);

        backImageView = (ImageView) findViewById(R.id.toolbar_back_button);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.helpWebView);
        // Starts at 25 percent zoom on a wide viewport. Built-in pinch zoom, with its on-screen
        // buttons hidden, lets the user enlarge the page.
        webView.setInitialScale(25);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setTextSize(WebSettings.TextSize.NORMAL);

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Only a non-blank country gets the underscore. Locale en-US gives "en_US", while a locale
        // with an empty country gives just "en".
        if (country.trim().length() > 0) {
            country = "_" + country;
        }
        String language_country = language + country;

        Log.v(TAG, "language =" + language);
        // A setting may point the page elsewhere (e.g. at a server on this machine).
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(TERMS_URL_KEY, BASE_URL);
        // For example, the default base plus "en_US" asks for the page at BASE_URL followed by
        // en_US.
        String all_url = baseUrl.concat(language_country);
        Log.v(TAG, "all_url = " + all_url);
        webView.loadUrl(all_url);
        // Sends later navigation through webViewClient, so links stay in this view and drive the
        // refresh dialog.
        webView.setWebViewClient(new webViewClient());
    }

    /**
     * Ties page loading to the refresh dialog and keeps every navigation inside the activity's
     * WebView.
     */
    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true handles the navigation here, so
            // no other app is chosen for it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideProgressDlg();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressDlg();
        }
    }

    private void openBrowser(String _url) {
        _url = _url.replace("http://", "");
        Uri uri = Uri.parse("http://" + _url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    private void showProgressDlg() {
        // The dialog is created lazily and recreated after hideProgressDlg clears the field.
        if (mRefreshDlg == null) {
            mRefreshDlg = new RefreshDialog(UserTermsWebActivity.this);
        }
        if (mRefreshDlg != null) {
            mRefreshDlg.show();
        }
        // Hide the dialog after a fixed time even if the page never finishes loading
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls in 100 ms sleeps against the start time. The loop leaves only once
                // REFRESHDIALOG_SHOW_TOME has passed, after calling hideProgressDlg.
                long start = System.currentTimeMillis();
                while (true) {
                    if(System.currentTimeMillis() - start < REFRESHDIALOG_SHOW_TOME) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            hideProgressDlg();
                        }
                    } else {
                        hideProgressDlg();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Does nothing when no dialog is held, so repeated calls from page finish and the timers have
     * no extra effect. It runs on the UI thread, also when a timer calls it.
     */
    private void hideProgressDlg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRefreshDlg != null) {
                    mRefreshDlg.hide();
                    // Clearing the field is what makes later hide calls do nothing, and it makes
                    // the next page start build a new dialog.
                    mRefreshDlg = null;
                }
            }
        });
    }
}
