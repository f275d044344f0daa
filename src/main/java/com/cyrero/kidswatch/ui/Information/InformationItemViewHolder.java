/*
 * Binds one information message to a list row: title, text, an unread indicator, and a delete
 * label that takes the place of a spacer view when the item is marked for deletion. A long press
 * on the row marks the bound item and fades the delete label in. The delete label's click handler
 * is set from outside through setOnClickDeleteListener.
 */
package com.cyrero.kidswatch.ui.Information;

import android.animation.ObjectAnimator;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

import java.lang.ref.WeakReference;

/**
 *  View holder for an information item in the list.
*/
public class  InformationItemViewHolder extends RecyclerView.ViewHolder {
    public TextView             mTitle;
    public TextView             mMessage;
    public ImageView            mRight;
    public TextView             mDelete;
    public TextView             mSpace;
    /**
     * Held weakly, so the row does not keep its item alive. getData returns null once the item is
     * no longer referenced elsewhere and has been collected.
     */
    public WeakReference<InformationItem>   mData;
    public RelativeLayout       mItemContainer;
    public View                 mIndicator;

    public InformationItemViewHolder(View v) {
        super(v);

        mTitle    = (TextView)v.findViewById(R.id.information_item_title);
        mMessage      = (TextView)v.findViewById(R.id.information_item_message);
        mRight   = (ImageView) v.findViewById(R.id.information_item_right);
        mDelete = (TextView)v.findViewById(R.id.information_item_delete);
        mItemContainer = (RelativeLayout)v.findViewById(R.id.information_item_layout);
        mSpace = (TextView)v.findViewById(R.id.information_item_space);
        mIndicator = (View)v.findViewById(R.id.information_item_status);
    }

    public InformationItem getData() {
        return mData.get();
    }

    public boolean setData(InformationItem data) {
        mTitle.setText(data.getTitle());
        mMessage.setText(data.getMessage());
        // The delete label and spacer are always set as a pair, so a recycled row never shows both
        // or neither.
        if ( data.isMarkDelete() ){
            mDelete.setVisibility(View.VISIBLE);
            mSpace.setVisibility(View.GONE);
        } else {
            mDelete.setVisibility(View.GONE);
            mSpace.setVisibility(View.VISIBLE);
        }

        mData = new WeakReference<InformationItem>(data);

        if ( data.getUnread() )
            mIndicator.setVisibility(View.VISIBLE);
        else
            mIndicator.setVisibility(View.INVISIBLE);

        mItemContainer.setLongClickable(true);
        // The listener is replaced on each bind, and it reads the item from mData at press time,
        // so it acts on the item bound last.
        mItemContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDelete.setVisibility(View.VISIBLE);
                mSpace.setVisibility(View.GONE);
                mData.get().setMarkDelete(true);
                // fade in
                ObjectAnimator alphaOb = ObjectAnimator.ofFloat(mDelete, "alpha", 0, 1f);
                alphaOb.setDuration(300);
                alphaOb.start();

                return true;
            }
        });

        return true;
    }

    public void setOnClickDeleteListener(@Nullable View.OnClickListener listener) {
        mDelete.setOnClickListener(listener);
    }
}
