/*
 * Stand-in for Google Play services' OnStateLoadedListener of the cloud-save API (Play services
 * are not served here).
 */
package com.google.android.gms.appstate;

public interface OnStateLoadedListener {
    void onStateLoaded(int statusCode, int stateKey, byte[] localData);

    void onStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);
}
