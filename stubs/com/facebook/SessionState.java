/*
 * Stand-in for the Facebook Android SDK 3.23.1 SessionState: the states the Session stand-in
 * goes through.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
