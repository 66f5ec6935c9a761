/*
 * Stand-in for the Facebook Android SDK 3.23.1 Session (com.facebook:facebook-android-sdk), whose
 * login needs Facebook's app or servers. Plain: a login with the UI allowed opens a new active
 * session at once with a new access token and the asked permissions; without the UI there is no
 * cached token, so nothing opens. A closed session stays closed. This stand-in starts no login
 * activity, so onActivityResult finds no result of its own.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session implements Serializable {

    /** Told of every state change of a session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession = null;

    private SessionState state = SessionState.CREATED;
    private String accessToken = "";
    private List<String> permissions = Collections.emptyList();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private Session() {
    }

    public static final Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        if (!allowLoginUI) {
            // No token is cached in this stand-in.
            return null;
        }
        Session session = new Session();
        activeSession = session;
        if (callback != null) {
            session.callbacks.add(callback);
        }
        session.setState(SessionState.OPENING);
        // The user signs in at once and grants what was asked.
        session.accessToken = "token-" + UUID.randomUUID();
        session.permissions = Collections.unmodifiableList(
                new ArrayList<String>(permissions == null ? Collections.<String>emptyList() : permissions));
        session.setState(SessionState.OPENED);
        return session;
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        if (state.isClosed()) {
            return;
        }
        accessToken = "";
        permissions = Collections.emptyList();
        setState(SessionState.CLOSED);
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return permissions;
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
