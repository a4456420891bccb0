/*
 * Drives HOFActivity's static Sentry calls and AnanasChrono timings, then checks the events, hints
 * and transactions Sentry would send. A capture processor on Sentry's global scope records each
 * item and drops it by returning null. Before each test the build is switched to development and
 * Sentry is closed, so the next launch's onCreate initializes it again, and the lists are cleared.
 * Transactions are looked up by name after waiting up to 5 s for them.
 */
package com.tornevex.HouseOfFun;

import static com.tornevex.HouseOfFun.TestMarkets.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.util.AnanasChrono;

import io.sentry.*;
import io.sentry.protocol.SentrySpan;
import io.sentry.protocol.SentryTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.*;

/**
 * The engine's error and timing reports on the real Sentry that HOFActivity.onCreate sets up (development build:
 * every trace is sampled). A processor on Sentry's global scope sees each event and transaction before it would be
 * sent, and drops it: nothing leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SentryTest {
    /**
     * Written by the processor and read by the test, so each list is wrapped to synchronize adds
     * and reads.
     */
    static final List<SentryEvent> events = Collections.synchronizedList(new ArrayList<>());
    static final List<Hint> hints = Collections.synchronizedList(new ArrayList<>());
    static final List<SentryTransaction> transactions = Collections.synchronizedList(new ArrayList<>());
    /**
     * The processor stays on the global scope after a test; with this false it passes every item
     * through untouched.
     */
    static volatile boolean capturing;

    static final EventProcessor CAPTURE = new EventProcessor() {
        @Override public SentryEvent process(SentryEvent event, Hint hint) {
            if (!capturing) return event;
            hints.add(hint);
            events.add(event);
            // Returning null drops the event, so only the recorded copy remains.
            return null;
        }

        @Override public SentryTransaction process(SentryTransaction transaction, Hint hint) {
            if (!capturing) return transaction;
            transactions.add(transaction);
            return null;
        }
    };

    @Before
    public void developmentBuildWithCapture() throws Exception {
        TestMarkets.metaData().putBoolean("IS_PRODUCTION", false);
        // Closing first lets the launch set Sentry up afresh with IS_PRODUCTION false.
        Sentry.close();
        events.clear();
        hints.clear();
        transactions.clear();
        // The contains check registers the processor once per JVM; a second registration would
        // record every item twice.
        if (!Sentry.getGlobalScope().getEventProcessors().contains(CAPTURE)) Sentry.getGlobalScope().addEventProcessor(CAPTURE);
        capturing = true;
    }

    @After
    public void stopCapture() {
        capturing = false;
    }

    /**
     * Throws when nothing was captured, failing the test at that point.
     */
    private static SentryEvent last() { return events.get(events.size() - 1); }

    private static SentryTransaction transaction(String name) throws InterruptedException {
        // Waits up to 5000 ms; when no transaction of that name arrives, the lookup below returns
        // null.
        TestMarkets.await(() -> transactions.stream().anyMatch(t -> name.equals(t.getTransaction())), 5000);
        return transactions.stream().filter(t -> name.equals(t.getTransaction())).findFirst().orElse(null);
    }

    @Test
    public void engineSentryCallsShapeTheReportsSent() throws Exception {
        launch();
        File log = File.createTempFile("engine", ".log");
        // The user, tag and attachment set here are all carried by the message event sent
        // afterwards.
        HOFActivity.SentrySetUserID("123456");
        HOFActivity.SentrySetCustomKey("slot", "fruits");
        HOFActivity.SentryAddFileAttachment(log.getPath());
        HOFActivity.SentrySendMessageEvent("lobby loaded");
        assertEquals("lobby loaded", last().getMessage().getFormatted());
        assertEquals("123456", last().getUser().getId());
        assertEquals("fruits", last().getTag("slot"));
        // Only the file's name, not its temporary path, is expected as the attachment filename.
        assertEquals(log.getName(), hints.get(hints.size() - 1).getAttachments().get(0).getFilename());

        HOFActivity.SentryClearAttachments();
        HOFActivity.SentryLogCrash("SlotCrash", "bad reel", new String[] {"CReel::Spin", "CSlot::Update"}, "slots", 7, true);
        // After SentryClearAttachments the crash event carries no attachments.
        assertTrue(hints.get(hints.size() - 1).getAttachments().isEmpty());
        // The crash name becomes the outer exception's message, the reason its cause's, and each
        // given string becomes one stack frame's method name in order.
        Throwable crash = last().getThrowable();
        assertEquals("SlotCrash", crash.getMessage());
        assertEquals("bad reel", crash.getCause().getMessage());
        StackTraceElement[] frames = crash.getCause().getStackTrace();
        assertEquals(asList("CReel::Spin", "CSlot::Update"), asList(frames[0].getMethodName(), frames[1].getMethodName()));
        assertEquals(2, frames.length);
        // The non-string arguments arrive as tag text: 7 becomes "7" and true becomes "true".
        assertEquals(asList("slots", "7", "true"), asList(last().getTag("feature_name"), last().getTag("feature_id"), last().getTag("is_collectible")));
    }

    /** Custom keys under 200 characters are tags, longer ones extras; LogEventToSentry leaves a breadcrumb with its JSON as data. */
    @Test
    public void customKeyLengthAndBreadcrumbJson() throws Exception {
        launch();
        // 199 '\0' characters turned into 199 'a's, one under the 200-character limit.
        String v199 = new String(new char[199]).replace('\0', 'a');
        HOFActivity.SentrySetCustomKey("short", v199);
        HOFActivity.SentrySetCustomKey("long", "x");
        // At 200 characters "long" moves to the extras, and the earlier short tag of that name is
        // gone.
        HOFActivity.SentrySetCustomKey("long", v199 + "a");
        HOFActivity.SentrySetCustomKey("gone", "y");
        HOFActivity.SentryRemoveTag("gone");
        HOFActivity.LogEventToSentry("spin", "{\"bet\":100,\"lines\":\"20\",\"auto\":true}");
        HOFActivity.LogEventToSentry("open_shop", "");
        // Malformed JSON leaves no breadcrumb: only "spin" and "open_shop" are counted below,
        // while the empty string gives a breadcrumb without data.
        HOFActivity.LogEventToSentry("broken", "{bet:");
        HOFActivity.SentrySendMessageEvent("keys");
        assertEquals(asList(v199, null, null, v199 + "a", null),
                asList(last().getTag("short"), last().getExtra("short"), last().getTag("long"), last().getExtra("long"), last().getTag("gone")));

        List<Breadcrumb> hof = new ArrayList<>();
        for (Breadcrumb b : last().getBreadcrumbs()) if ("HoF".equals(b.getCategory())) hof.add(b);
        assertEquals(2, hof.size());
        assertEquals("spin", hof.get(0).getMessage());
        // Parsed values keep their JSON types: the number 100, the string "20" and the boolean
        // true.
        assertEquals(asList(100, "20", true), asList(hof.get(0).getData("bet"), hof.get(0).getData("lines"), hof.get(0).getData("auto")));
        assertEquals("open_shop", hof.get(1).getMessage());
        assertTrue(hof.get(1).getData().isEmpty());
    }

    /** Root spans are transactions found by name; child spans are found by operation. */
    @Test
    public void spanNames() throws Exception {
        launch();
        HOFActivity.SentryCreateRootSpan("login", "app.login");
        HOFActivity.SentryStartChildSpan("login", "net.auth", "auth request");
        HOFActivity.SentryStartChildSpan("login", "res.load", "resources");
        // A child under an unknown root is ignored without an exception.
        HOFActivity.SentryStartChildSpan("nosuch", "x", "y");
        HOFActivity.SentryEndChildSpan("login", "net.auth");
        HOFActivity.SentryEndRootSpan("login");
        SentryTransaction login = transaction("login");
        assertEquals("app.login", login.getContexts().getTrace().getOperation());
        // "res.load" was never ended, yet it still appears among the spans once the root ends.
        assertTrue(login.getSpans().stream().map(SentrySpan::getOp).collect(java.util.stream.Collectors.toList()).containsAll(asList("net.auth", "res.load")));

        HOFActivity.SentryCreateRootSpan("lobby", "app.lobby");
        // SentryCleanUp finishes the still-open root, which is what sends the "lobby" transaction.
        HOFActivity.SentryCleanUp();
        assertNotNull(transaction("lobby"));
    }

    /** A timing tracked before Sentry is enabled waits, and goes out with the next one once it is. */
    @Test
    public void chronoTimingsWaitForSentry() throws Exception {
        AnanasChrono.start("engine boot");
        // The tick below happens while Sentry is still disabled.
        assertFalse(Sentry.isEnabled());
        AnanasChrono.tick("engine boot", "Completed", true);
        launch();
        // The name joins the timing and its tick label; the tick held back before launch is sent
        // once Sentry runs.
        SentryTransaction boot = transaction("engine boot: Completed");
        assertTrue(boot.getTimestamp() >= boot.getStartTimestamp());
        assertNotNull(transaction("onCreate: Completed"));
    }
}
