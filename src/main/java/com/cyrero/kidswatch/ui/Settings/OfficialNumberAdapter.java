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
 * Emergency numbers sorted by letter (PinyinComparator). The first row of each letter shows the
 * letter above it. Rows handle no clicks themselves; the list's item click does.
 */
public class OfficialNumberAdapter extends BaseAdapter {

    private Context mContext;
    private List<SortModel> mList;

    public OfficialNumberAdapter(Context context, List<SortModel> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Shows another list, e.g. the search result, in place of the current one.
     */
    public void updateListView(List<SortModel> list) {
        mList = list;
        notifyDataSetChanged();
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.settings_number_item, parent, false);
            holder = new ViewHolder();
            holder.letter = (TextView) convertView.findViewById(R.id.settings_number_letter);
            holder.name = (TextView) convertView.findViewById(R.id.settings_number_name);
            holder.phone = (TextView) convertView.findViewById(R.id.settings_number_phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SortModel item = mList.get(position);
        // The letter header goes above the first row of its letter only.
        if (position == getPositionForSection(item.getSortLetters().charAt(0))) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(item.getSortLetters());
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        holder.name.setText(item.getName());
        holder.phone.setText(item.getPhone());
        return convertView;
    }

    /**
     * Position of the first row whose sort letter starts with the given character, or -1 if no
     * row does.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (mList.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    private static class ViewHolder {
        TextView letter;
        TextView name;
        TextView phone;
    }
}
