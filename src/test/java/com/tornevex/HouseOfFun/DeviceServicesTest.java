/*
 * Robolectric tests for the Android services the game uses: HapticHelper against the shadow
 * vibrator, PermissionsManager checking and requesting permissions, the OpenUDID id and the binder
 * service that shares it, the Play Store install prompt, the shared SDK context, and the quit
 * flag. The launch, await and calls helpers come from TestMarkets. Every await here is given a
 * condition that never holds and serves only as a 20 ms wait for the vibrator call to arrive.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.*;

import com.tornevex.HouseOfFun.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Haptics, permissions, OpenUDID, the install prompt, the shared SDK context and quit. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private static ShadowVibrator vibrator(HOFActivity activity) {
        // The default vibrator is taken from VibratorManager, and the assertions read the pattern
        // or effects it was last given through its shadow.
        return shadowOf(((VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());
    }

    @Test
    public void hapticsPlayDefaultAndStop() throws Exception {
        HOFActivity activity = launch().get();
        ShadowVibrator v = vibrator(activity);
        assertTrue(HapticHelper.isSupported());
        HapticHelper.playDefault();
        await(() -> false, 20);
        // The default effect is a single 20 ms pulse.
        assertArrayEquals(new long[] {20}, v.getPattern());
        HapticHelper.stop();
        await(() -> false, 20);
        assertTrue(v.isCancelled());
    }

    /** All-transient: a composition if click and tick exist, else a waveform (as anything continuous); unreadable: the default buzz. */
    @Test
    public void hapticEventStringParsing() throws Exception {
        HOFActivity activity = launch().get();
        ShadowVibrator v = vibrator(activity);
        // With no haptic primitives declared on the shadow, rich haptics are reported as
        // unsupported.
        assertFalse(HapticHelper.isRichHapticsSupported());
        // Records are separated by ";" and fields by ":". The second field is the time in seconds:
        // the 0 s record plays first and the 0.25 s record starts 250 ms later. That gives the
        // waveform wait 0, on 20, off 230, on 20.
        HapticHelper.playSequence("0:0.25:0:0.4:0.2;0:0:0:1.5:0.9");   // sorted by time
        await(() -> false, 20);
        assertArrayEquals(new long[] {0, 20, 230, 20}, v.getPattern());

        // Once click and tick are both supported, the same two records play as a composition
        // instead of a waveform.
        v.setSupportedPrimitives(asList(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK));
        assertTrue(HapticHelper.isRichHapticsSupported());
        HapticHelper.playSequence("0:0.25:0:0.4:0.2;0:0:0:1.5:0.9");
        await(() -> false, 20);
        // The 1.5 in the first record is capped at a scale of 1.0. The 0.25 s record becomes a
        // tick at scale 0.4 with a 250 ms delay.
        assertEquals(asList(new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, 0),
                new ShadowVibrator.PrimitiveEffect(VibrationEffect.Composition.PRIMITIVE_TICK, 0.4f, 250)), v.getPrimitiveSegmentsInPrimitiveEffects());

        // The empty record, the one with a non-numeric "x" and the two-field "0:1" are dropped.
        // The 0.2 s record plays as a waveform even though primitives are supported: a 200 ms
        // pulse starting at 100 ms (on 20, off 80).
        HapticHelper.playSequence("0:0:0:1:1;1:0.1:0.2:0.5:0;;0:x:0:1:1;0:1");   // bad records dropped
        await(() -> false, 20);
        assertArrayEquals(new long[] {0, 20, 80, 200}, v.getPattern());
        HapticHelper.playSequence("garbage");
        await(() -> false, 20);
        assertArrayEquals(new long[] {20}, v.getPattern());
    }

    @Test
    public void permissionsAreCheckedThenRequested() throws Exception {
        HOFActivity activity = launch().get();
        PermissionsManager permissions = new PermissionsManager();
        // Only READ_PHONE_STATE is granted, so the check fails and requests the two permissions
        // still missing, in the order shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(permissions.CheckPermissions());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionsManager.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        assertTrue(PermissionsManager.IsPermissionGranted(Manifest.permission.GET_ACCOUNTS));
        assertTrue(permissions.CheckPermissions());
        // With every permission granted, no new request is made, so the last request is still the
        // same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    private static Parcel askService(int token) throws Exception {
        // The bind intent is limited to this app's package, and the OpenUDID action must resolve
        // to OpenUDID_service in its manifest.
        Intent bind = new Intent("org.OpenUDID.GETUDID").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(OpenUDID_service.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(OpenUDID_service.class, bind).create().get().onBind(bind);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(token);
        // Both parcels are rewound before they are read: data so the service reads the token from
        // the start, and reply so the echoed token and then the id can be read.
        data.setDataPosition(0);
        binder.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        // The service writes the caller's token back first, so each reply can be matched to its
        // request.
        assertEquals(token, reply.readInt());
        return reply;
    }

    /** One id, kept in openudid_prefs and served to binding apps; an id kept by an earlier run is reused. */
    @Test
    public void openUdidIsOneStableIdServedToBindingApps() throws Exception {
        launch();
        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "s_openUDID", null);   // a fresh process
        // The id has not been derived yet in this fresh process, so the service answers with a
        // null string.
        assertNull(askService(7).readString());
        String id = Utility.GetDeviceUDID();
        assertTrue(id.length() >= 15);
        assertEquals(id, Utility.GetDeviceUDID());
        // The service and GetDeviceUDID give the same id.
        assertEquals(id, askService(42).readString());

        ReflectionHelpers.setStaticField(OpenUDID_manager.class, "s_openUDID", null);
        // commit() writes synchronously, so the next GetDeviceUDID finds the id stored by an
        // earlier run.
        RuntimeEnvironment.getApplication().getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit()
                .putString("openudid", "5f2b9c7d1e3a4b60").commit();
        assertEquals("5f2b9c7d1e3a4b60", Utility.GetDeviceUDID());
    }

    @Test
    public void installPromptSharedSdkContextAndQuitFlag() throws Exception {
        ActivityController<HOFActivity> controller = launch();
        HOFActivity activity = controller.get();
        HOFActivity.ShowInstallPrompt();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        // The prompt opens the market URI for the game's package, with the referrer "Install app"
        // URL-encoded as "Install%20app".
        assertEquals("market://details?id=com.tornevex.apk.houseoffun&referrer=Install%20app", prompt.getDataString());

        HOFSharedSdkContext context = Utility.GetSharedSdkContext();
        assertNotNull(context);
        // Each call returns the same context instance.
        assertSame(context, Utility.GetSharedSdkContext());

        // Quit raises the flag the next frame reads to end the process (System.exit): paused, no frame runs meanwhile.
        controller.pause();
        // The pause must reach the engine's nativePause before the quit.
        assertTrue(calls("nativePause", 1));
        HOFActivity.ExitApplicationHOF();
        try {
            assertTrue(HOFActivity.DestrApp);
        } finally {
            // DestrApp is static, so it is cleared in the finally block to keep later tests in
            // this JVM from seeing a quit request.
            HOFActivity.DestrApp = false;
        }
    }
}
