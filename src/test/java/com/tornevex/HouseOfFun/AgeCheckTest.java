/*
 * Runs the engine's age check with each test option on Google Play, Samsung and Amazon builds and
 * compares the status and verified flag the engine is sent against a fixed table per market. Each
 * check resets the engine's call record, triggers the check, and reads back the two values the
 * activity reported. For Amazon, a registered content provider plays the Appstore's age service,
 * and its static row decides what the cursor holds.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.tornevex.HouseOfFun.host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** TriggerAgeCheck(testOption) on each market, and the age status tables. Same config as AmazonIapTest (one sandbox). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AgeCheckTest {

    /** Stands in for the Amazon Appstore's age provider (authority amzn_appstore): answers the row the test sets. */
    public static class AppstoreAgeProvider extends ContentProvider {
        /**
         * Set by the test before each check; null makes the cursor come back with no rows.
         */
        static Object[] row;

        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection, selection and sort order are ignored; every query gets the same
         * three columns and at most the one row in row.
         */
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

    /** Runs one age check as the engine asks for it; returns what the engine was told: "range status / verified". */
    private static String check(int testOption) throws InterruptedException {
        Engine.reset();
        HOFActivity.TriggerAgeCheck(testOption);
        assertTrue(calls("SetAgeVerified", 1));
        return Engine.calls("SetAgeRangeStatus").get(0).substring(18) + " / " + Engine.calls("SetAgeVerified").get(0).substring(15);
    }

    /**
     * Options run from 1 upward, so list index i holds the answer for option i + 1.
     */
    private static List<String> checks(int last) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int option = 1; option <= last; option++) out.add(check(option));
        return out;
    }

    @Test
    public void googlePlayAsksPlayAgeSignalsWhichIsMissingHere() throws Exception {
        launch();
        assertEquals("Error: -2: Age Signals Error: -2 / true", check(0));
    }

    /** The library's fake manager answers per test option; the activity maps each user status to verified or not. */
    @Test
    public void googlePlayStatusTable() throws Exception {
        launch();
        // Errors still leave the user verified, as option 8 shows; of the statuses, only the first
        // two entries are verified.
        assertEquals(asList("Status: 0 / true", "Status: 5 / true", "Status: 1 / false", "Status: 4 / false", "Status: 2 / false",
                "Status: 3 / false", "Status: 5 / false", "Error: -1: Age Signals Error: -1 / true"), checks(8));
    }

    @Test
    public void samsungStatusTable() throws Exception {
        // The market must be chosen before launch so the activity starts as the Samsung build.
        TestMarkets.use("IS_SAMSUNG");
        launch();
        assertEquals("Status=PROVIDER_NOT_AVAILABLE / true", check(0));
        assertEquals(asList("Status=VERIFIED / true", "Status=VERIFIED / true", "Status=SUPERVISED / false", "Status=UNKNOWN / false",
                "Status=SUPERVISED_APPROVAL_PENDING / false", "Status=SUPERVISED_APPROVAL_DENIED / false", "Status=SUPERVISED / false",
                "Status=VERIFIED / true"), checks(8));
    }

    @Test
    public void amazonAsksTheAppstoreProviderOrSimulates() throws Exception {
        TestMarkets.use("IS_AMAZONE");
        launch();
        // With no provider registered under the authority, the check reports
        // PROVIDER_NOT_AVAILABLE.
        assertEquals("Status=PROVIDER_NOT_AVAILABLE / true", check(0));
        Robolectric.setupContentProvider(AppstoreAgeProvider.class, "amzn_appstore");
        List<String> answers = new ArrayList<>();
        // Four cases in order: a full success, a success with null user status, a failure, and no
        // row at all.
        for (Object[] row : new Object[][] {{"SUCCESS", "SUPERVISED", 13}, {"SUCCESS", null, null}, {"FAILURE", null, null}, null}) {
            AppstoreAgeProvider.row = row;
            answers.add(check(0));
        }
        // A null user status gives empty status text and counts as verified.
        assertEquals(asList("Status=SUPERVISED / false", "Status= / true", "Status=ERROR_FAILURE / true", "Status=CURSOR_EMPTY / true"), answers);
        // row is still null here, yet no answer is CURSOR_EMPTY, so options 1 to 7 give the
        // simulated table instead of the provider's row.
        assertEquals(asList("Status=VERIFIED / true", "Status= / true", "Status=SUPERVISED / false", "Status=UNKNOWN / false",
                "Status=SUPERVISED / false", "Status=SUPERVISED / false", "Status=VERIFIED / true"), checks(7));
    }
}
