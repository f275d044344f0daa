/*
 * Wraps a title-less dialog that holds a RecyclerView of identities backed by IdentityAdapter. The
 * dialog, its views and the adapter are built once in the constructor, and showDialog and
 * closeDialog only change the title and visibility. The dialog registers itself as the adapter's
 * click listener, so tapping any row dismisses it after the adapter has posted its change event.
 */
package com.cyrero.kidswatch.ui.Indentity;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class IdentityDialog implements IdentityAdapter.OnItemClickedListener {
    private Context         mContext;

    private Dialog          mIdentityDlg;
    private View            mDlgView;

    private TextView        mTitle;
    private RecyclerView    mIdentityList;

    private IdentityAdapter adapter;

    public IdentityDialog(Context context) {
        mContext = context;

        createDialog();
    }

    private void createDialog() {
        mDlgView = LayoutInflater.from(mContext).inflate(R.layout.identity_dialog, null);

        mIdentityDlg = new Dialog(mContext, R.style.dialog);
        Window window = mIdentityDlg.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        mIdentityDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mIdentityDlg.setContentView(mDlgView);
        mIdentityDlg.setFeatureDrawableAlpha(0, 0);   //Sets the alpha of the feature drawable.

        mTitle    = (TextView)mDlgView.findViewById(R.id.identity_title);
        mIdentityList   = (RecyclerView)mDlgView.findViewById(R.id.identity_list);

        mIdentityList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new IdentityAdapter(mContext);
        adapter.setItemClickedListener(this);
        mIdentityList.setAdapter(adapter);
        mIdentityList.setHasFixedSize(true);
    }

    public void destroyDialog() {
        closeDialog();
    }

    public void closeDialog() {
        // Dismisses only when showing, so calling it twice, or before showDialog, does nothing.
        if ( mIdentityDlg != null ) {
            if ( mIdentityDlg.isShowing() )
                mIdentityDlg.dismiss();
        }
    }

    public void showDialog(String title) {
        if ( mIdentityDlg != null ) {
            mTitle.setText(title);
            // When already showing, only the title changes.
            if ( !mIdentityDlg.isShowing() )
                mIdentityDlg.show();
        }
    }

    public void setSelected(String identity) {
        adapter.setSelected(identity);
    }

    @Override
    public void onItemClicked() {
        // Closes the dialog whenever a row is tapped, including the row that is already selected.
        destroyDialog();
    }
}
