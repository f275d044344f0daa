/*
 * Holds the views of one timezone list row, found once in the row layout when the holder is built.
 * An adapter can then fill and reuse the row without searching the layout again. The fields are
 * package-private so code in this package can set them directly.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class TimezoneListViewHolder extends RecyclerView.ViewHolder {
    TextView item_name;
    TextView item_id;
    ImageView divider;
    RelativeLayout set_timezone;

    public TimezoneListViewHolder(View itemView) {
        super(itemView);

        item_name = (TextView) itemView.findViewById(R.id.timezone_name);
        item_id = (TextView) itemView.findViewById(R.id.timezone_id);
        divider = (ImageView) itemView
                .findViewById(R.id.divider);
        set_timezone = (RelativeLayout) itemView
                .findViewById(R.id.set_timezone_item_container);
    }
}
