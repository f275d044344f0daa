/*
 * Provides one shared, non-cancellable message popup with a title, a message, the current kid's
 * portrait and a single confirm button. getInstance builds the instance on first use, and
 * createDialog inflates the layout and wires the button once. After that, the show methods only
 * swap the texts and the pending callback. Pressing confirm dismisses the popup and passes BTN_OK
 * to the callback; destroyDialog drops the shared instance so the next getInstance builds a new
 * one.
 */
package com.cyrero.kidswatch.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.httpservice.ResponseBody.GetUnreadInformationResponse;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.view.RoundedImageView;

public class MessageDialog extends FragmentActivity implements View.OnClickListener {
	/**
	 * Shared instance returned by getInstance; only destroyDialog resets it to null.
	 */
	private static MessageDialog mMessageDialog = null;
	private Context mContext;
	private Dialog mDialog = null;
	private View mDlgView;
	private TextView mContinue;
    private TextView mDescriptionTv;
    private TextView mTitleTv;
	private OnBtnClickedCallback mCallback = null;		
	
    public final static int BTN_OK = 0;
    public final static int BTN_CANCEL = 1;
    
	private GetUnreadInformationResponse.InformationItem mServerInfoItem = null;
    
	public MessageDialog(Context context) {
		mContext = context;
		createDialog();
	}
	
	/**
	 * Only the context given to the first call after creation or destroyDialog is used; later
	 * contexts are ignored while the instance exists.
	 */
	public static MessageDialog getInstance(Context context) {
		if (null == mMessageDialog) {
			mMessageDialog = new MessageDialog(context);
		}
		return mMessageDialog;
	}
	
	public Dialog getDialog() {
		return mDialog;
	}
	
	private void createDialog() {
		mDlgView = LayoutInflater.from(mContext).inflate(R.layout.dialog_message, null);
		mDialog = new Dialog(mContext, R.style.dialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mDlgView);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		// Together with setCanceledOnTouchOutside(false) below, neither back nor an outside tap
		// closes the popup, so the user leaves through the confirm button.
		mDialog.setCancelable(false);
		
		mContinue = (TextView) mDlgView.findViewById(R.id.warning_confirm);
		mContinue.setOnClickListener(this);

        mDescriptionTv = (TextView) mDlgView.findViewById(R.id.fence_warning_desc);
        mTitleTv = (TextView) mDlgView.findViewById(R.id.fence_warning_title);
        RoundedImageView kidProfileIv = (RoundedImageView) mDlgView.findViewById(R.id.kid_portrait);

        // The portrait is loaded only here, so it shows the kid that was current when the instance
        // was built, with the default portrait while loading or on failure.
        kidItem ki = DataManager.getInstance().getCurrentKidInfo();
        CommonUtil.loadImageByGlide(mContext, CommonUtil.getKidProfile(ki)).asBitmap()
                .placeholder(R.drawable.default_portrait)
                .error(R.drawable.default_portrait)
                .into(kidProfileIv);

		mDialog.setCanceledOnTouchOutside(false);
	}

	public  void setBtnOk(String okDes) {
		// Set ok button text to okDes.
		mContinue.setText(okDes);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.warning_confirm:
			// The popup is dismissed and the callback cleared before the callback runs, so it
			// fires at most once per show.
			closeDialog();
			if (null != mCallback) {
				// Copying and clearing the callback before calling it lets the callback call a
				// show method with a new callback without that new one being wiped.
				OnBtnClickedCallback callback = mCallback;
				mCallback = null;
				callback.onBtnClicked(BTN_OK);
			}
			break;
		}
	}

	public void destroyDialog() {
		closeDialog();
		mMessageDialog = null;
		mCallback = null;
	}
	
	public void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	public boolean isShowing() {
		return (mDialog != null ? mDialog.isShowing() : false);
	}
	
	/**
	 * Each call replaces the texts and the pending callback; if the popup is already up, it is
	 * updated in place rather than shown again. The button keeps whatever label was set last.
	 */
	public void showDialog(String strTitle, String strMessage, OnBtnClickedCallback btnCallback) {
		if (mDialog != null) {
			mCallback = btnCallback;
			mTitleTv.setText(strTitle);
			mDescriptionTv.setText(strMessage);
			if (!mDialog.isShowing()) {
				mDialog.show();
            }
        }
    }

	public interface OnBtnClickedCallback {
		public void onBtnClicked(int id);
	}

	public void showDialogAndCancel(String strTitle, String strMessage, OnBtnClickedCallback btnCallback)
	{
		if (mDialog != null) {
			mCallback = btnCallback;
			mTitleTv.setText(strTitle);
			mDescriptionTv.setText(strMessage);
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}
	
	public void showDownloadDialog(String strTitle, String strMessage, OnBtnClickedCallback btnCallback)
	{
		if (mDialog != null) {
			mCallback = btnCallback;
			// This label stays for later show calls until setBtnOk or another call changes it.
			mContinue.setText(R.string.download);
			mTitleTv.setText(strTitle);
			mDescriptionTv.setText(strMessage);
			if (!mDialog.isShowing())
			{
				mDialog.show();
			}
		}
	}
	
}
