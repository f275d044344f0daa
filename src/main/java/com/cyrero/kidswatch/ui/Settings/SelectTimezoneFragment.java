/*
 * Shows every time zone ID known to the Java runtime in a vertical list and narrows it as the user
 * types into the search box. The IDs, the hosting activity and the current kid's id are given to
 * TimezoneListAdapter once, when the view is created. After that, each edit passes the full search
 * text to the adapter's setFilter.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;

import java.util.TimeZone;

public class SelectTimezoneFragment extends Fragment {

    private RecyclerView TimezoneList;
    private EditText mSearchTimeZone;
    private TimezoneListAdapter mAdapter;
    private String[] Timezone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_select_timezone,container, false);

        mSearchTimeZone = (EditText) root.findViewById(R.id.search_timezone);
        TimezoneList = (RecyclerView) root.findViewById(R.id.time_zone_list);

        // Fetched on each view creation and passed to the adapter as the full set of entries to
        // filter.
        Timezone = TimeZone.getAvailableIDs();

        //Init the adapter
        mAdapter = new TimezoneListAdapter(Timezone, getActivity(), DataManager.getInstance().getCurrentKidId());

        TimezoneList.setLayoutManager(new LinearLayoutManager(getContext()));

        TimezoneList.setAdapter(mAdapter);

        mSearchTimeZone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is sent on each edit, not just the change, including an
                // empty string once the box is cleared.
                String filterString = s.toString();
                mAdapter.setFilter(filterString);

            }
        });

        return root;
    }

}
