/*
 * Runs the watch-binding step of the add-kid flow in two stages that share one EditText. In the
 * first stage the user types or scans an IMEI; the confirm button sends it to checkIMEI, and on
 * success the fragment switches to the second stage, where the same field takes a validation code
 * that checkIMEIValidationCode verifies together with the stored IMEI. isIMEIChecked selects which
 * request the confirm button sends, okForNext marks a verified code, and onBack rolls both back to
 * the first stage. Between onCreateView and onDestroyView the fragment listens on the app's event
 * bus for scan results, and a shared countdown gates the resend button.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckIMEIRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.CheckIMEIValidationCodeRequest;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.Constants;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.help.ScanHelpActivity;
import com.squareup.otto.Subscribe;

import retrofit.client.Response;

public class AddWatchFragment extends Fragment
{
    /**
     * Host activity, cast in onCreateView; it owns the waiting indicator and the back and
     * next-step buttons, and receives the verified IMEI.
     */
    private AddNewKidActivity mParentActivity;

    private TextWatcher IMEIWatcher;
    /**
     * Holds the IMEI in the first stage and the validation code in the second, and is hidden once
     * the code is accepted.
     */
    private EditText mInputWatchIMEI;
    private TextView InputDesc;
    private TextView ORDesc;
    private TextView mScanQRCode;
    private TextView mHelp;
    private ImageView mWatchImage;
    private TextView mConfirmButton;
    private TextView mSendAgain;
    private CountDownTimer mTimer;
    /**
     * Overlay shown while a QR scan runs; after the scan starts, only receiveEvent hides it again.
     */
    private RelativeLayout waiting;

    /**
     * False in the IMEI stage and true once the server accepted the IMEI; the confirm button calls
     * sendIMEI or sendCode depending on it.
     */
    private boolean isIMEIChecked = false;
    /**
     * IMEI that last passed the local checks in sendIMEI; the code check, the resend request and
     * onBack's restored text all use it rather than the field.
     */
    private String mIMEICandidate = "";

    /**
     * Set only after the validation code was accepted; it makes onBack return true and reset show
     * the verified layout.
     */
    private boolean okForNext = false;

    public AddWatchFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_add_watch, container, false);
        mParentActivity = (AddNewKidActivity) getActivity();
        waiting = (RelativeLayout) v.findViewById(R.id.add_watch_waiting);
        waiting.setVisibility(View.GONE);

        InputDesc = (TextView) v.findViewById(R.id.input_imei_desc);

        IMEIWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        };
        mInputWatchIMEI = (EditText) v.findViewById(R.id.input_phone_number_et);
        mInputWatchIMEI.addTextChangedListener(IMEIWatcher);

        mScanQRCode = (TextView) v.findViewById(R.id.scan_qr_btn);
        mScanQRCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Launched through the activity, so the result goes to the activity rather than
                // this fragment; the overlay stays visible until receiveEvent gets one of its two
                // event types.
                Intent intent = new Intent(getActivity(), PortraitCaptureActivity.class);
                // request code for the QR scan result
                getActivity().startActivityForResult(intent, 1004);
                waiting.setVisibility(View.VISIBLE);
            }
        });

        ORDesc = (TextView) v.findViewById(R.id.or_desc);

        // One button serves both stages; the click handler below picks the request from
        // isIMEIChecked.
        mConfirmButton = (TextView) v.findViewById(R.id.confirm_button);
        mConfirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!isIMEIChecked)
                {
                    sendIMEI();
                } else
                {
                    sendCode();
                }
            }
        });

        // Registered here and unregistered in onDestroyView, so bus events only reach a fragment
        // whose views exist.
        KidsWatchApp.getInstance().getEventBus().register(this);

        mWatchImage = (ImageView) v.findViewById(R.id.watch_icon);

        mSendAgain = (TextView) v.findViewById(R.id.send_code_again);
        mSendAgain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resendIMEI();
            }
        });

        mHelp = (TextView) v.findViewById(R.id.scan_qr_help);
        mHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showScanHelp();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering and cancelling here pair with the registration and the countdown tied to
        // this view; clearing mTimer makes the next setTimer build a new one.
        KidsWatchApp.getInstance().getEventBus().unregister(this);

        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Returns true when it consumed the back press by leaving the code stage or the verified state
     * for the IMEI stage, and false in the IMEI stage so the caller handles it.
     */
    public boolean onBack()
    {
        if (okForNext || isIMEIChecked)
        {
            ORDesc.setVisibility(View.VISIBLE);
            mScanQRCode.setVisibility(View.VISIBLE);
            mHelp.setVisibility(View.VISIBLE);

            mWatchImage.setImageResource(R.drawable.add_watch);
            isIMEIChecked = false;
            okForNext = false;
            InputDesc.setText(getString(R.string.input_imei));
            mInputWatchIMEI.setVisibility(View.VISIBLE);
            mInputWatchIMEI.setHint(R.string.imei);
            mInputWatchIMEI.setInputType(InputType.TYPE_CLASS_TEXT);
            // Refills the field with the IMEI that was accepted, so the user can edit it instead
            // of retyping.
            mInputWatchIMEI.setText(mIMEICandidate);
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setEnabled(true);
            mParentActivity.setBackButtonText(getString(R.string.cancel));
            mSendAgain.setVisibility(View.GONE);

            // The timer is cancelled but kept, so a later setTimer restarts the same instance.
            if (mTimer != null)
            {
                mTimer.cancel();
            }

            return true;
        }
        return false;
    }

    private void sendIMEI()
    {
        String imei = mInputWatchIMEI.getText().toString();
        if (imei.isEmpty())
        {
            String message = getString(R.string.imei_empty);
            CommonUtil.showMessage(getActivity().getApplicationContext(), message);
            return;
        }

        // Texts shorter than 15 characters are refused, so a 14-character entry stops here while
        // 15 or more reach the duplicate and server checks.
        if (imei.length() < 15)
        {
            String message = getString(R.string.toast_imei_length_short);
            CommonUtil.showMessage(getActivity().getApplicationContext(), message);
            return;
        }

        if (DataManager.getInstance().getKidsData() != null)
        {
            // Compares against every kid already loaded by DataManager; a match shows the exists
            // message and posts the scan-failed event, which hides the scan overlay in
            // receiveEvent.
            for (kidItem kid : DataManager.getInstance().getKidsData())
            {
                // equals is an exact match, so the same IMEI typed with extra spaces is not caught
                // here.
                if (kid.watch_imei.equals(imei))
                {
                    String message = getString(R.string.kid_exist);
                    CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                    KidsWatchApp.getInstance().getEventBus().post(new BaseBusEvent(null, "ADD_KID_SCAN_WATCH_FAILED"));
                    return;
                }
            }
        }
        // Waiting indicator on and confirm disabled so a second tap cannot start another check;
        // each callback below turns the indicator off again.
        mParentActivity.setWaiting(true);
        mConfirmButton.setEnabled(false);

        // Stored before the request so the code check and resend use exactly the IMEI that was
        // submitted.
        mIMEICandidate = imei;
        HttpClient.get().checkIMEI(new CheckIMEIRequestBody(imei), new HttpResponseCallback<BaseResponse>(getActivity().getApplicationContext(), AddWatchFragment.class.getSimpleName())
        {
            @Override
            public void DoAfterSuccess(BaseResponse data)
            {
                // If the reply arrives after the fragment left its activity, only the activity's
                // indicator is cleared, since getString and view updates need an attached
                // fragment.
                if (!AddWatchFragment.this.isAdded())
                {
                    mParentActivity.setWaiting(false);
                    return;
                }
                // Switches to the code stage: scan controls hidden, field emptied for the code,
                // back button relabelled, and the resend button shown but disabled until the
                // countdown ends.
                ORDesc.setVisibility(View.GONE);
                mScanQRCode.setVisibility(View.GONE);
                mHelp.setVisibility(View.GONE);

                mWatchImage.setImageResource(R.drawable.help_for_g_signal);
                isIMEIChecked = true;
                InputDesc.setText(getString(R.string.input_help_for_g_signal));
                mInputWatchIMEI.setText("");
                mInputWatchIMEI.setHint("");
                mInputWatchIMEI.setInputType(InputType.TYPE_CLASS_TEXT);
                mConfirmButton.setEnabled(true);
                mParentActivity.setBackButtonText(getString(R.string.back));
                mParentActivity.setWaiting(false);

                mSendAgain.setVisibility(View.VISIBLE);
                mSendAgain.setEnabled(false);
                setTimer();
            }

            @Override
            public void DoAfterFailure()
            {
                mConfirmButton.setEnabled(true);
                mParentActivity.setWaiting(false);
            }

            @Override
            public void handleErrorResponseMessage(int code, Response data)
            {
                // 7: IMEI already bound, 5: invalid IMEI
                if (7 == code)
                {
                    if (AddWatchFragment.this.isAdded())
                    {
                        String message = getString(R.string.imei_has_bind);
                        CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                    }
                } else if (5 == code)
                {
                    if (AddWatchFragment.this.isAdded())
                    {
                        String message = getString(R.string.imei_error);
                        CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                    }
                } else
                {
                    super.handleErrorResponseMessage(code, data);
                }
                // Runs after every error code, known or not, so the user can submit again.
                mConfirmButton.setEnabled(true);
                mParentActivity.setWaiting(false);
            }
        });
    }

    private void sendCode()
    {
        // In the second stage the field holds the validation code; only emptiness is checked
        // before it is sent with the stored IMEI.
        String code = mInputWatchIMEI.getText().toString();
        if (code.isEmpty())
        {
            String message = getString(R.string.vcode_empty);
            CommonUtil.showMessage(getActivity().getApplicationContext(), message);
            return;
        }
        mParentActivity.setWaiting(true);
        HttpClient.get().checkIMEIValidationCode(new CheckIMEIValidationCodeRequest(mIMEICandidate, code), new HttpResponseCallback<BaseResponse>(getActivity().getApplicationContext(), AddWatchFragment.class
                .getSimpleName())
        {
            @Override
            public void DoAfterSuccess(BaseResponse data)
            {
                if (!AddWatchFragment.this.isAdded())
                {
                    mParentActivity.setWaiting(false);
                    return;
                }
                // Hides the soft keyboard from whichever view has focus, since the input field is
                // about to be hidden.
                View view = getActivity().getCurrentFocus();
                if (view != null)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                InputDesc.setText(getString(R.string.random_code_correct));
                mConfirmButton.setVisibility(View.GONE);
                mInputWatchIMEI.setVisibility(View.GONE);
                mWatchImage.setImageResource(R.drawable.help_for_code);

                // Hands the verified IMEI to the activity and shows its next-step button;
                // okForNext then makes back return to the IMEI stage.
                mParentActivity.setNextStepButtonVisibility(View.VISIBLE);
                mParentActivity.setNextStepButtonEnabled(true);
                mParentActivity.setWatchIMEI(mIMEICandidate);
                mInputWatchIMEI.setText(mIMEICandidate);
                okForNext = true;
                mParentActivity.setWaiting(false);
                // Resend is hidden because the code stage is finished.
                mSendAgain.setVisibility(View.GONE);


            }

            @Override
            public void DoAfterFailure()
            {
                mParentActivity.setWaiting(false);
            }

            @Override
            public void handleErrorResponseMessage(int code, Response data)
            {
                mParentActivity.setWaiting(false);
                // Any error code is reported as a wrong code; isIMEIChecked stays true, so the
                // next confirm tap sends another code.
                if (!AddWatchFragment.this.isAdded())
                {
                    return;
                }
                String message = getString(R.string.random_code_wrong);
                CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                InputDesc.setText(R.string.input_random_code);
                mWatchImage.setImageResource(R.drawable.help_for_code);
            }
        });
    }

    /**
     * Rebuilds the visible layout from okForNext: either the verified text with inputs and scan
     * controls hidden, or the IMEI stage with isIMEIChecked cleared; the field is emptied in both
     * cases.
     */
    private void reset()
    {
        mInputWatchIMEI.setText("");
        mInputWatchIMEI.setHint(R.string.imei);
        ORDesc.setVisibility(View.VISIBLE);
        mScanQRCode.setVisibility(View.VISIBLE);
        mHelp.setVisibility(View.VISIBLE);

        if (okForNext)
        {
            InputDesc.setText(getString(R.string.random_code_correct));
            mConfirmButton.setVisibility(View.GONE);
            mInputWatchIMEI.setVisibility(View.GONE);
            ORDesc.setVisibility(View.GONE);
            mScanQRCode.setVisibility(View.GONE);
            mHelp.setVisibility(View.GONE);
        } else
        {
            InputDesc.setText(getString(R.string.input_imei));
            mConfirmButton.setVisibility(View.VISIBLE);
            mInputWatchIMEI.setVisibility(View.VISIBLE);
            ORDesc.setVisibility(View.VISIBLE);
            mScanQRCode.setVisibility(View.VISIBLE);
            mHelp.setVisibility(View.VISIBLE);
            isIMEIChecked = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Otto calls this for every BaseBusEvent posted while the fragment is registered; events of
     * other types are ignored.
     */
    @Subscribe
    public void receiveEvent(BaseBusEvent event)
    {
        if (event.type.equals("ADD_KID_UPDATE_WATCH_IMEI"))
        {
            // The update event's info is cast to String and becomes the IMEI text, which the user
            // still has to confirm.
            mInputWatchIMEI.setText((String) event.info);
            waiting.setVisibility(View.GONE);
        }
        if (event.type.equals("ADD_KID_SCAN_WATCH_FAILED"))
        {
            waiting.setVisibility(View.GONE);
        }
    }

    private void resendIMEI()
    {
        // Repeats the first-stage checkIMEI request for the stored IMEI rather than the field
        // text; the resend button stays disabled until the request fails or the restarted
        // countdown ends.
        mParentActivity.setWaiting(true);
        mSendAgain.setEnabled(false);
        HttpClient.get().checkIMEI(new CheckIMEIRequestBody(mIMEICandidate), new HttpResponseCallback<BaseResponse>(getActivity().getApplicationContext(), AddWatchFragment.class.getSimpleName())
        {
            @Override
            public void DoAfterSuccess(BaseResponse data)
            {
                // Success restarts the countdown, which alone re-enables resend when it finishes.
                setTimer();
                mParentActivity.setWaiting(false);
            }

            @Override
            public void DoAfterFailure()
            {
                mSendAgain.setEnabled(true);
                mParentActivity.setWaiting(false);
            }

            @Override
            public void handleErrorResponseMessage(int code, Response data)
            {
                // 7: IMEI already bound, 5: invalid IMEI
                if (7 == code)
                {
                    if (AddWatchFragment.this.isAdded())
                    {
                        String message = getString(R.string.imei_has_bind);
                        CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                    }
                } else if (5 == code)
                {
                    if (AddWatchFragment.this.isAdded())
                    {
                        String message = getString(R.string.imei_error);
                        CommonUtil.showMessage(getActivity().getApplicationContext(), message);
                    }
                } else
                {
                    super.handleErrorResponseMessage(code, data);
                }
                // Both error paths re-enable resend for an immediate retry.
                mSendAgain.setEnabled(true);
                mParentActivity.setWaiting(false);
            }
        });
    }

    /**
     * Creates the countdown once and starts it again from the full Constants.SENT_INTERVAL_TIME on
     * each call, ticking once a second.
     */
    private void setTimer()
    {
        try
        {
            if (mTimer == null)
            {
                mTimer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Shows whole seconds left, floored: 4,999 ms left reads (4).
                        mSendAgain.setText(getString(R.string.send_code_again) + "(" + millisUntilFinished / 1000 + ")");
                    }

                    @Override
                    public void onFinish()
                    {
                        mSendAgain.setText(getString(R.string.send_code_again));
                        mSendAgain.setEnabled(true);
                    }
                };
            }
            // A detached fragment gets no countdown, since its ticks would call getString.
            if (this.isAdded())
            {
                mTimer.start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * show the scan help screen
     */
    private void showScanHelp()
    {
        Intent intent = new Intent(getActivity(), ScanHelpActivity.class);
        getActivity().startActivity(intent);
    }
}
