/*
 * Stand-in for Google Play in-app billing (a billing service that can't be had here): the outcome
 * of a billing operation. IabHelper only ever reports failures with it.
 */
package com.weltario.extremspeedup.utils.googleplayutils;

public class IabResult {
    private int response;
    private String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
