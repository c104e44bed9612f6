/*
 * Stand-in for MSAL's result of a sign-in (see PublicClientApplication).
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
