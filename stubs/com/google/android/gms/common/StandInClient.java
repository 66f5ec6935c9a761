/*
 * Part of the stand-in for Google Play services (not served here): the connection of the games
 * and app-state stand-in clients. Connecting succeeds on the main thread unless connectError()
 * gives a failure, which goes to the OnConnectionFailedListener instead.
 */
package com.google.android.gms.common;

import android.os.Handler;
import android.os.Looper;

public abstract class StandInClient implements GooglePlayServicesClient {

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnecting;
    private boolean mConnected;

    protected StandInClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    /** The failure the next connection ends in, or null when it succeeds. */
    protected ConnectionResult connectError() {
        return null;
    }

    @Override
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        final ConnectionResult error = connectError();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return; // disconnected meanwhile
                }
                mConnecting = false;
                if (error == null) {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(error);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    protected void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
    }
}
