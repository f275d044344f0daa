package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

import com.cyrero.kidswatch.R;

/**
 * The thin line drawn under each row of the family numbers list.
 */
public class FamilyListItemDecoration extends DividerItemDecoration {

	public FamilyListItemDecoration(Context context) {
		super(context, VERTICAL);
		setDrawable(ContextCompat.getDrawable(context, R.drawable.family_list_divider));
	}
}
