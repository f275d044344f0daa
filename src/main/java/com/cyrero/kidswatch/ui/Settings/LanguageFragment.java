/*
 * Hosts the language list and relays the chosen language between its caller and a LanguageAdapter.
 * A language given before the view exists is stored in mCurLanguage and applied once onCreateView
 * builds the adapter. Later taps change only the adapter's selection, which the getters read back.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;

public class LanguageFragment extends Fragment {
    private RecyclerView mLanguageList;
    private LanguageAdapter mAdapter;

    private String mCurLanguage = "en";

    public void setLanguage(String language) {
        mCurLanguage = language;

        if (mAdapter != null)
            mAdapter.setCurLanguage(mCurLanguage);
    }

    /**
     * Requires onCreateView to have run first, because mAdapter is only assigned there.
     */
    public String getLanguageShort() {
        return mAdapter.getCurLanguageShort();
    }

    public String getLanguage() {
        return mAdapter.getCurLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_language, container, false);

        mLanguageList = (RecyclerView) rootView.findViewById(R.id.language_list);
        mAdapter = new LanguageAdapter(getContext());
        mLanguageList.setAdapter(mAdapter);

        // Applies any language stored by setLanguage before the view existed.
        mAdapter.setCurLanguage(mCurLanguage);

        mLanguageList.setLayoutManager(new LinearLayoutManager(getContext()));


        return rootView;
    }
}
