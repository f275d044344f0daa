/*
 * Holds the single date TextView of one row in the location date list, filled in by its adapter.
 */
package com.cyrero.kidswatch.ui.map;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class MapKidLocationItemViewHolder extends RecyclerView.ViewHolder {
    TextView dateInfo;

    public MapKidLocationItemViewHolder(View itemView) {
        super(itemView);
        dateInfo= (TextView) itemView.findViewById(R.id.date_item);
    }
}
