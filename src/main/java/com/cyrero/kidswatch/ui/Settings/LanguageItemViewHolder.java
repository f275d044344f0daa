/*
 * Holds the views of one language_item row, looked up once in the constructor. The adapter can
 * then set the name and the radio mark on each bind without searching the layout again.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class LanguageItemViewHolder extends RecyclerView.ViewHolder {
    public TextView mLanguageName;

    public ImageView mMark;

    public RelativeLayout mItem;

    public ImageView mDivider;

    public LanguageItemViewHolder(View itemView) {
        super(itemView);
        mLanguageName = (TextView) itemView.findViewById(R.id.language_name);
        mMark = (ImageView) itemView.findViewById(R.id.language_mark);
        mItem = (RelativeLayout) itemView.findViewById(R.id.language_item);
        mDivider = (ImageView) itemView.findViewById(R.id.language_divider);
    }
}
