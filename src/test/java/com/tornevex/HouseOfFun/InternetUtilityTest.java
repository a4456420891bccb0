/*
 * Starts a com.sun HttpServer on an ephemeral loopback port before each test. It serves fixed
 * routes: a full file, a file that stalls partway, a small text, a PNG and a 404. The tests call
 * InternetUtility's static download and size methods, then check both the files written under
 * HOFActivity.GetFullPath() and the engine callbacks. Downloads end on other threads, so results
 * are read through await, a bounded wait until enough calls of a name exist. The stall route and
 * the stop test share the release latch.
 */
package com.tornevex.HouseOfFun;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The engine's downloads, against a server on 127.0.0.1 that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class InternetUtilityTest {
    /**
     * The seed is fixed at 7, so the 20000 bytes are the same on each run. The random content
     * makes misplaced or repeated ranges show up in the byte comparisons.
     */
    private static final byte[] GAME = new byte[20000];
    static { new Random(7).nextBytes(GAME); }

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read by the test thread. It starts as "none" and
     * becomes "null" when a request has no Range header, because String.valueOf of a null header
     * gives "null".
     */
    private volatile String range = "none";
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void launch() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.zip", x -> {
            range = String.valueOf(x.getRequestHeaders().getFirst("Range"));
            // Strips every non-digit: "bytes=5000-" becomes 5000, and the rest of GAME is sent
            // with 206. With no header, the offset is 0 and the reply is 200.
            int from = range.startsWith("bytes=") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            send(x, from > 0 ? 206 : 200, Arrays.copyOfRange(GAME, from, GAME.length));
        });
        server.createContext("/stalling.zip", x -> {
            // Declares the full 20000-byte length but writes only the first 4000, then waits on
            // release for up to 10 seconds before sending the rest.
            x.sendResponseHeaders(200, GAME.length);
            try {
                x.getResponseBody().write(GAME, 0, 4000);
                x.getResponseBody().flush();
                release.await(10, TimeUnit.SECONDS);
                x.getResponseBody().write(GAME, 4000, GAME.length - 4000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            x.close();
        });
        server.createContext("/small.txt", x -> send(x, 200, new byte[500]));
        server.createContext("/icon.png", x -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            send(x, 200, png.toByteArray());
        });
        server.createContext("/missing.zip", x -> send(x, 404, new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body; 0 would mean a chunked body of any
        // length.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** The engine's calls of that name, once there are that many (bounded wait). */
    private static List<String> await(String name, int count) throws InterruptedException {
        // Returns every call of that name recorded so far, which may be more than count.
        TestMarkets.await(() -> Engine.count(name) >= count, 10000);
        return Engine.calls(name);
    }

    private static int chunkTotal() {
        int sum = 0;
        // Each call reads "nativeDownloaderSetSize N"; the number after the first space is one
        // chunk, and the sum is the byte total reported so far.
        for (String c : Engine.calls("nativeDownloaderSetSize")) sum += Integer.parseInt(c.substring(c.indexOf(' ') + 1));
        return sum;
    }

    @Test
    public void engineDownloadsAGameUnderTheFullPathAndHearsItsProgress() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "game.zip");
        // The last argument is the byte count already on disk, 0 for a fresh download.
        InternetUtility.StartDownloadFileFromServer(base + "/game.zip", file.getPath(), 0);

        assertEquals(asList("nativeDownloaderSetIsFinish false false  20000 0"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals(asList("nativeSetFullDownloadSize 20000"), Engine.calls("nativeSetFullDownloadSize"));
        assertEquals(20000, chunkTotal());
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));
        assertEquals("null", range);
    }

    @Test
    public void aResumedDownloadAsksForTheRestAndAppendsIt() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "game.zip");
        // The file is seeded with 5000 bytes and 5000 is passed in. The client asks for
        // "bytes=5000-" and the server returns 15000 bytes, so chunkTotal counts only 15000.
        // GetDownloadingSize gives 5000 + 15000 = 20000, and the file equals GAME, so the new
        // bytes were appended.
        Files.write(file.toPath(), Arrays.copyOf(GAME, 5000));
        InternetUtility.StartDownloadFileFromServer(base + "/game.zip", file.getPath(), 5000);

        assertEquals(asList("nativeDownloaderSetIsFinish false false  20000 5000"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals("bytes=5000-", range);
        assertEquals(asList("nativeSetFullDownloadSize 20000"), Engine.calls("nativeSetFullDownloadSize"));
        assertEquals(15000, chunkTotal());
        assertEquals(20000, InternetUtility.GetDownloadingSize());
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theEngineStopsADownloadMidway() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "stalling.zip");
        InternetUtility.StartDownloadFileFromServer(base + "/stalling.zip", file.getPath(), 0);
        // Waits until the first 4000 bytes are reported. The stop answer is set before the latch
        // releases, so it is already in place when the remaining bytes arrive, and the file ends
        // with exactly 4000 bytes.
        TestMarkets.await(() -> chunkTotal() >= 4000, 10000);
        Engine.answer("nativeStopDownloadFileFromServer", true);
        release.countDown();

        assertEquals(asList("nativeDownloaderSetIsFinish false false  4000 0"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals(4000, chunkTotal());
        assertArrayEquals(Arrays.copyOf(GAME, 4000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wholeFileDownloadsAnswerTheServerSizeOrWhyNot() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "config.zip");
        // The last argument is an id echoed in nativeGetResponse, after the server's size: "20000
        // 51".
        InternetUtility.DownloadFileFromServer(base + "/game.zip", file.getPath(), 51);
        assertEquals(asList("nativeGetResponse 20000 51"), await("nativeGetResponse", 1));
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));

        // A 404 is answered as "404_Not_Found", and a URL with an unusable scheme as "error". Each
        // uses its own target path.
        InternetUtility.DownloadFileFromServer(base + "/missing.zip", file.getPath() + "2", 52);
        assertEquals("nativeGetResponse 404_Not_Found 52", await("nativeGetResponse", 2).get(1));
        InternetUtility.DownloadFileFromServer("nohttp://127.0.0.1/x", file.getPath() + "3", 53);
        assertEquals("nativeGetResponse error 53", await("nativeGetResponse", 3).get(2));
    }

    @Test
    public void sizeQueriesReportMinusOneBelow1000BytesOrOnFailure() throws Exception {
        // Three cases: a full file, a 500-byte file, and port 1 with nothing listening. Each call
        // returns 0 at once, and the size arrives later. Awaiting each answer before the next
        // query keeps the recorded order fixed for the assertion.
        String[] urls = {base + "/game.zip", base + "/small.txt", "http://127.0.0.1:1/game.zip"};
        for (int i = 0; i < urls.length; i++) {
            assertEquals(0, InternetUtility.GetSizeOfFileFromServer(urls[i], 7 + i));
            await("nativeGetFileSize", i + 1);
        }
        assertEquals(asList("nativeGetFileSize 7 20000", "nativeGetFileSize 8 -1", "nativeGetFileSize 9 -1"), Engine.calls("nativeGetFileSize"));
    }

    /** Two size queries in a row: each asks for its own file and is answered under its own id. */
    @Test
    public void sizeQueriesInQuickSuccessionAnswerEachUnderItsOwnId() throws Exception {
        InternetUtility.GetSizeOfFileFromServer(base + "/game.zip", 21);
        InternetUtility.GetSizeOfFileFromServer(base + "/small.txt", 22);
        List<String> sizes = new ArrayList<>(await("nativeGetFileSize", 2));
        // Sorted because the two answers can be recorded in either order.
        Collections.sort(sizes);
        assertEquals(asList("nativeGetFileSize 21 20000", "nativeGetFileSize 22 -1"), sizes);
    }

    @Test
    public void lobbyIconsAndImagesAreSavedAsPngUnderTheFullPath() throws Exception {
        InternetUtility.DownloadLobbyIcon(base + "/icon.png", "lobby_icon.png");
        InternetUtility.DownloadImage(base + "/icon.png", "banner.png");
        // Joins, for up to 10 seconds each, the threads named DownloadImage that exist at this
        // moment.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DownloadImage")) t.join(10000);
        }
        for (String name : new String[] {"lobby_icon.png", "banner.png"}) {
            Bitmap saved = BitmapFactory.decodeFile(HOFActivity.GetFullPath() + name);
            // The route's bitmap is 40 by 30, so a matching decode shows each image was saved
            // whole under its own name in GetFullPath.
            assertEquals(name, "40x30", saved.getWidth() + "x" + saved.getHeight());
        }
    }
}
