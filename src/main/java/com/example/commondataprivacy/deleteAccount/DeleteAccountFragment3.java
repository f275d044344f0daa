/*
 * Shows the verification code page, with a resend link guarded by a 60-second countdown. The host
 * activity must implement `ResendEmailListener`: `onAttach` casts it, and a click on the link asks
 * the host to send the email again. The countdown starts when the `IS_RECOUNT` argument is true or
 * when the host calls `reCount`, and `onDestroyView` cancels it. The host reads the typed code
 * through `getVerifyCode`.
 */
package com.example.commondataprivacy.deleteAccount;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.commondataprivacy.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeleteAccountFragment3 extends Fragment
{
    public static final String IS_RECOUNT = "is_recount";
    private TextView mCountDownTv;
    private EditText mVerifyCodeEt;
    private String email;
    private String accessToken;
    private int clientId;
    private String userId;
    private String password;
    private String url;
    private String userName;
    private String sid;
    private boolean isThirdLogin;
    private String thirdUserId;
    private ResendEmailListener mlistener;

    public DeleteAccountFragment3()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity != null)
        {
            // The cast throws `ClassCastException` if the host does not implement the listener.
            mlistener = (ResendEmailListener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_delete_account_fragment3, container, false);
        initView(view);
        return view;
    }

    interface ResendEmailListener
    {
        void resend();
    }

    /**
     * Runs for 60 seconds with one tick per second, and the link stays disabled and grey until
     * `onFinish`, so resend cannot fire during a countdown. The label shows whole seconds left by
     * integer division; for example, 42500 ms shows 42s.
     */
    private CountDownTimer timer = new CountDownTimer(60000, 1000)
    {
        public void onTick(long millisUntilFinished)
        {
            mCountDownTv.setEnabled(false);
            mCountDownTv.setBackgroundResource(R.color.account_grey);
            String text = String.format(getResources().getString(R.string.delete_resend) + "(%ss)", String.valueOf(millisUntilFinished / 1000));
            mCountDownTv.setText(text);
        }

        public void onFinish()
        {
            mCountDownTv.setEnabled(true);
            mCountDownTv.setBackgroundResource(R.color.white);

            mCountDownTv.setText(getString(R.string.delete_resend));
        }
    };

    private void initView(View view)
    {
        mVerifyCodeEt = view.findViewById(R.id.delete_account_verification_code_edit);

        mCountDownTv = view.findViewById(R.id.delete_account_verification_code_tv);
        mCountDownTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the host's new request succeeds, the host restarts this countdown through
                // `reCount`.
                mlistener.resend();
            }
        });

        // if restart start count down
        Bundle bundle = getArguments();
        if (bundle != null)
        {
           boolean isRecount = bundle.getBoolean(IS_RECOUNT);
           // `isRecount` is false when the host returns here after a rejected deletion, so the
           // link can be used immediately.
           if (isRecount)
           {
               timer.start();
           }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops ticks that would otherwise update the views of a page that has been replaced.
        timer.cancel();
    }

    public String getVerifyCode()
    {
        return mVerifyCodeEt.getText().toString();
    }

    /**
     * Restarts the countdown from the full 60 seconds; the host calls it when this page is already
     * showing.
     */
    public void reCount()
    {
        timer.start();
    }
}
