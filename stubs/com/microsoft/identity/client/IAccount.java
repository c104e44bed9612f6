/*
 * Stand-in for MSAL's signed-in account (see PublicClientApplication).
 */
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();

    String getAuthority();
}
