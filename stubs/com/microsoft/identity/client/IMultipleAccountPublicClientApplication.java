/*
 * Stand-in for MSAL's client application with several accounts (see PublicClientApplication).
 */
package com.microsoft.identity.client;

import android.app.Activity;

/**
 * Unlike MSAL's interface, this one lacks getAccount and removeAccount.
 */
public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void getAccounts(LoadAccountsCallback callback);

    void acquireToken(Activity activity, String[] scopes, String loginHint, AuthenticationCallback callback);

    void acquireTokenSilentAsync(String[] scopes, IAccount account, String authority, SilentAuthenticationCallback callback);
}
