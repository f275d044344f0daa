/*
 * Collects the email and password for the verify step of the deletion wizard. The host activity
 * reads them through `getEmail` and `getPassword` while this page is visible. A true `THIRD_LOGIN`
 * argument hides the password row and relabels the page for email only. A toggle switches the
 * password field between hidden and shown text.
 */
package com.example.commondataprivacy.deleteAccount;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.commondataprivacy.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class DeleteAccountFragment2 extends Fragment
{
    EditText mEmailEdit;
    EditText mPasswordEdit;
    ToggleButton mLoginTg;

    public DeleteAccountFragment2()
    {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_delete_account_fragment2, container, false);
        initView(view);
        return view;
    }

    /**
     * Reads `THIRD_LOGIN` from the arguments bundle that `DeleteAccountActivity.gotoFragment2`
     * always sets before showing this page.
     */
    private void initView(View view)
    {
        mPasswordEdit = view.findViewById(R.id.delete_account_secret_edit);
        mEmailEdit = view.findViewById(R.id.delete_account_account_edit);
        mLoginTg = view.findViewById(R.id.delete_account_password_tg);

        mLoginTg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setPasswordVisibility(isChecked);
            }
        });

        TextView mTitle = view.findViewById(R.id.delete_account_fragment2_tv);
        boolean isThirdLogin = getArguments().getBoolean(DeleteAccountActivity.THIRD_LOGIN);
        if (isThirdLogin)
        {
            view.findViewById(R.id.login_password_edit_line).setVisibility(View.GONE);
            RelativeLayout relativeLayout = view.findViewById(R.id.delete_account_password_edit_group);
            relativeLayout.setVisibility(View.GONE);
            mEmailEdit.setHint(R.string.str_email_label);
            mTitle.setText(R.string.delete_account_fill_email);
        }
    }

    /**
     * Changing the input type can move the cursor and change the typeface, so after each switch
     * the cursor is put back at the end and the default typeface is restored.
     */
    private void setPasswordVisibility(boolean visible)
    {
        if (visible)
        {
            // show password
            mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mPasswordEdit.setSelection(mPasswordEdit.getText().length());
            mPasswordEdit.setTypeface(Typeface.DEFAULT);
        }
        else
        {
            // hide password
            mPasswordEdit.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordEdit.setSelection(mPasswordEdit.getText().length());
            mPasswordEdit.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Reads the field directly, so it only works after `onCreateView` has run; the activity calls
     * it only while this page is visible.
     */
    public String getPassword()
    {
        return mPasswordEdit.getText().toString();
    }

    public String getEmail()
    {
        return mEmailEdit.getText().toString();
    }

}
