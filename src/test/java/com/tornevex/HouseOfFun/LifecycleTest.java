/*
 * Checks, on a launched activity, the order in which the engine gets lifecycle, focus, back and
 * menu calls. Engine.reset() after launch drops the launch's own calls. lifecycleCalls() keeps
 * only calls whose first word is in LIFECYCLE, so other traffic such as renders never affects the
 * order compared.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The activity's lifecycle, focus and the back and menu keys reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Matched on the call's first word; the call is kept whole, with its arguments, so
     * "nativeStart false" is compared as written.
     */
    private static final List<String> LIFECYCLE = Arrays.asList("nativePause", "nativeResume", "nativeStop", "nativeStart",
            "nativeFocusChanged", "nativeOnBack", "nativeOpenPopUpMenu");

    private static List<String> lifecycleCalls() {
        List<String> out = new ArrayList<>();
        for (String call : Engine.all()) {
            if (LIFECYCLE.contains(call.split(" ")[0])) out.add(call);
        }
        return out;
    }

    @Test
    public void pauseStopRestartResumeAndFocusReachTheEngine() throws Exception {
        ActivityController<HOFActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        Engine.reset();
        controller.pause();
        AndroidHost.frame();
        controller.stop();
        AndroidHost.frame();
        controller.restart().resume();
        AndroidHost.frame();
        controller.windowFocusChanged(false);
        AndroidHost.frame();
        controller.windowFocusChanged(true);
        AndroidHost.frame();
        // A restart arrives as "nativeStart false". Losing focus sends the focus call and then
        // nativePause, and regaining focus sends the focus call and then nativeResume, so focus
        // drives pause and resume as well as the lifecycle does.
        assertEquals(Arrays.asList("nativePause", "nativeStop", "nativeStart false", "nativeResume",
                "nativeFocusChanged false", "nativePause", "nativeFocusChanged true", "nativeResume"), lifecycleCalls());
    }

    /**
     * Down then up, then a frame, so the engine calls the press queued have been made before the
     * next press.
     */
    private static void press(HOFActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AndroidHost.frame();
    }

    @Test
    public void backAndMenuKeys() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        Engine.reset();
        press(activity, KeyEvent.KEYCODE_BACK);
        // The menu opens over the lobby and the game, not over other scenes.
        press(activity, KeyEvent.KEYCODE_MENU);
        Engine.answer("nativeGetTopScene", "CGameScene");
        press(activity, KeyEvent.KEYCODE_MENU);
        Engine.answer("nativeGetTopScene", "CLoading");
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(Arrays.asList("nativeOnBack", "nativeOpenPopUpMenu", "nativeOpenPopUpMenu"), lifecycleCalls());
        assertEquals(3, Engine.count("nativeGetTopScene"));
    }
}
