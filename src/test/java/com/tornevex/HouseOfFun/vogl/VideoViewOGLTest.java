/*
 * Tests the in-game video views on Robolectric. The engine's static calls create a view on the
 * main layout, which builds a MediaPlayer on the UI thread, and the tests check the engine
 * notifications recorded for it. ShadowMediaPlayer plays from scripted media info, so each media
 * event happens only when the test moves the main looper's clock, and every test mixes engine
 * calls with idleMainLooper steps. Players are collected in creation order through a create
 * listener, and views are found by scanning the main layout. Ids 0 to 99 are deleted after each
 * test because views outlive it in static state.
 */
package com.tornevex.HouseOfFun.vogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.tornevex.HouseOfFun.HOFActivity;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The engine's in-game video (HOFActivity.CreateVideoViewOGL, VideoViewOGL.SetVolume/SetPause, DeleteVOGLView). */
@RunWith(RobolectricTestRunner.class)
public class VideoViewOGLTest {
    /**
     * Filled by the create listener registered in launch, in creation order, so index 0 is the
     * first player any view made in this test; a fresh list per test instance.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private String video;
    private ActivityController<HOFActivity> controller;

    @Before
    public void launch() throws Exception {
        // Frames only as the test moves the clock: a free-running vsync would race it past the media events
        ShadowChoreographer.setPaused(true);
        controller = AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity activity = controller.get();
        // The media file the engine names: 2 s long, ready 50 ms after preparing starts
        video = new File(activity.getFilesDir(), "intro.mp4").getPath();
        // Registered after launch but before any create, so the player finds this info when the
        // view sets the path as its data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(2000, 50));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void deleteAll() {
        // Deleting a free id is harmless here; idling afterwards lets the removals posted to the
        // UI thread finish before the next test.
        for (int id = 0; id < 100; id++) HOFActivity.DeleteVOGLView(id);
        ShadowLooper.idleMainLooper();
    }

    /** The decoder reports the video's size, as the native player does. */
    private static void videoSize(MediaPlayer mp, int w, int h) {
        // Reads the private listener field the view set on the player and fires it by hand,
        // because the shadow never reports a video size itself.
        MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        l.onVideoSizeChanged(mp, w, h);
    }

    @Test
    public void engineCreatesVideoThatPlaysIntoTheViewsSurfaceAndReportsBack() {
        // The third argument is the id the engine's notifications carry (3 in the assertions
        // below); the returned id is the one the static setters take.
        int id = HOFActivity.CreateVideoViewOGL(video, 9, 3, 0, 0, 320, 180);
        // The view and its player are built on the UI thread, so players is empty until this idle.
        ShadowLooper.idleMainLooper();
        MediaPlayer mp = players.get(0);
        // Moving the clock the 50 ms preparation delay makes the player prepared, and the view
        // then starts it.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("[notifyVideoStarted 3]", Engine.calls("notifyVideoStarted").toString());
        assertTrue(mp.isPlaying());
        videoSize(mp, 640, 360);
        // The ratio is width over height: 640 / 360 = 1.7777778.
        assertEquals("[SetVideoAspectRatio 3 1.7777778]", Engine.calls("SetVideoAspectRatio").toString());

        assertTrue(VideoViewOGL.SetVolume(id, 0.5f));
        // Volume is mapped on a log scale: 0.5 gives 1 - ln 50 / ln 100 = 1 - 3.912 / 4.605 ≈
        // 0.1505.
        assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(mp).getLeftVolume(), 1e-6);
        VideoViewOGL.SetPause(id, true);
        assertFalse(mp.isPlaying());
        VideoViewOGL.SetPause(id, false);
        assertTrue(mp.isPlaying());

        // Pausing and resuming took no clock time, so 2000 ms more runs the 2 s clip to its end
        // exactly once.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("[notifyVideoEnded 3]", Engine.calls("notifyVideoEnded").toString());
        assertEquals(0, Engine.count("notifyVideoError"));

        HOFActivity.DeleteVOGLView(id);
        ShadowLooper.idleMainLooper();
        // Deleting the view releases its player, and the freed id no longer accepts a volume.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertFalse(VideoViewOGL.SetVolume(id, 0.5f));

        // A file the decoder fails on half a second in
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 50);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video + ".bad"), broken);
        // Native id 4 separates this player's error from the first one's events, which used 3.
        HOFActivity.CreateVideoViewOGL(video + ".bad", 9, 4, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // 50 ms to prepare, then 500 ms of playback reach the scheduled error offset.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("[notifyVideoError 4]", Engine.calls("notifyVideoError").toString());
    }

    @Test
    public void aFileThePlayerCannotOpenIsReportedToTheEngine() {
        // setDataSource throws for this path, so the error is reported with no clock advance
        // beyond the one idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video + ".gone"), new IOException("no such file"));
        HOFActivity.CreateVideoViewOGL(video + ".gone", 9, 5, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        assertEquals("[notifyVideoError 5]", Engine.calls("notifyVideoError").toString());
    }

    @Test
    public void leavingTheGameWhileTheVideoLoadsHoldsItUntilTheGameIsBack() {
        HOFActivity.CreateVideoViewOGL(video, 9, 3, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        // The activity pauses before the 50 ms preparation ends, so the prepared player must not
        // be started.
        controller.pause();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertFalse(players.get(0).isPlaying());
        controller.resume();
        // After resume, playback begins, and 1000 ms is well inside the 2 s clip, so it is still
        // playing.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void theEnginesPauseAndTheGamesPauseTakeTurns() {
        int id = HOFActivity.CreateVideoViewOGL(video, 9, 3, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        MediaPlayer mp = players.get(0);
        // The engine pauses the video, the player leaves and comes back, the engine plays it on
        VideoViewOGL.SetPause(id, true);
        controller.pause();
        controller.resume();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The engine's pause survives the activity's pause and resume: resuming the game does not
        // restart a video the engine paused.
        assertFalse(mp.isPlaying());
        VideoViewOGL.SetPause(id, false);
        assertTrue(mp.isPlaying());
        // Leaving the game again pauses it
        controller.pause();
        assertFalse(mp.isPlaying());
    }

    /**
     * Scans from the last child, so it returns the video view added most recently, or null when
     * there is none.
     */
    private static VideoViewOGL newestVideo() {
        RelativeLayout main = HOFActivity.GetMainLayout();
        for (int i = main.getChildCount() - 1; i >= 0; i--) {
            if (main.getChildAt(i) instanceof VideoViewOGL) return (VideoViewOGL) main.getChildAt(i);
        }
        return null;
    }

    /** The surface the view handed to its player. */
    private static Surface playerSurface() {
        // Reads the view's private surface field, which holds the Surface given to its player.
        return ReflectionHelpers.getField(newestVideo(), "mCurrentSurface");
    }

    @Test
    public void zeroCopyWhereTheDeviceHasItElseFramesAreReadBackAndUploadedToTheTexture() throws Exception {
        VOGLManager vogl = HOFActivity.GetVOGLManager();
        // The renderer's surface-created event probes the device for the zero-copy path
        Engine.answer("nativeProbe", true);
        // The probe answer is read when this surface-created event runs, so it must be set first;
        // each later view follows the latest probe.
        vogl.onSurfaceCreatedVOGL();
        HOFActivity.CreateVideoViewOGL(video, 9, 3, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        // With zero copy, the player's surface is not built on a SurfaceTexture.
        assertNull(shadowOf(playerSurface()).getSurfaceTexture());

        Engine.answer("nativeProbe", false);
        vogl.onSurfaceCreatedVOGL();
        HOFActivity.CreateVideoViewOGL(video, 11, 4, 0, 0, 320, 180);
        ShadowLooper.idleMainLooper();
        // Without zero copy, the player decodes into a SurfaceTexture, which the test can then
        // signal.
        SurfaceTexture decoded = shadowOf(playerSurface()).getSurfaceTexture();
        // The decoder queues a frame; the renderer's next frames upload it once it is read back
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(decoded)));
        // Polls up to 200 rounds of 10 ms (about 2 s), each sleeping and then drawing one renderer
        // frame, and stops at the first recorded upload; the assertion then requires exactly one.
        for (int i = 0; i < 200 && Engine.count("nativeUpload") == 0; i++) {
            Thread.sleep(10);
            vogl.onDrawFrameVOGL();
        }
        // Texture 11, the view's 320×180 size, 1280 (which is 320 × 4), then native id 4.
        assertEquals("[nativeUpload 11 320 180 1280 4]", Engine.calls("nativeUpload").toString());
        assertEquals(0, Engine.count("notifyVideoError"));
    }
}
