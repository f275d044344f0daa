/*
 * Runs the password recovery flow as a three-step sequence of fragments in one container: choose a
 * recovery type, enter account details, then, for phone recovery only, enter a new password. mStep
 * mirrors the fragment back stack: transactionNextFragment pushes one entry and raises the step,
 * and onBackPressed pops one and lowers it, so the two must stay in step. Fragments share the
 * chosen type and an access token through the activity's getters and setters, and all three values
 * survive re-creation through the saved instance state. The finished dialog sends the user back to
 * the login screen.
 */
package com.cyrero.kidswatch.ui.User;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.kidswatch.R;

public class RetrievePasswordActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Values for mSelectType, set from outside through setSelectedType; only TYPE_PHONE unlocks
     * the third step.
     */
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_PHONE = 2;

    /**
     * Steps name the fragment currently in the container; they only move forward in
     * transactionNextFragment and back in onBackPressed.
     */
    private static final int STEP_SELECT = 1;
    private static final int STEP_INPUT_INFO = 2;
    private static final int STEP_INPUT_PASSWORD = 3;

    private Toolbar mToolbar;
    private ImageView mBackBtn;
    private RelativeLayout mProgress;
    private TextView mTitle;

    private ForgotInputNewFragment mInputNewFragment;
    private ForgotInputInfoFragment mInputFragment;

    private int mStep = STEP_SELECT;
    private int mSelectType = TYPE_EMAIL;
    /**
     * Holds a token handed between the recovery fragments through setAccessToken and
     * getAccessToken; it starts empty and is saved with the step and type.
     */
    private String mAccessToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);

        mToolbar = (Toolbar) findViewById(R.id.retrieve_password_toolbar);
        mToolbar.hideOverflowMenu();
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mBackBtn = (ImageView) findViewById(R.id.back_button);
        mBackBtn.setOnClickListener(this);
        mProgress = (RelativeLayout) findViewById(R.id.progress);
        mTitle = (TextView) findViewById(R.id.toolbar_title);

        // The fragment manager restores the fragments and back stack by itself, so only the step,
        // type and token are read back here. The toolbar title is reset because past the selection
        // step it should read find_password.
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt("step", STEP_SELECT);
            mSelectType = savedInstanceState.getInt("select_type", TYPE_EMAIL);
            mAccessToken = savedInstanceState.getString("access_token", "");
            if (mStep != STEP_SELECT) {
                mTitle.setText(R.string.find_password);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", mStep);
        outState.putInt("select_type", mSelectType);
        outState.putString("access_token", mAccessToken);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this activity.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Example: with the phone type, the first call goes from SELECT to INPUT_INFO and a second
     * call goes to INPUT_PASSWORD. With the email type, a call at INPUT_INFO falls into the else
     * branch and returns without committing anything. A third call in either flow does the same.
     * Each fragment is created once and reused if the step is entered again.
     */
    public void transactionNextFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        if (mStep == STEP_SELECT) {
            if (mInputFragment == null) {
                mInputFragment = new ForgotInputInfoFragment();
            }
            fragmentTransaction.replace(R.id.forgot_fragment_container, mInputFragment);
            mTitle.setText(R.string.find_password);
            mStep = STEP_INPUT_INFO;
        } else if (mStep == STEP_INPUT_INFO && mSelectType == TYPE_PHONE) {
            if (mInputNewFragment == null) {
                mInputNewFragment = new ForgotInputNewFragment();
            }
            fragmentTransaction.replace(R.id.forgot_fragment_container, mInputNewFragment);
            mStep = STEP_INPUT_PASSWORD;
        } else {
            return;
        }
        // One back-stack entry per step lets onBackPressed undo exactly one step; the step counter
        // depends on that match.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void setSelectedType(int s) {
        mSelectType = s;
    }

    public int getSelectedType() {
        return mSelectType;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call first pops the top back-stack entry, or finishes the activity at the
        // selection step, where mStep is left as it is. Then the step is lowered by one to match,
        // and the title goes back to forgot_password when the selection screen returns.
        super.onBackPressed();
        if (mStep == STEP_INPUT_PASSWORD) {
            mStep = STEP_INPUT_INFO;
        } else if (mStep == STEP_INPUT_INFO) {
            mStep = STEP_SELECT;
            mTitle.setText(R.string.forgot_password);
        }
    }

    /**
     * OK dismisses the dialog and goes back to the login screen, closing the recovery screens.
     */
    public void popUpFinishedDialog(String title, String desc) {
        // The dialog uses its own layout with no title bar; the title and description views reuse
        // ids from the delete-kid dialog layout.
        final Dialog sentPasswordDialog = new Dialog(this);
        sentPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sentPasswordDialog.setContentView(R.layout.dialog_sent_password);
        TextView titleTextView = (TextView) sentPasswordDialog.
                findViewById(R.id.delete_kid_title);
        titleTextView.setText(title);
        TextView descTextView = (TextView) sentPasswordDialog.
                findViewById(R.id.delete_kid_desc);
        descTextView.setText(desc);

        TextView okBtn = (TextView) sentPasswordDialog.findViewById(R.id.ok_button);

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sentPasswordDialog.dismiss();
                Intent intent = new Intent(RetrievePasswordActivity.this,
                        LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        sentPasswordDialog.show();
    }

    /**
     * Makes the progress overlay visible; hideProgress uses GONE, so the overlay takes no layout
     * space while hidden.
     */
    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(View.GONE);
    }
}
