package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HOFActivityStartTest {
    @Test
    public void launcherIntentStartsTheGameToResumed() throws Exception {
        ActivityController<HOFActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertNotNull(activity.findViewById(R.id.mainLayout));
        assertNotNull(activity.findViewById(R.id.OpenGL_View));
        assertNotNull(HOFActivity.GetSurfaceView());
        assertTrue(Engine.count("nativeResume") > 0);
        assertEquals(1, Engine.count("nativeInit"));
        assertTrue(Engine.count("nativeRender") > 0);
    }
}
