/*
 * Stand-in for the Google Play client library's login failure, which no reachable registry
 * serves. See MarketSession.
 */
package com.gc.android.market.api;

public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
