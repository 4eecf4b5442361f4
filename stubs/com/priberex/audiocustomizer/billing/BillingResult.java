// Stand-in for the Play billing client's result of a billing call (response code and message).
package com.priberex.audiocustomizer.billing;

public class BillingResult {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_ALREADY_OWNED = 7;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != OK;
    }

    @Override
    public String toString() {
        return "BillingResult: " + response + " (" + message + ")";
    }
}
