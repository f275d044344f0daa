/*
 * Shows a data privacy consent screen: a native panel with three text lines and agree/disagree
 * buttons, plus a WebView holding the full policy that takes the panel's place when opened.
 * Callers launch it through the static helpers, which put either a follow-on activity class or
 * three result codes into the Intent; onCreate reads them back in initBundle before building the
 * views. Tapping the check box span flips a Boolean tag on the second TextView, and agreeClick
 * reads that tag before it either starts the follow-on activity (request code 1, whose result is
 * passed on) or returns the agree code. Disagreeing goes through a confirmation dialog that is
 * built once and reused, and back either steps through the WebView or returns the cancel code.
 */
package com.example.commondataprivacy.dataPrivacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.commondataprivacy.R;
import com.example.commondataprivacy.utils.CommonUtil;

public class DataPrivacyActivity extends AppCompatActivity {
    private static final String TAG = "DataPrivacyActivity";
    /**
     * Intent extra keys shared by the static launchers and initBundle; a launcher that leaves a
     * key out gets initBundle's default for it.
     */
    public static final String NEXTACTIVITY = "nextActivity";
    public static final String AGREECODE = "agreeCode";
    public static final String DISAGREECODE = "disagreeCode";
    public static final String CANCELCODE = "cancelCode";

    private WebView mWebView;
    private LinearLayout mDataPrivacyLy;
    private TextView mAgreeTv;

    private AlertDialog alertDialog;
    private TextView tvTwo;
    private int agreeResponseCode;
    private int disagreeResponseCode;
    private int cancelCode;
    private Class nextActivityClass ;

    /**
     * Puts only the follow-on class in the Intent, so the codes fall back to their defaults: agree
     * -1 (Activity.RESULT_OK), disagree and cancel 0 (RESULT_CANCELED).
     */
    public static void skipForNextActivity(Activity activity, Class clz ) {
        Intent intent = new Intent(activity, DataPrivacyActivity.class);
        intent.putExtra(NEXTACTIVITY,clz);
        activity.startActivity(intent);
    }

    /**
     * Like skipForNextActivity, but the caller gets a result; when agree leads to the follow-on
     * activity, onActivityResult passes that activity's result code back.
     */
    public static void skipForNextActivityForResult(Activity activity, int requestCode, Class clz ) {
        Intent intent = new Intent(activity, DataPrivacyActivity.class);
        intent.putExtra(NEXTACTIVITY,clz);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * No follow-on class is set, so agreeClick ends this screen with agreeResponseCode instead of
     * starting another activity.
     */
    public static void startActivityForResult(Activity activity, int requestCode, int agreeResponseCode, int disagreeResponseCode, int cancelResponseCode) {
        Intent intent = new Intent(activity, DataPrivacyActivity.class);
        intent.putExtra(AGREECODE, agreeResponseCode);
        intent.putExtra(DISAGREECODE, disagreeResponseCode);
        intent.putExtra(CANCELCODE, cancelResponseCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment variant; because the fragment starts the activity, the result is delivered to the
     * fragment's onActivityResult.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, int agreeResponseCode, int disagreeResponseCode, int cancelResponseCode) {
        Intent intent = new Intent(fragment.getActivity(), DataPrivacyActivity.class);
        intent.putExtra(AGREECODE, agreeResponseCode);
        intent.putExtra(DISAGREECODE, disagreeResponseCode);
        intent.putExtra(CANCELCODE, cancelResponseCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);
        initBundle();
        initTitle();
        initwebView();
        initDataPrivacyString();

    }

    private void initDataPrivacyString() {
        mDataPrivacyLy = findViewById(R.id.data_privacy_ly);
        mAgreeTv = findViewById(R.id.agree_tv);
        // tvTwo must be found before initTwoTv runs, since initTwoTv writes both the text and the
        // checked tag into it.
        tvTwo = findViewById(R.id.data_privacy_two_tv);
        initOneTv();
        // Starts unchecked, so the tag is false and agreeClick does nothing until the box is
        // ticked.
        initTwoTv(R.drawable.check_box_uncheck);
        initThreeTv();
    }

    private void initOneTv() {
        TextView textView = findViewById(R.id.data_privacy_one_tv);
    textView.setText(getResources().getString(R.string.id_data_privacy1));
    }

    private static boolean isLatinSpanish(String locale) {
        return !TextUtils.isEmpty(locale) && !"ES".equals(locale) && !"IC".equals(locale) &&
                !"EA".equals(locale) && !"PH".equals(locale) && !"GQ".equals(locale);
    }

    private void initTwoTv(int checkBox) {
        // The five-character prefix is what the image and click spans cover (0 to 5); a prefix of
        // another length would need new span ends.
        String str = "hello" + getResources().getString(R.string.id_data_privacy2);
        SpannableString ss = new SpannableString(str);
        // The icon is a 20dp square, e.g. 40 by 40 pixels at density 2.0.
        Drawable d = getResources().getDrawable(checkBox);
        d.setBounds(0,0,dp2Px(20),dp2Px(20));
        // the first five characters are replaced by the check box image
        ss.setSpan(new ImageSpan(d,DynamicDrawableSpan.ALIGN_BOTTOM),0,5,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The click span covers the same range as the image, so tapping the icon toggles the box.
        ss.setSpan(new MyClickableSpan(),0,5,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvTwo.setMovementMethod(LinkMovementMethod.getInstance());
        tvTwo.setText(ss);
        // The tag is the only record of the checked state; agreeClick and MyClickableSpan both
        // read it.
        if (checkBox == R.drawable.check_box) {
            tvTwo.setTag(true);
        } else {
            tvTwo.setTag(false);
        }
    }

    /**
     * Rounds half up: 20dp at density 2.625 gives 52.5 + 0.5 = 53 pixels.
     */
    public int dp2Px(float dp) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void initThreeTv() {
        TextView tv = findViewById(R.id.data_privacy_three_tv);
        String str = getResources().getString(R.string.id_data_privacy3);
        final int start = str.indexOf(" ");
        final int end = str.indexOf(" ", start + 1);

        SpannableString ss = new SpannableString(str);
        UnderlineSpan under = new UnderlineSpan();
        // The underline and click spans both cover the whole string, so a tap anywhere on this
        // line opens the policy.
        ss.setSpan(under, 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Acts only while the policy is hidden; it reloads the page, then hides the panel
                // so the WebView fills the screen.
                if (mWebView.getVisibility() == View.GONE) {
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.reload();
                    mDataPrivacyLy.setVisibility(View.GONE);
                }
            }

            // Left empty so the span does not apply the default link color and underline; the
            // underline comes from the UnderlineSpan instead.
            @Override
            public void updateDrawState(TextPaint ds) {

            }
        };
        ss.setSpan(span, 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ss);

    }

    private void initBundle() {
        Intent intent = getIntent();
        // Null when launched through the startActivityForResult helpers, which sends agreeClick
        // down the result-code path.
        nextActivityClass = (Class) intent.getSerializableExtra(NEXTACTIVITY);
        agreeResponseCode = intent.getIntExtra(AGREECODE, -1);
        disagreeResponseCode = intent.getIntExtra(DISAGREECODE, 0);
        cancelCode = intent.getIntExtra(CANCELCODE, 0);
    }

    private void initTitle() {
        Toolbar toolbar = findViewById(R.id.data_privacy_toolbar);
        // An empty title keeps the toolbar from showing any label text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void initwebView() {
        mWebView = findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        //开启文件访问
        settings.setAllowFileAccess(true);
        //设置支持js
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        //设置进行调整屏幕尺寸
        settings.setUseWideViewPort(true);
        //设置用户是否可以缩放
        settings.setSupportZoom(true);
        //设置是否显示缩放按钮，默认为false
        settings.setBuiltInZoomControls(true);
        //隐藏缩放按钮也可缩放
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        // 字体大小
        WebSettings.TextSize tSize = WebSettings.TextSize.NORMAL;
        settings.setTextSize(tSize);
        settings.setDefaultTextEncodingName("UTF-8");
        // The policy is loaded at creation although the WebView is shown only after the third line
        // is tapped; that tap reloads it.
        String path = CommonUtil.getPrivacyPath(DataPrivacyActivity.this);
        mWebView.loadUrl(path);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links are handed to an email app via ACTION_SENDTO, and when none is
                // installed the failure is only logged. Every other URL loads in this same
                // WebView, and returning true stops the WebView's default handling.
                if ("mailto".equalsIgnoreCase(Uri.parse(url).getScheme())) {
                    Intent i = new Intent(Intent.ACTION_SENDTO,Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "shouldOverrideUrlLoading: no app can send email", e);
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    public void disAgreeClick(View view){
        // Never ends the screen by itself; the confirmation dialog decides.
        diaplayWarnDialog();
    }

    private void diaplayWarnDialog() {
        // Built once and reused on later taps; onDestroy dismisses it and clears the field.
        if (alertDialog == null) {
            AlertDialog.Builder builder;
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_data_privacy, null);
            TextView msg = view.findViewById(R.id.message);
            Button neg = view.findViewById(R.id.negativeButton);
            Button pos = view.findViewById(R.id.positiveButton);
            neg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog and leaves the consent screen open.
                    alertDialog.dismiss();
                }
            });
            pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming returns the disagree code (0 unless the launcher set one) and
                    // closes the screen.
                    DataPrivacyActivity.this.setResult(disagreeResponseCode);
                    finish();
                }
            });
            // Below API 21 the dialog uses the default theme; from 21 on it uses the AppCompat
            // light alert style.
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(this);
            } else {
                builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            }
            builder.setView(view);
            alertDialog = builder.create();
        }
        alertDialog.show();
    }

    public void agreeClick(View view){
        // With the box unticked the tap is ignored; the tag is always set by initTwoTv during
        // onCreate.
        if (((boolean) tvTwo.getTag())) {
            Log.i(TAG, "agreeClick: "+tvTwo.getTag());
            if(nextActivityClass != null){
                Log.i(TAG, "agreeClick: "+"if");
                Intent intent = new Intent(this, nextActivityClass);
                // Request code 1 is the value onActivityResult checks to pass the follow-on result
                // back.
                startActivityForResult(intent,1);
            }else {
                Log.i(TAG, "agreeClick: "+"else");
                this.setResult(agreeResponseCode);
                finish();
            }
        }
    }

    /**
     * Toggles the check box: onClick rebuilds the whole second line with the other drawable, which
     * flips the tag, then swaps the agree button's background and clickability to match.
     */
    class MyClickableSpan extends ClickableSpan {
        private String content;

        public MyClickableSpan() {
            super();
        }

        public MyClickableSpan(String content) {
            super();
            this.content = content;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (((boolean) tvTwo.getTag())) {
                initTwoTv(R.drawable.check_box_uncheck);
                mAgreeTv.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this,R.drawable.grey_grey_re));
                mAgreeTv.setClickable(false);
            } else {
                initTwoTv(R.drawable.check_box);
                mAgreeTv.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this,R.drawable.blue_blue_re));
                mAgreeTv.setClickable(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its parent, stopped and cleared before destroy; the field
        // itself keeps its reference afterwards.
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        // Dismissed so the dialog window does not outlive the activity.
        if (alertDialog!=null){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 from agreeClick is handled; the follow-on activity's result code goes
        // unchanged to this screen's caller (if it sets 5, the caller sees 5), but its data Intent
        // is not passed on.
        if (requestCode == 1){
            setResult(resultCode);
            finish();
        }
    }
    public static final String COLORRED = "#FFF5286E";
    @Override
    public void onBackPressed() {
        // While the policy is showing, back first steps through the web history and then swaps the
        // panel back in; otherwise it returns the cancel code and closes the screen.
        if (mDataPrivacyLy.getVisibility() ==View.GONE && mWebView.getVisibility() == View.VISIBLE){
            if (mWebView.canGoBack()){
                mWebView.goBack();
            }else {
                mDataPrivacyLy.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
        }else {//初始化的canceld返回码，直接点击返回按钮，就取消

            this.setResult(cancelCode);

            super.onBackPressed();
        }

    }
}
