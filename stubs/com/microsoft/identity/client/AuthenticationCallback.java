/*
 * Stand-in for MSAL's callback of an interactive sign-in (see PublicClientApplication).
 */
package com.microsoft.identity.client;

public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
