package com.cyrero.kidswatch.ui.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.view.SortModel;

import java.util.List;

/**
 * The emergency numbers of the phone's own country, shown above the full list: name and number,
 * no letter headers. Rows handle no clicks themselves; the list's item click does.
 */
public class CurrentNumberAdapter extends BaseAdapter {

    private Context mContext;
    private List<SortModel> mList;

    public CurrentNumberAdapter(Context context, List<SortModel> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settings_number_item, parent, false);
        }
        SortModel item = mList.get(position);
        ((TextView) convertView.findViewById(R.id.settings_number_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.settings_number_phone)).setText(item.getPhone());
        return convertView;
    }
}
