package com.cyrero.kidswatch.ui.KidInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

/**
 * Step 4 of AddNewKidActivity: sums up what Finish will send. The Finish button belongs to the
 * activity; this step shows the kid's name, whether the kid is added or joined through a scanned
 * invite, and the watch.
 */
public class AddKidFinishingStepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_kid_finishing_step, container, false);
        // The host must be an AddNewKidActivity, which holds the values of the earlier steps.
        AddNewKidActivity parent = (AddNewKidActivity) getActivity();

        boolean joining = getString(R.string.method_scan_to_add).equals(parent.addMethod);
        TextView desc = (TextView) v.findViewById(R.id.finishing_step_desc);
        desc.setText(getString(joining ? R.string.kids_finishing_join : R.string.kids_finishing_add, parent.nickName));

        TextView watch = (TextView) v.findViewById(R.id.finishing_step_watch);
        watch.setText(getString(R.string.kids_finishing_watch, parent.watchIMEI, parent.watchNumber));
        return v;
    }
}
