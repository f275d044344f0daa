/*
 * Hosts a single digit-only field for an emergency number. A value or length limit given before
 * the view exists is stored and applied in onCreateView, while later ones go straight to the
 * field. getNumber reads the field itself, so it needs the view to have been created.
 */
package com.cyrero.kidswatch.ui.FamilyNumbers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.common.RegexTextWatcher;

public class EmergencyEditFragment extends Fragment {

    private String mStrNumber = "";
    private EditText mNumber = null;
    InputFilter[] mFilters = null;

    public void setNumber(String strNumber) {

        mStrNumber = strNumber;
        if( mNumber != null ){
            mNumber.setText( mStrNumber );
        }
    }

    /**
     * Throws NullPointerException if called before onCreateView, since mNumber is only assigned
     * there.
     */
    public String getNumber() {

        mStrNumber = mNumber.getText().toString();
        return mStrNumber;
    }

    /**
     * Replaces any earlier limit with a single LengthFilter; the same array is applied again if
     * the view is recreated.
     */
    public void setEditMaxLength( int nMaxLength ) {
        mFilters = new InputFilter[1];
        mFilters[0] = new InputFilter.LengthFilter( nMaxLength );

        if( mNumber != null )
            mNumber.setFilters( mFilters );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_edit_emergency_number, container, false);
        mNumber = (EditText)fragment.findViewById(R.id.emergency_edit_value );
        // The pattern allows up to 12 digits and nothing else.
        mNumber.addTextChangedListener(new RegexTextWatcher("[0-9]{0,12}",mNumber));

        // The focus listener that hides the keyboard is attached only when the stored number is
        // non-null, so after setNumber(null) leaving the field does not hide the keyboard.
        if( mStrNumber != null ) {
            mNumber.setText( mStrNumber );
            mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        hideSoftInput();
                    }
                }
            });
        }
        if( mFilters != null )
            mNumber.setFilters( mFilters );

        return fragment;
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNumber.getWindowToken(), 0);
    }
}
