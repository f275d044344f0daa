package com.cyrero.kidswatch.ui.map;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

/**
 * Holds the icon, label and clickable container of one drawer menu row.
 */
public class MapNavigationMenuListItemViewHolder extends RecyclerView.ViewHolder{
	ImageView imageViewIcon;
	TextView menuDesc;
	RelativeLayout menuItem;

	public MapNavigationMenuListItemViewHolder(View itemView) {
		super(itemView);
		// In map_navigation_menu_item the row icon uses the id kid_portrait.
		imageViewIcon = (ImageView) itemView.findViewById(R.id.kid_portrait);
		menuDesc = (TextView) itemView.findViewById(R.id.menu_item_desc);
		menuItem = (RelativeLayout)itemView.findViewById(R.id.map_nav_menu_item_container);
	}
}
