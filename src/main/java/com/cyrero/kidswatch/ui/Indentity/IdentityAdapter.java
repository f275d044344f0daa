/*
 * Shows the identity names from CommonUtil as a single-choice list, with an image on each row and
 * a check image on the chosen row. The chosen row is kept only as an index, mSelected, where -1
 * means none. Tapping the name, image or check image of a row goes through clickedItem.
 * clickedItem redraws the old and new rows, posts an IdentityChangeEvent on the app event bus and
 * then tells the optional listener. setSelected lets callers choose a row by name instead.
 */
package com.cyrero.kidswatch.ui.Indentity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.bumptech.glide.Glide;

import java.util.List;

public class IdentityAdapter extends RecyclerView.Adapter<IdentityItemViewHolder>  {
    private Context                 mRootContext;
    private List<String>            mIdentities;
    /**
     * Index into mIdentities of the checked row. It starts at 0, so the first row is checked until
     * changed, and -1 means no row is checked.
     */
    private int                     mSelected = 0;
    private OnItemClickedListener   mItemClickedListener;

    public interface OnItemClickedListener {
        public void onItemClicked();
    }

    public void setItemClickedListener(OnItemClickedListener listener) {
        mItemClickedListener = listener;
    }

    public IdentityAdapter(Context c) {
        mRootContext = c;
        mIdentities = CommonUtil.getIdentityList();
    }

    @Override
    public IdentityItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.identity_item, parent, false);

        IdentityItemViewHolder vh = new IdentityItemViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(IdentityItemViewHolder holder, final int position) {

        if ( position > mIdentities.size() )
            return;

        final String identity = mIdentities.get(position);
        holder.mName.setText(identity);

        Glide.with(mRootContext)
                .load(CommonUtil.getIdentityImage(identity, true))
                .asBitmap()
                .into(holder.mImage);

        holder.mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedItem(position);
            }
        });
        holder.mCheckImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedItem(position);
            }
        });
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedItem(position);
            }
        });

        // Rows are recycled, so the non-selected branch must cancel any pending Glide load and
        // clear the drawable; otherwise a check image loaded for an earlier row could appear on
        // this one.
        if ( mSelected == position ) {
            Glide.with(mRootContext).load(R.drawable.selected).asBitmap().into(holder.mCheckImage);
        } else {
            Glide.clear(holder.mCheckImage);
            holder.mCheckImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return mIdentities.size();
    }

    private void clickedItem(int position) {
        if ( mSelected != position ) {
            // Both rows are only marked for rebinding here. The rebind runs later, after mSelected
            // has been updated below, so the new row gets the check and the old one loses it.
            notifyItemChanged(position);
            notifyItemChanged(mSelected);

            mSelected = position;
            KidsWatchApp.getInstance().getEventBus().post(new IdentityChangeEvent(CommonUtil.getIdentityList().get(mSelected), mSelected));
        }

        // Runs on every tap, even when the same row is tapped again and no event is posted.
        if ( mItemClickedListener != null )
            mItemClickedListener.onItemClicked();
    }

    public void setSelected(String selected) {
        // An empty name clears the selection and rebinds the rows before returning. A null name
        // throws here.
        if ( selected.isEmpty() ) {
            mSelected = -1;
            notifyDataSetChanged();
            return;
        }

        // Linear search by equals; the first matching name wins.
        int index = -1;
        boolean found = false;
        for ( String value : mIdentities ) {
            index++;
            if ( value.equals(selected) ) {
                mSelected = index;
                found = true;
                break;
            }
        }

        // no identity matched, so nothing is selected
        if ( !found ) {
            mSelected = -1;
        }

        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }
}
