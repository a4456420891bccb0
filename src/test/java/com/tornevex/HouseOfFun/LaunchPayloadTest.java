package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** What the app is started or brought back with (deep link, push extras, automation flag) reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPayloadTest {
    /** The intent a tapped notification starts the game with: no action, the push's extras. */
    private static Intent push(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HOFActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void deepLinkAtStartAndOnNewIntent() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hof://bonus?id=5"));
        ActivityController<HOFActivity> controller = AndroidHost.launch(link);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hof://lobby")));
        assertEquals(Arrays.asList("nativeLaunchByUrl hof://bonus?id=5", "nativeLaunchByUrl hof://lobby"),
                Engine.calls("nativeLaunchByUrl"));
    }

    @Test
    public void pushExtrasBranches() throws Exception {
        // A gift: claimed "on start" at launch, plainly when the running game is brought back.
        ActivityController<HOFActivity> controller = AndroidHost.launch(push("com.parse.Data", "{\"g\":\"gift1\"}"));
        controller.newIntent(push("data", "{\"g\":\"gift2\"}"));
        // Without a gift id the payload is a deep link; a PSF push hands over all its extras too.
        controller.newIntent(push("com.parse.Data", "{\"screen\":\"shop\"}"));
        controller.newIntent(push("push_source", "PNS_SNS", "data", "{\"screen\":\"slots\"}"));
        // A launcher intent (it has an action) carries no push.
        controller.newIntent(AndroidHost.launcherIntent().putExtra("data", "{\"g\":\"gift3\"}"));
        assertEquals(Arrays.asList("nativeClaimGiftFromNotificationOnStart gift1"), Engine.calls("nativeClaimGiftFromNotificationOnStart"));
        assertEquals(Arrays.asList("nativeClaimGiftFromNotification gift2"), Engine.calls("nativeClaimGiftFromNotification"));
        assertEquals(Arrays.asList("nativeClaimDeepLinkJson {\"screen\":\"shop\"}", "nativeClaimDeepLinkJson {\"screen\":\"slots\"}"),
                Engine.calls("nativeClaimDeepLinkJson"));
        String psf = Engine.calls("nativeClaimPushFromPSF").get(0).substring("nativeClaimPushFromPSF ".length());
        JSONObject extras = new JSONObject(psf);
        assertEquals("PNS_SNS", extras.getString("push_source"));
        assertEquals("{\"screen\":\"slots\"}", extras.getString("data"));
        assertEquals(1, Engine.count("nativeClaimPushFromPSF"));
    }

    @Test
    public void tappedNotificationLeavesTheBadgeList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE).edit().putString("hof_notification_list", "[5,7]").commit();
        // The process starts with the game in the background.
        FCMNotificationHelper.SetIsHofActive(false);
        Intent tapped = new Intent(app, HOFActivity.class).putExtra("deleteNotificationID", 5);
        AndroidHost.startProcess();
        // Checked once onCreate has run: the game clears the whole list when it resumes.
        Robolectric.buildActivity(HOFActivity.class, tapped).create();
        assertEquals("[7]", app.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE).getString("hof_notification_list", ""));
    }

    @After
    public void stopAutomation() {
        AutomationHelper helper = AutomationHelper.Get();
        if (helper != null) helper.onPause();
        ReflectionHelpers.setStaticField(AutomationHelper.class, "s_autoHelper", null);
    }

    @Test
    public void performanceMonitoringLogsFps() throws Exception {
        AndroidHost.launch(push("enable-performance-monitoring", "fps"));
        for (int i = 0; i < 3; i++) AndroidHost.frame();
        // Each frame samples the engine's FPS; the samples are logged once a second.
        assertTrue(Engine.count("nativeGetFps") >= 3);
        TestMarkets.await(() -> !ShadowLog.getLogsForTag("MelravoFPS").isEmpty(), 3000);
        assertTrue(ShadowLog.getLogsForTag("MelravoFPS").get(0).msg.contains("\"fps\":[{"));
    }
}
