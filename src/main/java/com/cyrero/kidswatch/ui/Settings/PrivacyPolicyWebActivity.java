/*
 * Shows the privacy policy in a WebView, loading the location returned by
 * CommonUtil.getPrivacyPath, and the back button acts like the system back. The inner client keeps
 * every link inside the view and drives a RefreshDialog. The dialog is shown when a page starts
 * loading and hidden when it finishes, or by a background timer after ten seconds.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cyrero.kidswatch.R;
import com.example.commondataprivacy.utils.CommonUtil;

import java.util.Locale;

public class PrivacyPolicyWebActivity extends AppCompatActivity {

    private static final String TAG = PrivacyPolicyWebActivity.class.getSimpleName();

    private ImageView backImageView;
    private WebView webView;

    private static final String BASE_URL = " http://www.watch-help.example/help/#/kids_watch_privacy_policy/";
    private RefreshDialog mRefreshDlg;

    /**
     * Milliseconds the timer in showProgressDlg waits before hiding the dialog; 10000 is ten
     * seconds.
     */
    private static final int REFRESHDIALOG_SHOW_TOME = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_web);
        backImageView = (ImageView)findViewById(R.id.toolbar_back_button);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.helpWebView);
        // The page starts at 25 percent scale over a wide viewport, and pinch zoom works without
        // on-screen zoom buttons.
        webView.setInitialScale(25);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        String all_url, language, country;

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        // Gives a tag such as en_US, or just en when the locale has no region.
        country = (country.trim().length()>0 ? "_" + country : country);

        language = language + country;
        Log.v(TAG, "language =" + language);

        all_url = BASE_URL + language;
        Log.v(TAG, "all_url = " + all_url);
        String path = CommonUtil.getPrivacyPath(this);
        webView.loadUrl(path);
        webView.setWebViewClient(new webViewClient());
    }

    /**
     * Loading the URL here and returning true keeps navigation inside this WebView instead of
     * handing links to another app.
     */
    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

    private void openBrowser(String url) {
        String s = url.replace("http://", "");
        Uri uri = Uri.parse("http://" + s);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * A dialog is created only when none is held, because hideProgressDlg drops the reference;
     * each call also starts its own timer thread.
     */
    private void showProgressDlg() {
        if(mRefreshDlg == null) {
            mRefreshDlg = new RefreshDialog(PrivacyPolicyWebActivity.this);
        }

        if(mRefreshDlg != null) {
            mRefreshDlg.show();
        }

        // Hide the progress dialog after a period even if onPageFinished() is not called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                long timeEnd;

                // Polls every 100 ms until REFRESHDIALOG_SHOW_TOME has passed. An interrupt hides
                // the dialog early, but the loop still waits out the time.
                while((timeEnd = System.currentTimeMillis())-timeStart< REFRESHDIALOG_SHOW_TOME) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        hideProgressDlg();
                    }
                }
                hideProgressDlg();
            }
        });
        t.start();
    }

    /**
     * Nulling the field after hiding means the next showProgressDlg builds a new dialog, and
     * repeated calls do nothing.
     */
    private void hideProgressDlg() {
        if (mRefreshDlg != null) {
            mRefreshDlg.hide();
            mRefreshDlg = null;
        }
    }

}
