/*
 * Wraps a Dialog with no title that the user cannot cancel and that shows the dialog_refresh
 * layout; it is built once in the constructor. show and hide check isShowing first, so repeated
 * calls change nothing.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyrero.kidswatch.R;

public class RefreshDialog {
    //////////////////////////////////////////
    //  params
    //////////////////////////////////////////
    private Context mContext;
    private View mDlgView;
    private Dialog mRefreshDlg;
    //////////////////////////////////////////
    //  Constructor
    //////////////////////////////////////////
    public RefreshDialog(Context context) {
        mContext = context;
        createDialog(context);
    }

    private void createDialog(Context context) {
        mDlgView = LayoutInflater.from(context).inflate(R.layout.dialog_refresh, null);
        // R.style.dialog styles it, and the window keeps the status bar and sizes to its content.
        mRefreshDlg = new Dialog(context, R.style.dialog);

        Window win = mRefreshDlg.getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        win.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content is set.
        mRefreshDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRefreshDlg.setContentView(mDlgView);
        mRefreshDlg.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL,0);
        // Because it cannot be cancelled, the back key does not close it; only hide does.
        mRefreshDlg.setCancelable(false);
    }

    /**
     * Popup dialog and disable main screen
     */
    public void show() {
        if(mRefreshDlg != null && !mRefreshDlg.isShowing()) {
            mRefreshDlg.show();
        }
    }
    /**
     * Cancel dialog and enable main screen
     */
    public void hide() {
        if(mRefreshDlg != null && mRefreshDlg.isShowing()) {
            mRefreshDlg.dismiss();
        }
    }
}
