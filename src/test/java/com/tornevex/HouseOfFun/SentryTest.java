package com.tornevex.HouseOfFun;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.util.AnanasChrono;

import io.sentry.Breadcrumb;
import io.sentry.EventProcessor;
import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.SentrySpan;
import io.sentry.protocol.SentryTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * J26 on the real Sentry that HOFActivity.onCreate sets up (development build, so every trace is sampled). A processor
 * on Sentry's global scope sees each event and transaction before it would be sent, and drops it: nothing leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SentryTest {
    static final List<SentryEvent> events = new ArrayList<>();
    static final List<SentryTransaction> transactions = new ArrayList<>();
    static final List<Hint> hints = new ArrayList<>();
    static volatile boolean capturing;

    static final EventProcessor CAPTURE = new EventProcessor() {
        @Override
        public SentryEvent process(SentryEvent event, Hint hint) {
            if (!capturing) return event;
            synchronized (events) { events.add(event); hints.add(hint); }
            return null;
        }

        @Override
        public SentryTransaction process(SentryTransaction transaction, Hint hint) {
            if (!capturing) return transaction;
            synchronized (transactions) { transactions.add(transaction); }
            return null;
        }
    };

    @Before
    public void developmentBuildWithCapture() {
        TestMarkets.metaData().putBoolean("IS_PRODUCTION", false);
        Sentry.close();
        events.clear();
        transactions.clear();
        hints.clear();
        if (!Sentry.getGlobalScope().getEventProcessors().contains(CAPTURE)) Sentry.getGlobalScope().addEventProcessor(CAPTURE);
        capturing = true;
    }

    @After
    public void stopCapture() {
        capturing = false;
    }

    private static SentryEvent lastEvent() {
        synchronized (events) { return events.get(events.size() - 1); }
    }

    private static SentryTransaction transaction(String name) throws InterruptedException {
        TestMarkets.await(() -> find(name) != null, 5000);
        return find(name);
    }

    private static SentryTransaction find(String name) {
        synchronized (transactions) {
            for (SentryTransaction t : transactions) if (name.equals(t.getTransaction())) return t;
        }
        return null;
    }

    @Test
    public void engineSentryCallsShapeTheReportsSent() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        File log = File.createTempFile("engine", ".log");
        HOFActivity.SentrySetUserID("123456");
        HOFActivity.SentrySetCustomKey("slot", "fruits");
        HOFActivity.SentryAddFileAttachment(log.getPath());
        HOFActivity.SentrySendMessageEvent("lobby loaded");
        SentryEvent event = lastEvent();
        assertEquals("lobby loaded", event.getMessage().getFormatted());
        assertEquals("123456", event.getUser().getId());
        assertEquals("fruits", event.getTag("slot"));
        assertEquals(log.getName(), hints.get(hints.size() - 1).getAttachments().get(0).getFilename());

        HOFActivity.SentryClearAttachments();
        HOFActivity.SentryLogCrash("SlotCrash", "bad reel", new String[] {"CReel::Spin", "CSlot::Update"}, "slots", 7, true);
        event = lastEvent();
        assertTrue(hints.get(hints.size() - 1).getAttachments().isEmpty());
        Throwable crash = event.getThrowable();
        assertEquals("SlotCrash", crash.getMessage());
        assertEquals("bad reel", crash.getCause().getMessage());
        List<String> functions = new ArrayList<>();
        for (StackTraceElement frame : crash.getCause().getStackTrace()) functions.add(frame.getMethodName());
        assertEquals(asList("CReel::Spin", "CSlot::Update"), functions);
        assertEquals("slots", event.getTag("feature_name"));
        assertEquals("7", event.getTag("feature_id"));
        assertEquals("true", event.getTag("is_collectible"));
    }

    /** Values under 200 characters become tags; longer ones move to extras (and drop an earlier tag of that key). */
    @Test
    public void customKeyLengthRule() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        String v199 = new String(new char[199]).replace('\0', 'a');
        String v200 = v199 + "a";
        HOFActivity.SentrySetCustomKey("short", v199);
        HOFActivity.SentrySetCustomKey("long", "x");
        HOFActivity.SentrySetCustomKey("long", v200);
        HOFActivity.SentrySetCustomKey("gone", "y");
        HOFActivity.SentryRemoveTag("gone");
        HOFActivity.SentrySendMessageEvent("keys");
        SentryEvent event = lastEvent();
        assertEquals(v199, event.getTag("short"));
        assertNull(event.getExtra("short"));
        assertNull(event.getTag("long"));
        assertEquals(v200, event.getExtra("long"));
        assertNull(event.getTag("gone"));
    }

    /** LogEventToSentry: one breadcrumb per event, its JSON params as data; unreadable JSON adds none. */
    @Test
    public void breadcrumbJson() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity.LogEventToSentry("spin", "{\"bet\":100,\"lines\":\"20\",\"auto\":true}");
        HOFActivity.LogEventToSentry("open_shop", "");
        HOFActivity.LogEventToSentry("broken", "{bet:");
        HOFActivity.SentrySendMessageEvent("crumbs");
        List<Breadcrumb> hof = new ArrayList<>();
        for (Breadcrumb b : lastEvent().getBreadcrumbs()) if ("HoF".equals(b.getCategory())) hof.add(b);
        assertEquals(2, hof.size());
        assertEquals("spin", hof.get(0).getMessage());
        assertEquals(100, hof.get(0).getData("bet"));
        assertEquals("20", hof.get(0).getData("lines"));
        assertEquals(true, hof.get(0).getData("auto"));
        assertEquals("open_shop", hof.get(1).getMessage());
        assertTrue(hof.get(1).getData().isEmpty());
    }

    /** Root spans are transactions found by name; child spans are found by operation. */
    @Test
    public void spanNames() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        HOFActivity.SentryCreateRootSpan("login", "app.login");
        HOFActivity.SentryStartChildSpan("login", "net.auth", "auth request");
        HOFActivity.SentryStartChildSpan("login", "res.load", "resources");
        HOFActivity.SentryStartChildSpan("nosuch", "x", "y");
        HOFActivity.SentryEndChildSpan("login", "net.auth");
        HOFActivity.SentryEndRootSpan("login");
        SentryTransaction login = transaction("login");
        assertEquals("app.login", login.getContexts().getTrace().getOperation());
        List<String> ops = new ArrayList<>();
        for (SentrySpan s : login.getSpans()) ops.add(s.getOp());
        assertTrue(ops.containsAll(asList("net.auth", "res.load")));

        HOFActivity.SentryCreateRootSpan("lobby", "app.lobby");
        HOFActivity.SentryCleanUp();
        assertTrue(transaction("lobby") != null);
        HOFActivity.SentryEndRootSpan("lobby");      // cleaned up: no longer known
    }

    /** A timing tracked before Sentry is enabled waits, and goes out with the next one once it is. */
    @Test
    public void chronoTimingsWaitForSentry() throws Exception {
        AnanasChrono.start("engine boot");
        assertFalse(Sentry.isEnabled());
        AnanasChrono.tick("engine boot", "Completed", true);
        AndroidHost.launch(AndroidHost.launcherIntent());
        SentryTransaction boot = transaction("engine boot: Completed");
        assertTrue(boot != null);
        assertTrue(transaction("onCreate: Completed") != null);
        assertTrue(boot.getTimestamp() >= boot.getStartTimestamp());
    }
}
