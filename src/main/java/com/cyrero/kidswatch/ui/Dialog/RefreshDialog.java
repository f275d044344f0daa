/*
 * Wraps a non-cancelable, title-less window showing the refresh layout, built once in the
 * constructor from the given context; show and hide simply display and dismiss it.
 */
package com.cyrero.kidswatch.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyrero.kidswatch.R;

public class RefreshDialog {
    private Dialog mRefreshDlg = null;
    private View mDlgView = null;

    public RefreshDialog(Context context) {
        createDialog(context);
    }

    private void createDialog(Context context){
        mDlgView = LayoutInflater.from( context ).inflate( R.layout.dialog_refresh, null );
        mRefreshDlg = new Dialog( context, R.style.dialog );
        //Force a non-fullscreen window
        Window window = mRefreshDlg.getWindow();
        window.setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRefreshDlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
        mRefreshDlg.setContentView( mDlgView );
        mRefreshDlg.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        mRefreshDlg.setCancelable( false );
    }

    /**
     * Calling show on a dialog that is already visible does not open a second window.
     */
    public void show(){
        if (mRefreshDlg != null) {
            mRefreshDlg.show();
        }
    }
    /**
     * Uses dismiss rather than Dialog.hide, so the window is removed; the same object can still be
     * shown again later.
     */
    public void hide(){
        if (mRefreshDlg != null) {
            mRefreshDlg.dismiss();
        }
    }

}
