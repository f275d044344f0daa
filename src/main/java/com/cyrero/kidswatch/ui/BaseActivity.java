package com.cyrero.kidswatch.ui;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyrero.kidswatch.KidsWatchApp;

/**
 * The screens' base: an AppCompatActivity that holds the app's default account (null when
 * nobody is signed in).
 */
public class BaseActivity extends AppCompatActivity {

    protected Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = KidsWatchApp.getInstance().getDefaultAccount();
    }
}
