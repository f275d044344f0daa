/*
 * Holds the views of one family-number row and forwards clicks on the whole row, its action text
 * and its invite icon to one listener. It passes itself and the clicked view, so the listener can
 * tell the targets apart by view id. It also shades the row grey while it is selected for dragging
 * and white again once the selection is cleared.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.ui.helper.ItemTouchHelperViewHolder;

public class FamilyNumbersItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
    public TextView mIdentity;
    public TextView mName;
    public TextView mNumber;
    public TextView mAction;
    public ImageView mKey;
    public ImageView mIvEditable;
    public ImageView mIvInvite;

    /**
     * Set after construction; clicks that arrive before it is set are dropped.
     */
    private OnClickedFamilyItemListener mListener;

    public FamilyNumbersItemViewHolder(View view) {
        super(view);

        mIdentity = (TextView) view.findViewById(R.id.family_numbers_identity_tv);
        mName = (TextView) view.findViewById(R.id.family_member_name_tv);
        mNumber = (TextView) view.findViewById(R.id.family_member_number_tv);
        mAction = (TextView) view.findViewById(R.id.family_member_action_tv);
        mKey = (ImageView) view.findViewById(R.id.family_number_key);
        mIvEditable = (ImageView) view.findViewById(R.id.iv_editable);
        mIvInvite = (ImageView) view.findViewById(R.id.iv_action_invite);

        // The row, the action text and the invite icon share one handler, while the edit and key
        // icons get none.
        view.setOnClickListener(this);
        mAction.setOnClickListener(this);
        mIvInvite.setOnClickListener(this);
    }

    public void setmListener(OnClickedFamilyItemListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null)
            mListener.onClicked(this, view);
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.grey));
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
    }

    /**
     * Gets the holder as well as the clicked view, so the listener can read the row's current
     * adapter position.
     */
    public interface OnClickedFamilyItemListener {
        void onClicked(RecyclerView.ViewHolder holder, View view);
    }
}
