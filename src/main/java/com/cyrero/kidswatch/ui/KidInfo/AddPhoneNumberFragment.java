/*
 * Collects a phone number and an SMS verification code for the add-kid flow hosted by
 * AddNewKidActivity. The send button validates the number, checks it with the activity, stores it
 * there and asks the server to text a code. On success a countdown keeps the button disabled until
 * it finishes, while failures re-enable it at once. A six-character code typed into the second
 * field is handed to the activity through setVCode. The countdown timer is shared between the send
 * callback and onDestroyView, which cancels it.
 */
package com.cyrero.kidswatch.ui.KidInfo;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.CommonUtil;
import com.cyrero.kidswatch.common.RegexTextWatcher;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.SendCodeToPhoneRequest;
import com.cyrero.kidswatch.httpservice.ResponseBody.SendValidCodeResponse;
import com.cyrero.kidswatch.type.Constants;

import retrofit.client.Response;

public class AddPhoneNumberFragment extends Fragment
{
	/**
	 * Host activity, cast in onCreateView; the cast throws ClassCastException if the fragment is
	 * placed in any other activity.
	 */
	AddNewKidActivity mParentActivity;

	EditText mInputPhoneNumber;
	EditText mInputVCode;
	TextView mSendCode;

	/**
	 * Number read at the last tap of the send button; the server request and setMyPhoneNumber both
	 * use this value.
	 */
	String PhoneNumber = "";
	
	/**
	 * Built lazily by SetTimer and reused for later sends; onDestroyView cancels it and clears it.
	 */
	CountDownTimer timer = null;
	View.OnClickListener sendCodeClickListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_add_phone_number, container, false);
		mParentActivity = (AddNewKidActivity) getActivity();

		mInputVCode = (EditText) view.findViewById(R.id.verification_code);
		mInputVCode.addTextChangedListener(new TextWatcher()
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
				// Only a text of exactly six characters is forwarded, so typing 123456 sets the
				// code while 12345 or 1234567 does not.
				if(s.toString().length() == 6)
				{
					mParentActivity.setVCode(s.toString());
				}
			}
		});

		mInputPhoneNumber = (EditText) view.findViewById(R.id.input_phone_number_et);
		// Prefills the country prefix from the activity; the send handler treats a text equal to
		// that prefix as empty.
		mInputPhoneNumber.setText(mParentActivity.countryZipCode);
		// The pattern handed to RegexTextWatcher allows up to 20 characters drawn from digits,
		// space, comma, N, parentheses, slash, dot, hyphen, star, hash and plus.
		mInputPhoneNumber.addTextChangedListener(new RegexTextWatcher("[0-9 ,N()/\\.\\-*#+]{0,20}", mInputPhoneNumber));
		mInputPhoneNumber.addTextChangedListener(new TextWatcher()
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
		});

		mSendCode = (TextView) view.findViewById(R.id.send_verification_code);

		sendCodeClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhoneNumber = mInputPhoneNumber.getText().toString();
				if ((PhoneNumber.length() <= 0) || PhoneNumber.equalsIgnoreCase(mParentActivity.countryZipCode))
				{
					String message = getString(R.string.phone_number_empty);
					CommonUtil.showMessage(getActivity(), message);
					return;
				}

				// matches() covers the whole text: an optional leading plus, then 1 to 19 of the
				// listed characters, so +12 345 passes while 12+345 fails because plus is accepted
				// only first.
				if (!PhoneNumber.matches("^\\+?[0-9 ,N()/\\.\\-*#]{1,19}"))
				{
					CommonUtil.showMessage(getActivity(), getString(R.string.phone_invalid));
					return;
				}

				if (PhoneNumber.length() > 0)
				{
					if(!mParentActivity.checkPhone(PhoneNumber))
					{
						CommonUtil.showMessage(getActivity(), getString(R.string.phone_number_used));
						return;
					}

					// Disabled before the request so repeated taps send no second SMS; the failure
					// callbacks re-enable it, and after success only the countdown's onFinish
					// does.
					mSendCode.setEnabled(false);
					mParentActivity.setMyPhoneNumber(PhoneNumber);
					HttpClient.get().sendCodeToPhone(new SendCodeToPhoneRequest(PhoneNumber, "", KidsWatchApp.getInstance().getAccessToken()), new HttpResponseCallback<SendValidCodeResponse>(getContext(), AddPhoneNumberFragment.class
							.getSimpleName())
					{
						@Override
						public void DoAfterSuccess(SendValidCodeResponse data)
						{
							// The reply can arrive after the fragment left its activity, when
							// getString would throw IllegalStateException, so nothing is shown
							// then.
							if (!AddPhoneNumberFragment.this.isAdded())
							{
								return;
							}
							String message = getString(R.string.sms_sent);
							CommonUtil.showMessage(getActivity(), message);
							SetTimer();
						}

						@Override
						public void DoAfterFailure()
						{
							mSendCode.setEnabled(true);
						}

						@Override
						public void handleErrorResponseMessage(int code, Response data)
						{
							super.handleErrorResponseMessage(code, data);
							mSendCode.setEnabled(true);
						}
					});
				}
				else
				{
					String message = getString(R.string.phone_number_empty);
					CommonUtil.showMessage(getActivity(), message);
				}
			}
		};

		mSendCode.setOnClickListener(sendCodeClickListener);
		
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Cancelling here keeps ticks from writing to the destroyed view's button; clearing the
		// field makes the next SetTimer build a fresh timer.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	private void SetTimer()
	{
		try
		{
			if (timer == null)
			{
				// Counts down Constants.SENT_INTERVAL_TIME milliseconds, ticking once a second.
				timer = new CountDownTimer(Constants.SENT_INTERVAL_TIME, 1000)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{
						// Integer division floors the remaining time, so 59,400 ms left shows as
						// (59).
						mSendCode.setText(getString(R.string.send_verification_code) + "(" + millisUntilFinished / 1000 + ")");
					}

					@Override
					public void onFinish()
					{
						mSendCode.setText(getString(R.string.send_verification_code));
						mSendCode.setEnabled(true);
					}
				};
			}
			// A detached fragment gets no countdown, since its ticks would call getString.
			if (this.isAdded())
			{
				timer.start();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
