/*
 * First screen of password recovery. A tap on the email image or label stores selected type 1 in
 * RetrievePasswordActivity, and a tap on the phone image or label stores 2. Either tap then
 * advances to the next fragment. ForgotInputInfoFragment reads the stored type to decide whether
 * to show its email form or its phone form.
 */
package com.cyrero.kidswatch.ui.User;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class ForgotSelectFragment extends Fragment implements View.OnClickListener {

    private ImageView mFindEmailImage;
    private TextView mFindEmailText;
    private ImageView mFindPhoneImage;
    private TextView mFindPhoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_select, container, false);

        mFindEmailImage = (ImageView) view.findViewById(R.id.forgot_select_email_image);
        mFindEmailImage.setOnClickListener(this);
        mFindEmailText = (TextView) view.findViewById(R.id.forgot_select_email);
        mFindEmailText.setOnClickListener(this);
        mFindPhoneImage = (ImageView) view.findViewById(R.id.forgot_select_phone_image);
        mFindPhoneImage.setOnClickListener(this);
        mFindPhoneText = (TextView) view.findViewById(R.id.forgot_select_phone);
        mFindPhoneText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each image and its label share a case, so tapping either one has the same effect.
        switch (view.getId()) {
            // The type is stored before advancing so the input fragment, which reads it while
            // building its view, sees this choice.
            case R.id.forgot_select_email:
            case R.id.forgot_select_email_image:
                // 1: retrieve by email
                ((RetrievePasswordActivity) getActivity()).
                        setSelectedType(1);
                ((RetrievePasswordActivity) getActivity()).transactionNextFragment();
                break;
            case R.id.forgot_select_phone:
            case R.id.forgot_select_phone_image:
                // 2: retrieve by phone
                ((RetrievePasswordActivity) getActivity()).
                        setSelectedType(2);
                ((RetrievePasswordActivity) getActivity()).transactionNextFragment();
                break;
            default:
                break;
        }
    }
}
