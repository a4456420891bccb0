package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game surface's life and the frames drawn on it. */
@RunWith(RobolectricTestRunner.class)
public class GameSurfaceTest {
    @Test
    public void surfaceLifeAndFramesReachTheEngine() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        View window = activity.getWindow().getDecorView();
        View game = activity.findViewById(R.id.OpenGL_View);
        assertEquals(1, Engine.count("nativeInit"));
        assertEquals("nativeResize " + game.getWidth() + " " + game.getHeight() + " " + GameSurfaceView.s_screenInches,
                Engine.calls("nativeResize").get(0));
        int rendered = Engine.count("nativeRender");
        AndroidHost.frame();
        assertTrue(Engine.count("nativeRender") > rendered);

        // Each frame runs HOFActivity.Update(): a restore the engine asked for starts there, once the lobby is up.
        HOFActivity.RestoreBilling("");
        AndroidHost.frame();
        assertEquals(1, Engine.count("nativeGetTopScene"));

        // Surface lost (window hidden): the engine is told, frames stop drawing.
        AndroidHost.hideSurfaces(window);
        AndroidHost.frame();
        assertEquals(1, Engine.count("nativeSurfaceDestroyed"));
        rendered = Engine.count("nativeRender");
        AndroidHost.frame();
        assertEquals(rendered, Engine.count("nativeRender"));

        // A new surface on the kept context: resized and drawn again, no second nativeInit.
        AndroidHost.showSurfaces(window);
        AndroidHost.frame();
        AndroidHost.frame();
        assertEquals(1, Engine.count("nativeInit"));
        assertEquals(2, Engine.count("nativeResize"));
        assertTrue(Engine.count("nativeRender") > rendered);
    }
}
