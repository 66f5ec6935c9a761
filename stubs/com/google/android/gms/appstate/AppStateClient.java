/*
 * Stand-in for Google Play services' AppStateClient, the cloud-save API (Play services are not
 * served here). Connecting succeeds; each state key keeps its bytes in memory for the run, and
 * null data deletes the key. Results come back on the main thread with status 0.
 */
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.StandInClient;

import java.util.HashMap;
import java.util.Map;

public final class AppStateClient extends StandInClient {

    public static final int STATUS_OK = 0;

    private static final Map<Integer, byte[]> sStates = new HashMap<Integer, byte[]>();

    private AppStateClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(callbacks, failedListener);
    }

    public static final class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public AppStateClient create() {
            return new AppStateClient(mCallbacks, mFailedListener);
        }
    }

    /** Saves the bytes under the key; null deletes the key. */
    public void updateState(int stateKey, byte[] data) {
        checkConnected();
        if (data == null) {
            sStates.remove(stateKey);
        } else {
            sStates.put(stateKey, data.clone());
        }
    }

    /** Hands the key's bytes (null when it holds none) to the listener. */
    public void loadState(OnStateLoadedListener listener, int stateKey) {
        checkConnected();
        byte[] data = sStates.get(stateKey);
        deliver(listener, stateKey, data == null ? null : data.clone());
    }

    /** Keeps the resolved bytes for the key and hands them to the listener. */
    public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion,
            byte[] resolvedData) {
        updateState(stateKey, resolvedData);
        deliver(listener, stateKey, resolvedData);
    }

    private void deliver(final OnStateLoadedListener listener, final int stateKey, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateLoaded(STATUS_OK, stateKey, data);
            }
        });
    }
}
