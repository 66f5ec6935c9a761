/*
 * Stand-in for the Facebook Android SDK 3.23.1 FacebookException: the SDK's unchecked error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
