/*
 * Launches the game and covers part of its window with a simulated soft keyboard, checking
 * Device.GetKeyboardHeight as a share of the display height and the OnKeyboardAction calls the
 * engine receives. Only changes that differ from the last one and are large enough reach the
 * engine.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.View;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The soft keyboard showing and hiding reaches the engine with the height left visible. */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    @Test
    public void keyboardShownResizedAndHidden() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        View window = activity.getWindow().getDecorView();
        int height = window.getHeight();
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        AndroidHost.softKeyboard(window, height / 2);
        // For a window of 800 and a display 800 tall, covering 400 gives 400 / 800 = 0.5.
        assertEquals((float) (height / 2) / display.y, Device.GetKeyboardHeight(), 0.0001f);   // the share it covers
        // Repeating the same height produces no new engine call, so five keyboard changes yield
        // three calls.
        AndroidHost.softKeyboard(window, height / 2);
        AndroidHost.softKeyboard(window, height / 2 + 10);
        AndroidHost.softKeyboard(window, 0);
        // A bar-sized change is no keyboard.
        AndroidHost.softKeyboard(window, height / 10);
        // Each call's second value is the height left visible: with height 800, 800 - 400 = 400,
        // then 390, and 0.0 once hidden.
        assertEquals(Arrays.asList("OnKeyboardAction 0.0 " + (float) (height - height / 2),
                "OnKeyboardAction 0.0 " + (float) (height - height / 2 - 10), "OnKeyboardAction 0.0 0.0"),
                Engine.calls("OnKeyboardAction"));
    }
}
