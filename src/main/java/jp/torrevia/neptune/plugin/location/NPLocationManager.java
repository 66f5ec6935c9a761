/*
 * Tracks the device position through Android's LocationManager, using one listener for the GPS
 * provider and one for the network provider that both write the same shared fields. startLocation
 * resets the status and finished flag, refreshes which providers are enabled through
 * chkLocationService, then registers a listener for each enabled provider. The first non-null fix
 * from either listener sets the coordinates, marks success and sets the finished flag, and the
 * getters simply read those fields. stopLocation unregisters both listeners and zeroes the
 * coordinates.
 */
package jp.torrevia.neptune.plugin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import jp.torrevia.neptune.constants.NeptuneConstants;

public class NPLocationManager {
	public static final String TAG = NPLocationManager.class.getSimpleName();

    /**
     * Obtained lazily from the context by startLocation or chkLocationService, so the availability
     * check works before any start.
     */
    private LocationManager mLocationManager;
    /**
     * Coordinates stay 0 until a fix arrives and return to 0 after stop, so GetLatitude then
     * returns "0.0".
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    private boolean mIsFinished = false;
    private Context mContext;
    /**
     * Reset to failed on each start and set to success only by a listener receiving a non-null
     * fix.
     */
    private int mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_FAILED;

    //ネットワーク状態
    private boolean isNetworkSupported = false;
    //GPS状態
    private boolean isGpsSupported = false;

	public NPLocationManager(Context ctx){
		mContext = ctx;
	}

	public void startLocation(){
		// Cleared first so status and the finished flag reflect only fixes delivered after this
		// start.
		mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_FAILED;
		mIsFinished = false;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Refreshes isGpsSupported and isNetworkSupported, which decide the registrations below;
		// if both are false nothing is registered and the status stays failed.
		chkLocationService();

		if(isGpsSupported){
			// A minimum time of 0 ms and distance of 0 m asks for every update; callbacks arrive
			// on the calling thread's looper.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, locationGpsListener);
		}
		if(isNetworkSupported){
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0F, locationNetworkListener);
		}
	}

	public void stopLocation(){
		Log.i(TAG, "stopLocation");

	    if ( mLocationManager != null ) {
	        // Both listeners are removed whichever providers were actually registered.
	        mLocationManager.removeUpdates(locationGpsListener);
	        mLocationManager.removeUpdates(locationNetworkListener);
	    }
	    // Only the coordinates are reset; mGpsEnableStatus and mIsFinished keep the values from
	    // the last run.
	    mLatitude = 0;
    	mLongitude = 0;
	}

	public String GetLatitude() {
        // Double.toString gives forms such as "35.6895", or scientific notation for very small
        // magnitudes such as "1.0E-4".
        return Double.toString(mLatitude);
    }

	public String GetLongitude() {
        return Double.toString(mLongitude);
    }

	public int getGpsEnableState() {
		return mGpsEnableStatus;
	}

	public boolean getIsFinishGpsEnable() {
		return mIsFinished;
	}

	/**
	 * GPS機能が有効かの判定
	 */
	public boolean chkLocationService() {
		Log.i(TAG, "chkLocationService");
	    if(mLocationManager == null) {
	        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	    }
	    // The flags are stored as a side effect so startLocation can reuse them; the method
	    // returns true if either provider is enabled.
	    isNetworkSupported = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    isGpsSupported = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    //どれかが有効だったらtrue
	    if(isNetworkSupported == true || isGpsSupported == true) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}

    /**
     * Only onLocationChanged does anything; provider and status callbacks are ignored.
     */
    private LocationListener locationGpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationGpsChanged");
            // A null location is ignored, leaving earlier values in place.
            if ( location != null ) {
            	mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_SUCCESS;
            	mIsFinished = true;
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                Log.i(TAG, Double.toString(mLatitude));
                Log.i(TAG, Double.toString(mLongitude));
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Same handling as the GPS listener, so whichever provider reports last supplies the shared
     * coordinates.
     */
    private LocationListener locationNetworkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationNetworkChanged");
            if ( location != null ) {
            	mGpsEnableStatus = NeptuneConstants.LOCATION_RETRIEVE_SUCCESS;
            	mIsFinished = true;
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                Log.i(TAG, Double.toString(mLatitude));
                Log.i(TAG, Double.toString(mLongitude));
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
