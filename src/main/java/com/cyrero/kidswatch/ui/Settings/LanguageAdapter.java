/*
 * Shows the selectable languages as a radio-style list and remembers which one is chosen. Short
 * codes come from the watch configuration or, if that has none, the languages_short array
 * resource. mLanguages holds their display names at the same indexes, so one position addresses
 * both lists. The selection is kept as a code plus its position; a position of -1 means no row is
 * marked. It can change through setCurLanguage or a row tap, and each change redraws every row.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.WatchSettingManager;

import java.util.ArrayList;
import java.util.Collections;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mRootContext;
    private ArrayList<String> mShortLanguages;
    private ArrayList<String> mLanguages;
    private String mCurLang;
    private int mCurLangPosition;

    public LanguageAdapter(Context context) {
        mRootContext = context;

        mCurLang = "en";
        mCurLangPosition = -1;

        // If the configuration provides no list, the resource array is used, so mShortLanguages is
        // never null after this.
        mShortLanguages = WatchSettingManager.getInstance().getWatchConfig().getLanguages();
        if (mShortLanguages == null) {
            mShortLanguages = new ArrayList<>();
            Collections.addAll(mShortLanguages, mRootContext.getResources().getStringArray(R.array.languages_short));
        }

        mLanguages = new ArrayList<>();
        for (String language : mShortLanguages)
            mLanguages.add(CommonUtil.getLanguageDisplayName(language));
    }

    public void setCurLanguage(String language) {
        mCurLang = language;

        // Matching ignores case and the loop does not break, so with duplicates the last match
        // wins. With no match, the previous position is kept.
        for (int i = 0; i < mShortLanguages.size(); i++) {
            if (mShortLanguages.get(i).equalsIgnoreCase(mCurLang))
                mCurLangPosition = i;
        }
        notifyDataSetChanged();
    }

    public String getCurLanguageShort() {
        return mCurLang;
    }

    public String getCurLanguage() {
        // With no matching row, the display name is built from the raw code instead of indexing
        // the list.
        if (mCurLangPosition < 0)
            return CommonUtil.getLanguageDisplayName(mCurLang);
        return mLanguages.get(mCurLangPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_item, parent, false);

        RecyclerView.ViewHolder vh = new LanguageItemViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        LanguageItemViewHolder itemHolder = (LanguageItemViewHolder) holder;
        itemHolder.mLanguageName.setText(mLanguages.get(position));
        // An empty or null code resets the selection to "en" and marks the first row.
        if (mCurLang == null || mCurLang.isEmpty()) {
            mCurLang = "en";
            mCurLangPosition = 0;
        }

        if (position == mCurLangPosition)
            itemHolder.mMark.setImageResource(R.drawable.radio_btn_selected);
        else
            itemHolder.mMark.setImageResource(R.drawable.radio_btn_normal);

        itemHolder.mItem.setClickable(true);
        itemHolder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row captures its own position. Redrawing all rows afterwards clears the
                // mark from the previously chosen one.
                mCurLangPosition = position;
                mCurLang = mShortLanguages.get(position);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLanguages.size();
    }
}
