/*
 * Checks the device facts NPDevice returns, its alert popup, and the mail chooser NPMail starts,
 * all against Robolectric shadow services. The ja-rJP qualifier sets the locale that the currency
 * code comes from. Each shadow (environment, connectivity, dialog) is set up before the matching
 * getter is read.
 */
package jp.torrevia.neptune.plugin.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import jp.torrevia.neptune.plugin.mail.NPMail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class NPDeviceTest {

    /**
     * A field initializer, so every test method gets its own resumed activity, as JUnit makes a
     * new instance per method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The device facts Unity reads. */
    @Test
    public void deviceFacts() {
        assertEquals(Build.VERSION.RELEASE, NPDevice.getDeviceOSVersion());
        // Free space comes back as a whole number followed by ".0", for internal and external
        // storage alike.
        assertTrue(NPDevice.getFreeStorageSpace().matches("\\d+\\.0"));
        assertTrue(NPDevice.getFreeStorageSpaceForSDCard().matches("\\d+\\.0"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NPDevice.getIsSDCardEnable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only media does not count as an enabled SD card; only MEDIA_MOUNTED does.
        assertFalse(NPDevice.getIsSDCardEnable());
        // Version name and code come from the manifest of the app as built for tests.
        assertEquals("1.0", NPDevice.getVersion(activity));
        assertEquals(1, NPDevice.getVersionCode(activity));
        assertEquals(Build.BRAND + "_" + Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.ID, NPDevice.getPlatform());
        // The JP region from the qualifier gives the yen code.
        assertEquals("JPY", NPDevice.getCurrencyCode(activity));

        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Each case reads "expected mobileState wifiState"; p[1 + type] picks the right state
        // because TYPE_MOBILE is 0 and TYPE_WIFI is 1. Connected Wi-Fi gives 2, mobile alone
        // connected gives 1, and neither connected gives 0.
        for (String c : new String[] {"2 CONNECTED CONNECTED", "1 CONNECTED DISCONNECTED", "0 CONNECTING DISCONNECTED"}) {
            String[] p = c.split(" ");
            for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE, type, 0, true,
                        NetworkInfo.State.valueOf(p[1 + type])));
            }
            assertEquals(Integer.parseInt(p[0]), NPDevice.getConnectStatus(activity));
        }
        // a Wi-Fi-only device has no mobile network
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile entry and Wi-Fi still disconnected from the last case, the status is 0
        // rather than an error.
        assertEquals(0, NPDevice.getConnectStatus(activity));
    }

    /** Popup shows an alert with the title and message; the cancel key value is kept for Unity. */
    @Test
    public void popupAndCancelKey() {
        NPDevice.popup(activity, "Title", "Message");
        // The dialog is shown through the main looper, so the looper is idled before looking.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        NPDevice.setIsCancelKey(1);
        assertEquals(1, NPDevice.getIsCancelKey());
    }

    /** The mailer chooser carries the address and the URL-decoded subject and body. */
    @Test
    public void mailChooser() {
        // Subject and body are URL-encoded: "+" turns into a space, %21 into "!", the UTF-8
        // escapes into the characters asserted below and %26 into "&".
        NPMail.getMailer(activity, "user@example.com", "Hello+world%21", "%E3%81%93%E3%82%93+a%26b");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:user@example.com", mail.getDataString());
        assertEquals("Hello world!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("こん a&b", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
