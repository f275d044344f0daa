/*
 * Caches the views of one kids_list_item row so that the adapter can bind without looking them up
 * again. The constructor finds each view by id and casts it to its type. A view of another type
 * makes construction throw ClassCastException, and a missing id leaves that field null.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.view.RoundedImageView;

public class KidsListItemViewHolder extends RecyclerView.ViewHolder {
    public RoundedImageView kidImage;
    public TextView kidName;
    public TextView currentAddress;
    public LinearLayout deleteKidContainer;
    public RelativeLayout kidInfoContainer;
    public TextView deleteButton;

    public KidsListItemViewHolder(View itemView) {
        super(itemView);
        kidImage = (RoundedImageView) itemView.findViewById(R.id.individual_image);
        kidName = (TextView) itemView.findViewById(R.id.individual_name);
        currentAddress = (TextView) itemView.findViewById(R.id.individual_current_address);
        deleteKidContainer = (LinearLayout) itemView.findViewById(R.id.delete_individual_kid_container);
        kidInfoContainer = (RelativeLayout) itemView.findViewById(R.id.individual_info_container);
        deleteButton = (TextView) itemView.findViewById(R.id.delete_individual_kid);
    }
}
