/*
 * Stand-in for MSAL's MsalException: Microsoft's sign-in service can't be had here (see PublicClientApplication).
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
