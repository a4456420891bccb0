/*
 * Checks that the install referrer read from the Play Store service becomes
 * HOFActivity.ConversionData and is kept in the HOFActivity preferences for later starts, that the
 * INSTALL_REFERRER broadcast reaches the app's other receivers, and that BackupStorage values live
 * in the backed-up preferences that HofBackupAgent saves and restores. ConversionData is static,
 * so it is cleared before each test. launch() stops any running game before starting another and
 * idles the main looper so posted start-up work finishes before the asserts.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowLooper;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.BackupFiles;
import com.tornevex.HouseOfFun.host.Engine;
import com.tornevex.HouseOfFun.host.PlayStore;
import com.tornevex.HouseOfFun.util.BackupStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The install referrer and the referrer broadcast; the engine's backed-up values and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerAndBackupTest {
    /**
     * Preferences key under which the referrer read on a start is kept for later starts.
     */
    private static final String SAVED_REFERRER = "HOF_SAVED_REFERRER_HOFInstallReferrerListener";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HOFActivity> game;

    @Before
    public void freshProcess() {
        // The field is static, so without this a value from an earlier test in the same JVM would
        // carry over.
        HOFActivity.ConversionData = "";
    }

    @After
    public void toBackground() {
        if (game != null) game.pause().stop();
    }

    private void launch() throws Exception {
        if (game != null) game.pause().stop();
        game = AndroidHost.launch(AndroidHost.launcherIntent());
        // Idling lets work posted to the main looper during start finish, which the referrer
        // assertions depend on.
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("HOFActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void playStoreReferrerIsKeptAndReusedOnTheNextStart() throws Exception {
        PlayStore.install("utm_source=tests&utm_campaign=welcome");
        launch();
        assertEquals("utm_source=tests&utm_campaign=welcome", HOFActivity.GetConversionData());
        assertEquals("utm_source=tests&utm_campaign=welcome", prefs().getString(SAVED_REFERRER, ""));

        // Clearing the value and deleting the Play Store package leaves the saved preference as
        // the only source for the second start.
        HOFActivity.ConversionData = "";
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        launch();
        assertEquals("utm_source=tests&utm_campaign=welcome", HOFActivity.GetConversionData());
    }

    /** No Play Store, or its referrer service cannot be bound: nothing is kept. */
    @Test
    public void referrerServiceMissingOrBlocked() throws Exception {
        launch();
        // With no Play Store installed the referrer client reports FEATURE_NOT_SUPPORTED.
        assertTrue(TestSupport.logged("HOFActivity", "InstallReferrer Response.FEATURE_NOT_SUPPORTED"));
        PlayStore.install("utm_source=blocked");
        // Now the Play Store is installed but its referrer service cannot be bound, reported as
        // SERVICE_UNAVAILABLE; in neither case is anything stored.
        shadowOf(app).declareComponentUnbindable(PlayStore.REFERRER_SERVICE);
        launch();
        assertTrue(TestSupport.logged("HOFActivity", "InstallReferrer Response.SERVICE_UNAVAILABLE"));
        assertEquals("", HOFActivity.GetConversionData());
        assertFalse(prefs().contains(SAVED_REFERRER));
    }

    /** Another receiver of the app for INSTALL_REFERRER, as a campaign-tracking SDK declares one. */
    public static class CampaignTracker extends BroadcastReceiver {
        /**
         * Static because the framework creates the receiver instance itself, so the test can only
         * read results here; it is cleared before use.
         */
        static final List<String> referrers = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            referrers.add(intent.getStringExtra("referrer"));
        }
    }

    @Test
    public void referrerBroadcastIsForwardedToTheAppsOtherReceivers() {
        CampaignTracker.referrers.clear();
        ComponentName tracker = new ComponentName(app.getPackageName(), CampaignTracker.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(tracker);
        // The tracker is registered for the same action a manifest-declared receiver would listen
        // to.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(tracker, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=broadcast"));
        ShadowLooper.idleMainLooper();
        // Exactly one entry, so the tracker sees the referrer extra once and not twice.
        assertEquals(List.of("utm_source=broadcast"), CampaignTracker.referrers);
    }

    @Test
    public void engineValuesAreKeptInTheBackedUpPrefs() throws Exception {
        launch();
        // Each save reports true, and each key keeps the type it was saved with.
        assertTrue(BackupStorage.SaveIntParam("level", 7));
        assertTrue(BackupStorage.SaveFloatParam("ratio", 0.5f));
        assertTrue(BackupStorage.SaveStringParam("name", "Ann"));
        assertEquals(7, BackupStorage.GetIntParam("level"));
        // A delta of 0 demands exactly the float that was saved.
        assertEquals(0.5f, BackupStorage.GetFloatParam("ratio"), 0f);
        assertEquals("Ann", BackupStorage.GetStringParam("name"));
        // The value sits in the HOF_BACKUP_PREFERENCES file that the backup agent covers.
        assertEquals(7, app.getSharedPreferences(HofBackupAgent.HOF_BACKUP_PREFERENCES, Context.MODE_PRIVATE).getInt("level", 0));

        BackupStorage.EraseParam("level");
        assertFalse(BackupStorage.HasParam("level"));
        // An erased key reads back as the int default 0.
        assertEquals(0, BackupStorage.GetIntParam("level"));

        // Reading a string key as an int gives 0 and reports one typed error, error_1316, to the
        // engine.
        assertEquals(0, BackupStorage.GetIntParam("name"));
        assertEquals(1, Engine.count("nativeReportETSErrorTyped error_1316"));
    }

    @Test
    @Config(shadows = BackupFiles.class)
    public void agentBacksUpAndRestoresTheBackedUpPrefs() throws Exception {
        launch();
        BackupStorage.SaveIntParam("level", 12);
        // SharedPreferences keeps the backed-up values in this XML file; its bytes are read before
        // the backup so the restore can be compared to them.
        File prefsFile = new File(app.getDataDir(), "shared_prefs/" + HofBackupAgent.HOF_BACKUP_PREFERENCES + ".xml");
        byte[] saved = Files.readAllBytes(prefsFile.toPath());

        HofBackupAgent agent = BackupAgentController.of(new HofBackupAgent()).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state means no earlier backup; one entity is expected, holding the
        // preferences XML with level 12.
        agent.onBackup(null, out, state("backup"));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
        assertEquals(1, entities.size());
        BackupDataEntity entity = entities.get(0);
        assertTrue(new String(entity.data()).contains("name=\"level\" value=\"12\""));

        // Deleting the file first means a matching file afterwards can only come from the restore.
        assertTrue(prefsFile.delete());
        BackupDataInput in = BackupDataInputBuilder.newBuilder().addEntity(entity).build();
        // 2119 is passed as the app version code; the restored file must match the saved bytes
        // exactly.
        agent.onRestore(in, 2119, state("restore"));
        assertEquals(new String(saved), new String(Files.readAllBytes(prefsFile.toPath())));
    }

    /**
     * Opens, creating if needed, a read-write file in the cache dir for the agent's state
     * descriptor.
     */
    private ParcelFileDescriptor state(String name) throws Exception {
        File file = new File(app.getCacheDir(), name + ".state");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
