/*
 * Builds the Contact Us page from settings_fragment_about and sends each of its four rows, through
 * one shared click handler, to an activity. The handler switches on the clicked view's id to pick
 * the target Intent, and any id it does not know returns without starting anything.
 */
package com.cyrero.kidswatch.ui.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.type.Constants;

/**
 * "Contact Us" page of SettingsActivity (and WatchPowerModeActivity's fallback page). It leads to
 * the emergency numbers, the privacy policy and the user terms (the bundled page, and the online
 * one).
 */
public class AboutFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_about, container, false);
        // The fragment is the listener for every row, so each id registered here needs a matching
        // case in onClick.
        view.findViewById(R.id.settings_about_numbers).setOnClickListener(this);
        view.findViewById(R.id.settings_about_privacy).setOnClickListener(this);
        view.findViewById(R.id.settings_about_terms).setOnClickListener(this);
        view.findViewById(R.id.settings_about_terms_online).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.settings_about_numbers:
                // getActivity() supplies the Intent's context for every case.
                intent = new Intent(getActivity(), OfficialNumberActivity.class);
                break;
            case R.id.settings_about_privacy:
                intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                break;
            case R.id.settings_about_terms:
                // PrivacyPolicyActivity shows the terms page for this extra.
                intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                intent.putExtra(Constants.INTENT_TO_FRAGMENT, Constants.USER_TERMS);
                break;
            case R.id.settings_about_terms_online:
                // The online terms open in their own web activity, not the bundled terms page.
                intent = new Intent(getActivity(), UserTermsWebActivity.class);
                break;
            default:
                // Any other view id returns before startActivity, so nothing is started.
                return;
        }
        // The single start point shared by all four cases.
        startActivity(intent);
    }
}
