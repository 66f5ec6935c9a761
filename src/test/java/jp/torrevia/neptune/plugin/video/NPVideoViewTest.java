/*
 * Checks NPVideoView.playVideo on a bare activity's content view, with four calls in a row that
 * share one activity and one file. A missing file ends at once and adds no view. An existing file
 * adds a container holding the VideoView and ends when playback completes. A true second argument
 * also adds a second container with a skip button, unless the last argument is null. Each finish
 * must leave the content empty, since the next call's child indices assume it.
 */
package jp.torrevia.neptune.plugin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NPVideoViewTest {

    /** A missing file finishes at once; a playing file finishes on completion and on the skip button. */
    @Test
    public void playVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set so that any code reading UnityPlayer.currentActivity finds this activity.
        UnityPlayer.currentActivity = activity;
        ViewGroup content = activity.findViewById(android.R.id.content);
        NPVideoView.playVideo(new File(activity.getCacheDir(), "missing.mp4").getPath(), true, true, activity, activity);
        // Runs what playVideo queued on the main looper; the checks below depend on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NPVideoView.getIsPlayFinished());
        assertEquals(0, content.getChildCount());

        File movie = new File(activity.getCacheDir(), "movie.mp4");
        // An empty file is enough: only the path, the views and the listener calls are checked.
        assertTrue(movie.createNewFile());
        NPVideoView.playVideo(movie.getPath(), false, false, activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NPVideoView.getIsPlayFinished());
        assertEquals(1, content.getChildCount());
        VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
        // Calling the prepared listener by hand starts playback, as the START state shows.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // The completion listener is given null, and finishing still works without a player
        // object.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(NPVideoView.getIsPlayFinished());
        assertEquals(0, content.getChildCount());

        NPVideoView.playVideo(movie.getPath(), true, false, activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NPVideoView.getIsPlayFinished());
        video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The skip button is the first child of the second container.
        ImageButton skip = (ImageButton) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertTrue(skip.performClick());
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertTrue(NPVideoView.getIsPlayFinished());
        assertEquals(0, content.getChildCount());

        // with no context for the skip button the video still plays to its end
        NPVideoView.playVideo(movie.getPath(), true, false, activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(NPVideoView.getIsPlayFinished());
    }
}
