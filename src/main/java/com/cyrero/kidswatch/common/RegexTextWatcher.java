/*
 * Snapshots the text before each edit and restores it when the edited whole text fails the
 * pattern, moving the cursor back by the length the edit added.
 */
package com.cyrero.kidswatch.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an input matching a pattern: an edit after which the whole text no longer matches is
 * undone.
 */
public class RegexTextWatcher implements TextWatcher {
    private final String mRegex;
    private final EditText mEditText;
    private String mBefore = "";

    public RegexTextWatcher(String regex, EditText editText) {
        mRegex = regex;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mBefore = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!s.toString().matches(mRegex)) {
            // Example: the text is "12" and typing "a" at the end gives "12a" with the cursor at
            // 3; 3 - (3 - 2) = 2, which puts the cursor after "12".
            int cursor = Math.min(Math.max(mEditText.getSelectionStart() - (s.length() - mBefore.length()), 0), mBefore.length());
            // Detaching the watcher keeps setText from re-entering these callbacks and overwriting
            // mBefore while the undo is under way.
            mEditText.removeTextChangedListener(this);
            mEditText.setText(mBefore);
            mEditText.setSelection(cursor);
            mEditText.addTextChangedListener(this);
        }
    }
}
