package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh process's state, the ADM delivery, a launcher that shows badges, the log. */
final class TestSupport {
    static final String ADM_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private TestSupport() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The push helpers keep the context and state of the process they started in; a new process starts clean. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(FCMNotificationHelper.class, "s_notifHelper", null);
        ReflectionHelpers.setStaticField(FCMRegistrator.class, "s_registrator", null);
        FCMNotificationHelper.SetIsHofActive(false);
        Alarm.SetIsHofActive(false);
    }

    /** Whether a message of that tag starting so was logged. */
    static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    /** ADM delivering messages to the app together, each as its RECEIVE broadcast. */
    static void admMessage(Bundle... messages) {
        for (Bundle extras : messages) app().sendBroadcast(new Intent(ADM_RECEIVE).setPackage(app().getPackageName()).putExtras(extras));
        ShadowLooper.idleMainLooper();
    }

    static Bundle message(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        return b;
    }

    /** Runs display frames until the condition holds, at most 20 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, TestMarkets.await(condition, 20000));
    }

    /** A home-screen launcher that takes ShortcutBadger's default badge broadcast. */
    static void launcherWithBadges() {
        ComponentName receiver = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app().getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app().getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count of the last badge broadcast, or -1. */
    static int badge() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    static String pending() {
        return app().getSharedPreferences("HOFActivity", Context.MODE_PRIVATE).getString("hof_notification_list", "");
    }
}
