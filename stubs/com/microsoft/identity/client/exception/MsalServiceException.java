/*
 * Stand-in for MSAL's MsalServiceException: Microsoft's sign-in service can't be had here (see PublicClientApplication).
 */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String message) {
        super(message);
    }
}
