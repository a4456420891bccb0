package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tornevex.HouseOfFun.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

/** J18: the device and app facts the engine asks Utility, Device and HOFActivity for. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        Field udid = OpenUDID_manager.class.getDeclaredField("s_openUDID"); // a fresh process
        udid.setAccessible(true);
        udid.set(null, null);
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
    }

    @Test
    public void engineGetsTheDeviceIdsAndAddressOfThisDevice() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1b7d3e4f60");
        assertEquals("5f2c9a1b7d3e4f60", Utility.GetDeviceUDID());
        assertEquals("5f2c9a1b7d3e4f60", activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));

        String ip = Utility.GetIPAddress();
        if (!ip.isEmpty()) {
            InetAddress address = InetAddress.getByName(ip);
            assertFalse(address.isLoopbackAddress());
            assertEquals(4, address.getAddress().length);
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }
        assertEquals("5.27", Utility.GetVersionName());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/assets/", HOFActivity.GetFullPath());
        assertTrue(new File(HOFActivity.GetFullPath()).isDirectory());
    }

    @Test
    public void gmtOffsetIsInWholeHoursTruncatedWithItsSign() {
        TimeZone saved = TimeZone.getDefault();
        try {
            String[][] cases = {{"Asia/Kolkata", "+5"}, {"America/Caracas", "-4"}, {"Pacific/Marquesas", "-9"}, {"UTC", "0"}};
            for (String[] c : cases) {
                TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
                assertEquals(c[0], c[1], Utility.GetGMTOffset());
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void numbersAreFormattedForTheLocaleAndUrlsRoundTrip() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("1,234.50", Utility.GetNativeFormattedNumber(1234.5));
            assertEquals("1,234", Utility.GetNativeFormattedNumber(1234.0));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.234,50", Utility.GetNativeFormattedNumber(1234.5));
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("a+b%26c%3D%C3%BC%2F", Utility.GetURLEncode("a b&c=ü/"));
        assertEquals("a b&c=ü/", Utility.GetURLDecode("a+b%26c%3D%C3%BC%2F"));
    }

    @Test
    public void filesLoadWithoutTheirUtf8BomAndCopyWhole() throws Exception {
        File dir = new File(HOFActivity.GetFullPath());
        File bom = new File(dir, "bom.txt");
        byte[] text = "Grüße ✓".getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[text.length + 3];
        withBom[0] = (byte) 0xef;
        withBom[1] = (byte) 0xbb;
        withBom[2] = (byte) 0xbf;
        System.arraycopy(text, 0, withBom, 3, text.length);
        Files.write(bom.toPath(), withBom);
        assertEquals("Grüße ✓", Utility.loadFileAsString(bom.getPath()));

        File plain = new File(dir, "plain.txt");
        Files.write(plain.toPath(), "{\"a\":1}".getBytes(StandardCharsets.US_ASCII));
        assertEquals("{\"a\":1}", Utility.loadFileAsString(plain.getPath()));

        File copy = new File(dir, "copy.txt");
        Files.write(copy.toPath(), new byte[100]);
        Utility.copyFileFromJNI(bom.getPath(), copy.getPath());
        assertEquals(new String(withBom, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void memoryStorageAndCardStatesComeFromTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3221225472L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, Device.GetAvailableMemeory());
        assertEquals(3072f, Utility.getFreeRamMB(), 0f);

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 50000);
        assertEquals(50000f * ShadowStatFs.BLOCK_SIZE, Utility.getAvailableSpaceInBytes(), 0f);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Device.GetIsSDCardExist());
        assertTrue(Device.GetSDCardConnectedState());
        assertFalse(Device.GerIsSDCardReady());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertFalse(Device.GetSDCardConnectedState());
    }

    @Test
    public void connectionTypeAndNetworkNameFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, HOFActivity.CheckConType());
        assertEquals("Wifi", Utility.GetNetworkName());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, HOFActivity.CheckConType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, HOFActivity.CheckConType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(2, HOFActivity.CheckConType());
        assertEquals("none", Utility.GetNetworkName());
    }

    @Test
    public void screenFactsOfASmallMdpiPhone() {
        assertEquals(160f, HOFActivity.ConvertMmToPix(25.4f), 0.01f);
        assertTrue(Device.GetIsLowRes());
        assertFalse(Device.IsNearSquareDisplay());
        assertTrue(HOFActivity.IsSupportVOGL());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1050dp-xhdpi")
    public void screenFactsOfANearSquareTablet() {
        assertFalse(Device.GetIsLowRes());
        assertTrue(Device.IsNearSquareDisplay());
    }
}
