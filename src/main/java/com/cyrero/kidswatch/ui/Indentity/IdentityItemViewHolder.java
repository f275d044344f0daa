/*
 * Holds the name text, identity image and check image of one identity row. They are looked up once
 * when the row is created, so binding does not search the view tree again.
 */
package com.cyrero.kidswatch.ui.Indentity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class IdentityItemViewHolder extends RecyclerView.ViewHolder {
    public TextView     mName;
    public ImageView    mImage;
    public ImageView    mCheckImage;

    public IdentityItemViewHolder(View v) {
        super(v);

        mName      = (TextView)v.findViewById(R.id.identity_item_name);
        mImage      = (ImageView)v.findViewById(R.id.identity_item_image);
        mCheckImage = (ImageView)v.findViewById(R.id.identity_item_check_image);
    }
}
