// Stand-in for firebase-auth's com.google.firebase.auth.FirebaseAuthInvalidUserException (firebase-auth is not
// served): the stand-in chat SDK (co.omarhaj) fails a sign-in with it when no account has the given e-mail
// (error code "ERROR_USER_NOT_FOUND").
package com.google.firebase.auth;

/**
 * Unlike firebase-auth's class, this one extends Exception rather than FirebaseAuthException.
 */
public class FirebaseAuthInvalidUserException extends Exception {
    private final String errorCode;

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
