/*
 * Checks that the engine's SecureStorage static calls keep values encrypted in the
 * "HofSecureStorage" private preferences and read them back. The launch before each test makes
 * HOFActivity.GetHOFActivity() return a live activity, whose preferences the test then reads raw
 * to inspect the stored form. Each test writes through a SaveXParam call and checks the matching
 * GetXParam, the defaults for absent keys and IsKeyExist.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tornevex.HouseOfFun.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's SecureStorage calls, through the keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * The preferences SecureStorage writes to, read directly so the test sees the stored
     * ciphertext rather than the decrypted value.
     */
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        // Needs the launch above first, since GetHOFActivity only has an activity once one is
        // running.
        prefs = HOFActivity.GetHOFActivity().getSharedPreferences("HofSecureStorage", Context.MODE_PRIVATE);
    }

    @Test
    public void engineSavesAStringEncryptedAndReadsItBack() throws Exception {
        SecureStorage.SaveStringParam("facebook-session-token", "EAABtoken");

        String stored = prefs.getString("facebook-session-token", null);
        // A missing entry would make stored null and fail here with an exception rather than a
        // false assertion.
        assertFalse(stored.contains("EAABtoken"));
        // the RSA-wrapped AES key (256 bytes) followed by one AES block
        assertEquals(256 + 16, Base64.decode(stored, Base64.DEFAULT).length);
        // Worked size for the check above: the 9-byte token fits in one 16-byte block, so the
        // decoded value is 256 + 16 = 272 bytes.
        assertEquals("EAABtoken", SecureStorage.GetStringParam("facebook-session-token", "none"));
        AndroidHost.launch(AndroidHost.launcherIntent());   // the app's process restarted: the device keeps its keys
        // The second read after the relaunch shows the value is still readable with the keys kept
        // across the restart.
        assertEquals("EAABtoken", SecureStorage.GetStringParam("facebook-session-token", "none"));
    }

    @Test
    public void everyTypeRoundTripsAndMissingOrErasedKeysGiveTheDefault() {
        SecureStorage.SaveIntParam("i", -42);
        SecureStorage.SaveFloatParam("f", 1.5f);
        SecureStorage.SaveDoubleParam("d", 2.25);
        SecureStorage.SaveLongParam("l", 1234567890123L);
        SecureStorage.SaveBooleanParam("b", true);
        // The non-ASCII characters check that the string's encoding survives encryption and
        // decryption.
        SecureStorage.SaveStringParam("s", "Grüße");

        assertEquals(-42, SecureStorage.GetIntParam("i", 0));
        // A zero tolerance works because 1.5 and 2.25 are exact in binary floating point.
        assertEquals(1.5f, SecureStorage.GetFloatParam("f", 0f), 0f);
        assertEquals(2.25, SecureStorage.GetDoubleParam("d", 0), 0);
        // The value exceeds the int range (2147483647), so a long truncated to int on the way
        // would fail here.
        assertEquals(1234567890123L, SecureStorage.GetLongParam("l", 0));
        assertTrue(SecureStorage.GetBooleanParam("b", false));
        assertEquals("Grüße", SecureStorage.GetStringParam("s", ""));

        // Keys never saved report absent, and each getter then returns the caller's default
        // unchanged.
        assertFalse(SecureStorage.IsKeyExist("missing"));
        assertEquals(7, SecureStorage.GetIntParam("missing", 7));
        assertEquals(7L, SecureStorage.GetLongParam("missing", 7L));
        assertTrue(SecureStorage.GetBooleanParam("missing", true));
        assertEquals("dflt", SecureStorage.GetStringParam("missing", "dflt"));

        // Erasing one key removes only that key; "l", saved in the same test, is still present
        // afterwards.
        SecureStorage.EraseParam("i");
        assertFalse(SecureStorage.IsKeyExist("i"));
        assertEquals(9, SecureStorage.GetIntParam("i", 9));
        assertTrue(SecureStorage.IsKeyExist("l"));
    }
}
