/*
 * Shows a drop-down popup under a text view listing saved user names. Tapping a name copies it
 * into the text view and closes the popup. Each row's delete button removes that user from the
 * content provider and from the list, and the popup closes once the list is empty. The adapter is
 * an inner class and reads the outer mUserList directly, so the popup and rows always reflect the
 * current list.
 */
package com.cyrero.kidswatch.ui.User;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;

import java.util.ArrayList;

public class UserListDialog {
    private PopupWindow          mPopupwindow;
    private View                 mView;
    private ListView             mListView;
    private ListViewAdapter      mAdapter;
    private ArrayList<String>    mUserList = new ArrayList<>();
    private TextView             mTextView;
    private Context              mContext;
    /**
     * Popup width in pixels; 0 means take the anchor text view's width when the window is created.
     */
    private int                  mWidth = 0;

    public UserListDialog(Context c, TextView tv, int w) {
        mContext = c;
        mTextView = tv;
        mWidth = w;
        createWindow();
    }

    private void createWindow() {
        mAdapter = new ListViewAdapter(mContext);
        mView = LayoutInflater.from(mContext)
                .inflate(R.layout.user_list_view, null);
        mListView = (ListView) mView.findViewById(R.id.user_list);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        // The popup is built once, in the constructor. Being focusable and outside-touchable with
        // a background set, a touch outside it dismisses it.
        if (mPopupwindow == null) {
            if (mWidth == 0) {
                mWidth = mTextView.getWidth();
            }

            mPopupwindow = new PopupWindow(mView,
                    mWidth ,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupwindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mContext,R.color.white)));
            mPopupwindow.setFocusable(true);
            mPopupwindow.setOutsideTouchable(true);
        }
    }

    /**
     * Only the reference is stored, so deletions made from the rows also remove entries from the
     * list the caller passed in.
     */
    public void setData(ArrayList<String> userList) {
        mUserList = userList;
    }

    /**
     * Anchors the popup directly below the text view, with no offset.
     */
    public void show() {
        if (mPopupwindow != null)
            mPopupwindow.showAsDropDown(mTextView, 0, 0);
    }

    public void hide() {
        if (mPopupwindow != null && mPopupwindow.isShowing())
            mPopupwindow.dismiss();
    }

    public boolean isShowing() {
        return (mPopupwindow != null && mPopupwindow.isShowing());
    }

    public class ListViewAdapter extends BaseAdapter {
        private LayoutInflater       mInflate;

        public ListViewAdapter(Context c) {
            mInflate = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the popup shows no rows.
            return mUserList == null ? 0 : mUserList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; getView reads each name straight from mUserList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView TV = null;
            if (convertView == null) {
                convertView = mInflate.inflate(R.layout.user_list_item, null);
            }
            // The listeners are set for every row shown, so a recycled row acts on its new position.
            TV = (TextView) convertView.findViewById(R.id.user_item_name);
                TV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupwindow.dismiss();
                        mTextView.setText(mUserList.get(position));
                    }
                });
                ImageButton IB = (ImageButton) convertView.findViewById(R.id.user_item_delete_btn);
                IB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes provider rows whose user.user_name equals this row's name, then
                        // removes the same position from the list. Example: for [a, b, c],
                        // deleting row 1 removes the "b" rows, leaves [a, c] and redraws two rows.
                        final Uri mUserUri = KidWatchDataContract.UserEntry.CONTENT_URI;
                        mContext.getContentResolver().delete(mUserUri,
                                "user.user_name =?",
                                new String[] {mUserList.get(position)});
                        mUserList.remove(position);
                        mAdapter.notifyDataSetChanged();
                        if (mUserList.isEmpty())
                            mPopupwindow.dismiss();
                    }
                });
            TV.setText(mUserList.get(position));
            return convertView;
        }

    }
}
