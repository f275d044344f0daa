package com.cyrero.kidswatch.ui.KidInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.kidswatch.R;

/**
 * Step 4 of AddNewKidActivity: the last page of the add flow. It only tells the user that the
 * steps are done; the Finish button that sends the kid belongs to the activity.
 */
public class AddKidFinishingStepFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_kid_finishing_step, container, false);
    }
}
