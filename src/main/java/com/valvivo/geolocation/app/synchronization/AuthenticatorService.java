/*
 * Exposes an AbstractAccountAuthenticator through a bound service: onCreate builds it and onBind
 * hands its binder to the account manager. Of the seven overridden methods, addAccount and
 * confirmCredentials return null, and the other five throw UnsupportedOperationException.
 */
package com.valvivo.geolocation.app.synchronization;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator of the sync account type, which Android needs before it accepts accounts of that
 * type. The accounts only carry the sync; they hold no credentials, so every request is refused.
 */
public class AuthenticatorService extends Service {

    /**
     * Set in onCreate, which Android runs before onBind, so onBind never sees null.
     */
    private AbstractAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AbstractAccountAuthenticator(this) {
            // Throws for property edits, so no settings screen exists for these accounts.
            public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
                throw new UnsupportedOperationException();
            }
            // Returns no result bundle and creates nothing; the sync account is added elsewhere.
            public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
                return null;
            }
            public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
                return null;
            }
            // No token is ever issued, since these accounts hold no credentials.
            public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
                throw new UnsupportedOperationException();
            }
            public String getAuthTokenLabel(String authTokenType) {
                throw new UnsupportedOperationException();
            }
            public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
                throw new UnsupportedOperationException();
            }
            public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
