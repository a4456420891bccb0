package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.await;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J25: TriggerAgeCheck(testOption) on each market, and the age status tables. Same config as AmazonIapTest (one sandbox). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon", qualifiers = "xhdpi")
public class AgeCheckTest {

    /** Stands in for the Amazon Appstore's age provider (authority amzn_appstore): answers the row the test sets. */
    public static class AppstoreAgeProvider extends ContentProvider {
        static Object[] row;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"responseStatus", "userStatus", "ageLower"});
            if (row != null) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs one age check as the engine asks for it and returns what the engine was told: range status, verified. */
    private static List<String> check(int testOption) throws InterruptedException {
        Engine.reset();
        HOFActivity.TriggerAgeCheck(testOption);
        assertTrue(await(() -> Engine.count("SetAgeVerified") == 1, 5000));
        List<String> out = new ArrayList<>(Engine.calls("SetAgeRangeStatus"));
        out.addAll(Engine.calls("SetAgeVerified"));
        return out;
    }

    @Test
    public void googlePlayAsksPlayAgeSignalsWhichIsMissingHere() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        assertEquals(asList("SetAgeRangeStatus Error: -2: Age Signals Error: -2", "SetAgeVerified true"), check(0));
    }

    /** The library's fake manager answers per test option; the activity maps each user status to verified or not. */
    @Test
    public void googlePlayStatusTable() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        assertEquals(asList("SetAgeRangeStatus Status: 0", "SetAgeVerified true"), check(1));
        assertEquals(asList("SetAgeRangeStatus Status: 5", "SetAgeVerified true"), check(2));   // declared 21
        assertEquals(asList("SetAgeRangeStatus Status: 1", "SetAgeVerified false"), check(3));
        assertEquals(asList("SetAgeRangeStatus Status: 4", "SetAgeVerified false"), check(4));
        assertEquals(asList("SetAgeRangeStatus Status: 2", "SetAgeVerified false"), check(5));
        assertEquals(asList("SetAgeRangeStatus Status: 3", "SetAgeVerified false"), check(6));
        assertEquals(asList("SetAgeRangeStatus Status: 5", "SetAgeVerified false"), check(7));  // declared 16
        assertEquals(asList("SetAgeRangeStatus Error: -1: Age Signals Error: -1", "SetAgeVerified true"), check(8));
    }

    @Test
    public void samsungStatusTable() throws Exception {
        TestMarkets.use("IS_SAMSUNG");
        AndroidHost.launch(AndroidHost.launcherIntent());
        assertEquals(asList("SetAgeRangeStatus Status=PROVIDER_NOT_AVAILABLE", "SetAgeVerified true"), check(0));
        String[] status = {"VERIFIED", "VERIFIED", "SUPERVISED", "UNKNOWN", "SUPERVISED_APPROVAL_PENDING", "SUPERVISED_APPROVAL_DENIED", "SUPERVISED", "VERIFIED"};
        for (int option = 1; option <= 8; option++) {
            boolean verified = status[option - 1].equals("VERIFIED");
            assertEquals(asList("SetAgeRangeStatus Status=" + status[option - 1], "SetAgeVerified " + verified), check(option));
        }
    }

    @Test
    public void amazonAsksTheAppstoreProviderOrSimulates() throws Exception {
        TestMarkets.use("IS_AMAZONE");
        AndroidHost.launch(AndroidHost.launcherIntent());
        assertEquals(asList("SetAgeRangeStatus Status=PROVIDER_NOT_AVAILABLE", "SetAgeVerified true"), check(0));

        Robolectric.setupContentProvider(AppstoreAgeProvider.class, "amzn_appstore");
        AppstoreAgeProvider.row = new Object[] {"SUCCESS", "SUPERVISED", 13};
        assertEquals(asList("SetAgeRangeStatus Status=SUPERVISED", "SetAgeVerified false"), check(0));
        AppstoreAgeProvider.row = new Object[] {"SUCCESS", null, null};              // outside the covered regions
        assertEquals(asList("SetAgeRangeStatus Status=", "SetAgeVerified true"), check(0));
        AppstoreAgeProvider.row = new Object[] {"FAILURE", null, null};
        assertEquals(asList("SetAgeRangeStatus Status=ERROR_FAILURE", "SetAgeVerified true"), check(0));
        AppstoreAgeProvider.row = null;
        assertEquals(asList("SetAgeRangeStatus Status=CURSOR_EMPTY", "SetAgeVerified true"), check(0));

        String[] status = {"VERIFIED", "", "SUPERVISED", "UNKNOWN", "SUPERVISED", "SUPERVISED", "VERIFIED"};
        for (int option = 1; option <= 7; option++) {
            boolean verified = !status[option - 1].equals("SUPERVISED") && !status[option - 1].equals("UNKNOWN");
            assertEquals(asList("SetAgeRangeStatus Status=" + status[option - 1], "SetAgeVerified " + verified), check(option));
        }
    }
}
