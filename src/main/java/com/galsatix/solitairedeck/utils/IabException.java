/*
 * Checked exception for a failed billing step; the constructors pack the response code and message
 * into an IabResult that getResult returns.
 */
package com.galsatix.solitairedeck.utils;

/**
 * Failure of an in-app billing operation, carrying its IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
