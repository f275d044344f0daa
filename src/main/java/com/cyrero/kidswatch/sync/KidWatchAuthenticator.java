/*
 * Plugs the app's account type into the system account framework by extending
 * AbstractAccountAuthenticator. Every overridden callback either returns null or throws
 * UnsupportedOperationException, so no request routed through here creates an account, checks a
 * credential or issues a token.
 */
package com.cyrero.kidswatch.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator behind the app's account type. The app adds and removes its account itself
 * (CommonUtil.addAccount), so the system's account screens get nothing to do here.
 */
public class KidWatchAuthenticator extends AbstractAccountAuthenticator {

    public KidWatchAuthenticator(Context context) {
        // The context only goes to the base class; no state is kept here.
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Creates nothing and returns null, so a system-started add account request adds no
        // account.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // Throws, so no auth token can come from the account framework for this account type; the
        // server requests shown take their token from KidsWatchApp.getAccessToken instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
