/*
 * Drives NPLocation against the shadow LocationManager: provider switches decide whether location
 * services count as enabled. startLocation registers an update listener, a simulated fix fills the
 * state and coordinates, and stopLocation removes the listener and resets them. Each step idles
 * the main looper, where the updates are delivered.
 */
package jp.torrevia.neptune.plugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NPLocationTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shadow of this activity's location manager, used to switch providers and feed fixes.
     */
    private final ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

    /** Location services off, then a fix from the one enabled provider reaches the getters; stop clears it. */
    @Test
    public void location() {
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both the GPS and network providers off, services count as disabled; turning GPS
        // back on is enough to enable them.
        assertFalse(NPLocation.isLocationServicesEnabled(activity));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(NPLocation.isLocationServicesEnabled(activity));
        NPLocation.startLocation(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // startLocation registers one listener; until a fix arrives, the state is 401 and not
        // finished.
        assertEquals(1, lm.getLocationUpdateListeners().size());
        assertFalse(NPLocation.getIsFinishGpsEnable());
        assertEquals(401, NPLocation.getGpsEnableState());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        // The simulated fix reaches the listener through the main looper.
        lm.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NPLocation.getIsFinishGpsEnable());
        assertEquals(200, NPLocation.getGpsEnableState());
        // Coordinates come back as the strings of the double values.
        assertEquals("35.5", NPLocation.getLatitude());
        assertEquals("139.25", NPLocation.getLongitude());

        NPLocation.stopLocation(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping resets the latitude to 0.0 and removes the listener.
        assertEquals("0.0", NPLocation.getLatitude());
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        // a second start, or the enabled check, while updates run: stop still removes them
        NPLocation.startLocation(activity);
        assertTrue(NPLocation.isLocationServicesEnabled(activity));
        // Two starts then one stop must leave no listener registered.
        NPLocation.startLocation(activity);
        NPLocation.stopLocation(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }
}
