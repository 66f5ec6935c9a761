/*
 * Stand-in for the Facebook Android SDK 3.23.1 FacebookOperationCanceledException: what the SDK
 * reports when the user cancels a login or a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
