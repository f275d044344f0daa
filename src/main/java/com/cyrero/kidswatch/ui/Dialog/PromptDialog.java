/*
 * Builds one non-cancelable two-button prompt window per instance and reuses it across the show
 * methods, which set the title, description, OK label and a single pending callback. A button
 * click dismisses the window, then hands BTN_OK or BTN_CANCEL to that callback and clears it.
 * Callers get an instance from getInstance, call a show method, and may call closeDialog or
 * destroyDialog to hide it early; destroyDialog also drops the pending callback so a later click
 * cannot report back.
 */
package com.cyrero.kidswatch.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class PromptDialog implements View.OnClickListener {
    private Dialog mDeleteDlg = null;
    private View mDlgView = null;
    private TextView mTitleTv = null;
    private TextView mRedHitTv = null;
    private TextView mHitTv = null;
    private TextView mDescriptionTv = null;
    private Button mOkBtn = null;
    private Button mCancelBtn = null;
    public static final int BTN_OK = 0;
    public static final int BTN_CANCEL = 1;
    public interface OnBtnClickedCallback {
        public void onBtnClicked(int nBtnId);
    }
    /**
     * Holds the callback from the latest show call; calling another show method before a click
     * replaces it, so the earlier caller never hears back.
     */
    private OnBtnClickedCallback mCallback = null;

    private Context mContext = null;
    private PromptDialog(Context cx){
        mContext = cx;
        createDialog();
    }
    /**
     * Returns a new dialog on each call rather than a shared one, so each caller owns its own
     * window and callback.
     */
    public static PromptDialog getInstance(Context cx) {
        return new PromptDialog(cx);
    }

    private void createDialog(){
        mDlgView = LayoutInflater.from( mContext ).inflate( R.layout.delete_query_dialog, null );
        mDeleteDlg = new Dialog( mContext, R.style.dialog );
        //Force a non-fullscreen window
        Window window = mDeleteDlg.getWindow();
        window.setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        mDeleteDlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
        mDeleteDlg.setContentView( mDlgView );
        mDeleteDlg.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        mTitleTv = (TextView)mDlgView.findViewById( R.id.delete_dialog_view_title );
        mRedHitTv = (TextView)mDlgView.findViewById( R.id.delete_dialog_view_hit_red );
        mHitTv = (TextView)mDlgView.findViewById( R.id.delete_dialog_view_hit );
        mOkBtn = (Button)mDlgView.findViewById( R.id.delete_dlg_ok_btn );
        mOkBtn.setOnClickListener( this );
        mCancelBtn = (Button)mDlgView.findViewById( R.id.delete_dlg_cancel_btn );
        mCancelBtn.setOnClickListener( this );
        // With cancel disabled, neither the back key nor a touch outside closes the window, so a
        // shown prompt ends only through a button, closeDialog or destroyDialog.
        mDeleteDlg.setCancelable( false );
        mDescriptionTv = (TextView)mDlgView.findViewById( R.id.delete_dlg_description_tv);
    }
    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, and the callback is cleared just
        // before it runs, so it fires at most once. A show call made on this same instance from
        // inside onBtnClicked keeps its new callback.
        if( v.getId() == R.id.delete_dlg_ok_btn ){
            closeDialog();
            if( mCallback != null ){
                OnBtnClickedCallback callback = mCallback;
                mCallback = null;
                callback.onBtnClicked( BTN_OK );
            }
        }
        else if( v.getId() == R.id.delete_dlg_cancel_btn ){
            closeDialog();
            if( mCallback != null ){
                OnBtnClickedCallback callback = mCallback;
                mCallback = null;
                callback.onBtnClicked( BTN_CANCEL );
            }
        }
    }
    public void destroyDialog() {
        closeDialog();
        mCallback = null;
    }
    /**
     * Dismisses only when shown, so calling it twice or before any show does nothing; unlike
     * destroyDialog it leaves the callback in place.
     */
    public void closeDialog() {
        if( mDeleteDlg != null && mDeleteDlg.isShowing() ){
            mDeleteDlg.dismiss();
        }
    }
    public boolean isShowing(){
        if( mDeleteDlg != null ){
            return mDeleteDlg.isShowing();
        }
        return false;
    }
    /**
     * Like the other show methods, if the window is already up only its texts and callback change
     * and show is not called again.
     */
    public void showConfirmDialog( String strTitle, String strDescription,OnBtnClickedCallback callback ){
        if( mDeleteDlg != null ){
            mCallback = callback;
            mTitleTv.setText( strTitle );
            mDescriptionTv.setText( strDescription );
            mOkBtn.setText(R.string.ok);
            if( ! mDeleteDlg.isShowing() ){
                mDeleteDlg.show();
            }
        }
    }
    public void showDeleteDialog( String strTitle, String strDescription, OnBtnClickedCallback callback ){
        if( mDeleteDlg != null ){
            mCallback = callback;
            mTitleTv.setText( strTitle );
            mDescriptionTv.setText( strDescription );
            mOkBtn.setText(R.string.delete);
            if( ! mDeleteDlg.isShowing() ){
                mDeleteDlg.show();
            }
        }
    }
    public void showDownloadDialog( String strTitle, String strDescription, OnBtnClickedCallback callback){
        if( mDeleteDlg != null ){
            mCallback = callback;
            mOkBtn.setText(R.string.download);
            mTitleTv.setText( strTitle );
            mDescriptionTv.setText( strDescription );
            if( ! mDeleteDlg.isShowing() ){
                mDeleteDlg.show();
            }
        }
    }

    /**
     * Variant with a red notice line and a plain notice line: it hides the cancel button and the
     * description, makes both notice views visible, and moves OK to the center of its parent.
     */
    public void showDownloadDialog(String strTitle, String strDescription, String strRedHit, String strHit, OnBtnClickedCallback callback) {

        if( mDeleteDlg != null ){
            mCallback = callback;
            mOkBtn.setText(R.string.ok);
            mCancelBtn.setVisibility(View.GONE);
            mTitleTv.setText( strTitle );
            mRedHitTv.setText( strRedHit );
            mRedHitTv.setVisibility(View.VISIBLE);
            mHitTv.setText( strHit );
            mHitTv.setVisibility(View.VISIBLE);
            mDescriptionTv.setText( strDescription );
            mDescriptionTv.setVisibility(View.GONE);
            if( ! mDeleteDlg.isShowing() ){
                mDeleteDlg.show();
            }
            // Passing 1 sets a rule and 0 clears it, so OK loses its right and end pinning and is
            // centered instead; setLayoutParams applies the changed rules to the button.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mOkBtn.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END,0);
            mOkBtn.setLayoutParams(layoutParams);
        }
    }
}
