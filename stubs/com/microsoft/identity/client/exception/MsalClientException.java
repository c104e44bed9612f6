/*
 * Stand-in for MSAL's MsalClientException: Microsoft's sign-in service can't be had here (see PublicClientApplication).
 */
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String message) {
        super(message);
    }
}
