/*
 * Robolectric tests of the device and app facts that Utility, Device and HOFActivity report
 * through static methods: the device id, IP address, version, asset path, screen, GMT offset,
 * number and URL formatting, file loading and copying, memory and storage, SD card states and
 * connection type. Before each test the activity is launched after the OpenUDID manager's static
 * id is cleared, so every test derives its id anew. Tests that change the default time zone or
 * locale put it back in a finally block, so later tests are unaffected.
 */
package com.tornevex.HouseOfFun;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

/** The device and app facts the engine asks Utility, Device and HOFActivity for. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        Field udid = OpenUDID_manager.class.getDeclaredField("s_openUDID"); // a fresh process
        // The field is private, so reflection has to open it before it can be set to null. Without
        // this, GetDeviceUDID would return an id cached by an earlier test.
        udid.setAccessible(true);
        udid.set(null, null);
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
    }

    @Test
    public void engineGetsTheIdsAddressAndScreenOfThisDevice() throws Exception {
        // With ANDROID_ID set, the device id equals it, and it is also saved under "openudid" in
        // openudid_prefs.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1b7d3e4f60");
        assertEquals("5f2c9a1b7d3e4f60", Utility.GetDeviceUDID());
        assertEquals("5f2c9a1b7d3e4f60", activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));
        String ip = Utility.GetIPAddress();
        // GetIPAddress can return an empty string, for example on a machine with no suitable
        // interface. The address checks run only when it returns one: it must be an IPv4 address,
        // not loopback, that belongs to a real interface.
        if (!ip.isEmpty()) {
            InetAddress address = InetAddress.getByName(ip);
            assertTrue(!address.isLoopbackAddress() && address.getAddress().length == 4);
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }
        assertEquals("5.27", Utility.GetVersionName());
        // The asset path is the external files directory plus "/assets/", with a trailing slash,
        // and the directory exists after launch.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/assets/", HOFActivity.GetFullPath());
        assertTrue(new File(HOFActivity.GetFullPath()).isDirectory());
        assertTrue(Device.GetIsLowRes()); // the host's default screen: a normal mdpi phone
        assertFalse(Device.IsNearSquareDisplay());
        // 25.4 mm is one inch, so on the 160 dpi mdpi screen it converts to 160 pixels.
        assertEquals(160f, HOFActivity.ConvertMmToPix(25.4f), 0.01f);
        assertTrue(HOFActivity.IsSupportVOGL());
    }

    @Test
    public void gmtOffsetIsInWholeHoursTruncatedWithItsSign() {
        // The default time zone is shared by the whole JVM, so it is saved here and restored in
        // the finally block.
        TimeZone saved = TimeZone.getDefault();
        try {
            // Half-hour zones are cut toward zero: Kolkata at +5:30 gives "+5" and Marquesas at
            // -9:30 gives "-9", not "-10". UTC is written "0" with no sign.
            for (String[] c : new String[][] {{"Asia/Kolkata", "+5"}, {"America/Caracas", "-4"}, {"Pacific/Marquesas", "-9"}, {"UTC", "0"}}) {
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
            // US format groups by comma and shows two decimals; a whole value such as 1234.0 is
            // shown with no fraction. The German locale swaps the two separators.
            assertEquals("1,234.50", Utility.GetNativeFormattedNumber(1234.5));
            assertEquals("1,234", Utility.GetNativeFormattedNumber(1234.0));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.234,50", Utility.GetNativeFormattedNumber(1234.5));
        } finally {
            Locale.setDefault(saved);
        }
        // Form encoding turns the space into "+", escapes "&", "=" and "/", and writes "ü" as its
        // two UTF-8 bytes C3 BC. Decoding gives back the original string.
        assertEquals("a+b%26c%3D%C3%BC%2F", Utility.GetURLEncode("a b&c=ü/"));
        assertEquals("a b&c=ü/", Utility.GetURLDecode("a+b%26c%3D%C3%BC%2F"));
    }

    @Test
    public void filesLoadWithoutTheirUtf8BomAndCopyWhole() throws Exception {
        File bom = new File(HOFActivity.GetFullPath(), "bom.txt");
        byte[] withBom = "\uFEFFGrüße ✓".getBytes(UTF_8); // EF BB BF first
        Files.write(bom.toPath(), withBom);
        // The BOM is stripped from the loaded text, and a file without one loads unchanged.
        assertEquals("Grüße ✓", Utility.loadFileAsString(bom.getPath()));
        File plain = new File(HOFActivity.GetFullPath(), "plain.txt");
        Files.write(plain.toPath(), "{\"a\":1}".getBytes(UTF_8));
        assertEquals("{\"a\":1}", Utility.loadFileAsString(plain.getPath()));

        File copy = new File(HOFActivity.GetFullPath(), "copy.txt");
        // The copy target starts as 100 zero bytes, more than the 14-byte source. The copy must
        // replace the whole file and keep the BOM, so the bytes match the source exactly.
        Files.write(copy.toPath(), new byte[100]);
        Utility.copyFileFromJNI(bom.getPath(), copy.getPath());
        assertArrayEquals(withBom, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void memoryStorageAndCardStatesComeFromTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3,221,225,472 bytes is 3 GiB, which is 3072 MB; both memory helpers report that figure.
        memory.availMem = 3221225472L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, Device.GetAvailableMemeory());
        assertEquals(3072f, Utility.getFreeRamMB(), 0f);
        // The arguments are 100,000 blocks in total, 60,000 free and 50,000 available. The
        // reported space uses the 50,000 available blocks times the block size, not the free
        // blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 50000);
        assertEquals(50000f * ShadowStatFs.BLOCK_SIZE, Utility.getAvailableSpaceInBytes(), 0f);

        // A card mounted read-only counts as present and connected but not ready, and asking
        // whether it is ready shows an alert dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Device.GetIsSDCardExist() && Device.GetSDCardConnectedState());
        assertFalse(Device.GerIsSDCardReady());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A card shared with a computer counts as not connected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertFalse(Device.GetSDCardConnectedState());
    }

    @Test
    public void connectionTypeAndNetworkNameFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row holds a network type, a subtype and the CheckConType result expected. Wi-Fi and
        // LTE give 1, and EDGE gives 2.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, 0, 1}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 1}};
        for (int[] n : networks) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, n[0], n[1], true, NetworkInfo.State.CONNECTED));
            assertEquals(n[2], HOFActivity.CheckConType());
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", Utility.GetNetworkName());
        // With no active network, CheckConType gives 2, the same as EDGE, and the network name is
        // "none".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(2, HOFActivity.CheckConType());
        assertEquals("none", Utility.GetNetworkName());
    }
}
