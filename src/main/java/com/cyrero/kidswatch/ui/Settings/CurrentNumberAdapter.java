package com.cyrero.kidswatch.ui.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.view.SortModel;

import java.util.List;

/**
 * The emergency numbers of the phone's own country, shown above the full list: name and number,
 * no letter headers. Rows handle no clicks themselves; the list's item click does.
 */
public class CurrentNumberAdapter extends OfficialNumberAdapter {

    public CurrentNumberAdapter(Context context, List<SortModel> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.findViewById(R.id.settings_number_letter).setVisibility(View.GONE);
        return row;
    }
}
