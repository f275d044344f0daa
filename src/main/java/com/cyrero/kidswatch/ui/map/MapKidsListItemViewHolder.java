/*
 * Holds the rounded portrait image and name text of one kids-list row; the adapter sets both and
 * attaches the click handler to the image.
 */
package com.cyrero.kidswatch.ui.map;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.view.RoundedImageView;

public class MapKidsListItemViewHolder extends RecyclerView.ViewHolder {
    RoundedImageView kidPortraitImage;
    TextView kidName;
    public MapKidsListItemViewHolder(View itemView){
        super(itemView);
        kidPortraitImage = (RoundedImageView) itemView.findViewById(R.id.kid_portrait);
        kidName = (TextView) itemView.findViewById(R.id.kid_name);
    }
}
