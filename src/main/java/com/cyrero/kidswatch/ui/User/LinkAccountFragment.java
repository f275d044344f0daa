/*
 * Offers to link the account by email or by phone. A tap on either image or label posts a
 * RegisterBusEvent on the application's event bus, carrying 0 for email or 1 for phone. The
 * fragment itself does nothing further, leaving the reaction to the bus subscribers. These codes
 * differ from ForgotSelectFragment's 1 and 2 for the same two choices.
 */
package com.cyrero.kidswatch.ui.User;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;

public class LinkAccountFragment extends Fragment implements View.OnClickListener {

    private ImageView mLinkEmailImage;
    private TextView mLinkEmailText;
    private ImageView mLinkPhoneImage;
    private TextView mLinkPhoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link_account, container, false);

        mLinkEmailImage = (ImageView) view.findViewById(R.id.link_account_email_image);
        mLinkEmailImage.setOnClickListener(this);
        mLinkEmailText = (TextView) view.findViewById(R.id.link_account_email);
        mLinkEmailText.setOnClickListener(this);
        mLinkPhoneImage = (ImageView) view.findViewById(R.id.link_account_phone_image);
        mLinkPhoneImage.setOnClickListener(this);
        mLinkPhoneText = (TextView) view.findViewById(R.id.link_account_phone);
        mLinkPhoneText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Image and label ids share a case, so both forms of each choice post the same event.
        switch (view.getId()) {
            case R.id.link_account_email:
            case R.id.link_account_email_image:
                // 0: link by email
                KidsWatchApp.getInstance().getEventBus().post(new RegisterBusEvent(0));
                break;
            case R.id.link_account_phone:
            case R.id.link_account_phone_image:
                // 1: link by phone
                KidsWatchApp.getInstance().getEventBus().post(new RegisterBusEvent(1));
                break;
            default:
                break;
        }
    }
}
