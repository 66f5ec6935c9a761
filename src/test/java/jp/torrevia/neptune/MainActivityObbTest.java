/*
 * Robolectric tests of the expansion-file flow through MainActivity.startDownloadObb and
 * NPObbDownloaderActivity. A DownloadManager shadow records requests without network access; the
 * tests set each request's size, progress and status by hand and send the completion broadcast
 * themselves. Messages sent to Unity appear in the log under the "Unity" tag in the form
 * object.method(argument), and that log is how setup and gallery results are detected. The
 * downloader's panel views are checked by child index. The last test sends a gallery pick through
 * MainActivity.onActivityResult.
 */
package jp.torrevia.neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import jp.torrevia.neptune.constants.NeptuneConstants;
import jp.torrevia.neptune.utils.NPObbDownloaderActivity;
import jp.torrevia.neptune.utils.NPResource;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Installs the Downloads shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityObbTest.Downloads.class)
public class MainActivityObbTest {

    /**
     * Robolectric's download manager, plus what Android's does: the size is -1 until known, getInt
     * reads the size columns, and a query takes a moment (the progress thread polls without pause).
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * The size is set to -1 before the request is handed on, so progress code sees an unknown
         * size until a test sets one.
         */
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // 10,000,000 nanoseconds, that is 10 ms per query.
            LockSupport.parkNanos(10000000L);
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Status stays an int column; every other column is read as a long and
                    // narrowed, so a total size of 100 comes back as 100 from getInt.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * The same file name is used in the download URL, in the Downloads folder and in the final obb
     * folder.
     */
    private static final String OBB = "main.1.jp.torrevia.neptune.obb";
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh, fully set-up
     * MainActivity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/jp.torrevia.neptune/" + OBB);
    private NPObbDownloaderActivity downloader;

    @After
    public void stopProgressThread() {
        // Only tests that started a download have a downloader to finish.
        if (downloader != null) {
            downloader.finish();
        }
    }

    /**
     * True once any Unity message ObbManager.OnObbSetuped() has been logged in the current test.
     */
    private static boolean obbSetuped() {
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("ObbManager.OnObbSetuped()"));
    }

    private DownloadManager.Request startDownload() {
        // startDownloadObb starts NPObbDownloaderActivity with an intent, and the downloader is
        // then built and set up from that same intent.
        main.startDownloadObb("http://127.0.0.1:1/");
        downloader = Robolectric.buildActivity(NPObbDownloaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return request();
    }

    private DownloadManager.Request request() {
        // Looks up the request the downloader enqueued, using the id it exposes.
        return shadowOf((DownloadManager) downloader.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(downloader.getDownloadId());
    }

    /**
     * Sets the status on the recorded request and broadcasts completion, then idles the main
     * looper so the receiver runs before the test asserts.
     */
    private void complete(int status) {
        shadowOf(request()).setStatus(status);
        downloader.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests address the panel's children by index. While downloading, 1 and 2 show digit images
     * and 3 is the progress bar; after a failure, 0 is the Retry button.
     */
    private ViewGroup panel() {
        return (ViewGroup) ((ViewGroup) downloader.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Object digit(int n) {
        // Drawables loaded for the same resource share a constant state, so assertSame can match a
        // digit image.
        return downloader.getResources().getDrawable(NPResource.getResourceId("num" + n, "drawable")).getConstantState();
    }

    /** A file already in place is reported without a download. */
    @Test
    public void existingObb() throws Exception {
        // Writing the file first makes startDownloadObb report setup without starting any
        // activity.
        FileUtils.writeStringToFile(obb, "obb data", "UTF-8");
        main.startDownloadObb("http://127.0.0.1:1/");
        assertTrue(obbSetuped());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A missing file is downloaded with progress digits, moved into Android/obb/<package>/ and reported. */
    @Test
    public void downloadsMissingObb() throws Exception {
        DownloadManager.Request request = startDownload();
        // The server URL gets asset/android/Obb/ and the file name appended.
        assertEquals("http://127.0.0.1:1/asset/android/Obb/" + OBB, shadowOf(request).getUri().toString());
        ProgressBar bar = (ProgressBar) panel().getChildAt(3);
        // 42 of 100 bytes should show as bar progress 42 and as the digit images 4 and 2.
        shadowOf(request).setTotalSize(100);
        shadowOf(request).setBytesSoFar(42);
        // The progress thread updates the bar asynchronously, so the test polls up to about 10
        // seconds.
        for (int i = 0; i < 200 && bar.getProgress() != 42; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(42, bar.getProgress());
        assertSame(digit(4), panel().getChildAt(1).getBackground().getConstantState());
        assertSame(digit(2), panel().getChildAt(2).getBackground().getConstantState());

        File downloaded = new File(downloader.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), OBB);
        // Puts a finished file in the app's Downloads folder; success must move it into the obb
        // folder.
        FileUtils.writeStringToFile(downloaded, "obb data", "UTF-8");
        assertFalse(obbSetuped());
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("obb data", FileUtils.readFileToString(obb, "UTF-8"));
        assertFalse(downloaded.exists());
        assertTrue(obbSetuped());
        assertTrue(downloader.isFinishing());
    }

    /** A failed download, or a finished one that can't be moved, shows the Retry panel; Retry starts again. */
    @Test
    public void failedDownloadShowsRetry() {
        startDownload();
        complete(DownloadManager.STATUS_FAILED);
        Button retry = (Button) panel().getChildAt(0);
        assertEquals("Retry", retry.getText().toString());
        // performClick returns true only when a click listener ran. Afterwards the panel shows a
        // progress bar again.
        assertTrue(retry.performClick());
        assertTrue(panel().getChildAt(3) instanceof ProgressBar);

        // Retitles the request to a name with no file behind it, so a successful completion has
        // nothing to move and shows Retry again.
        request().setTitle("unwritten.obb");
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Retry", ((Button) panel().getChildAt(0)).getText().toString());
        assertFalse(downloader.isFinishing());
        assertFalse(obbSetuped());
    }

    /** A gallery pick reaches _gallaryReceiver with the image URI; a cancelled pick sends nothing. */
    @Test
    public void galleryResult() {
        main.onActivityResult(NeptuneConstants.RC_SELECT_GALLARY, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // sent counts the Unity messages after the pick; the cancelled pick must not add another.
        int sent = ShadowLog.getLogsForTag("Unity").size();
        assertEquals("_gallaryReceiver.receiver(content://media/7)", ShadowLog.getLogsForTag("Unity").get(sent - 1).msg);
        main.onActivityResult(NeptuneConstants.RC_SELECT_GALLARY, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://media/8")));
        assertEquals(sent, ShadowLog.getLogsForTag("Unity").size());
    }
}
