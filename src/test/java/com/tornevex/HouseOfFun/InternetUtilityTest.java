package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J17: the engine's downloads, against a server on 127.0.0.1 that the test starts. */
@RunWith(RobolectricTestRunner.class)
public class InternetUtilityTest {
    private static final byte[] GAME = new byte[20000];
    static {
        for (int i = 0; i < GAME.length; i++) GAME[i] = (byte) (i * 31 + i / 256);
    }

    private HttpServer server;
    private String base;
    private final Map<String, String> ranges = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void launch() throws Exception {
        AndroidHost.launch(AndroidHost.launcherIntent());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.zip", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.put("game.zip", String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (GAME.length - 1) + "/" + GAME.length);
            send(x, range == null ? 200 : 206, Arrays.copyOfRange(GAME, from, GAME.length));
        });
        server.createContext("/stalling.zip", x -> {
            x.sendResponseHeaders(200, GAME.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(GAME, 0, 4000);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(GAME, 4000, GAME.length - 4000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.createContext("/small.txt", x -> send(x, 200, new byte[500]));
        server.createContext("/icon.png", x -> send(x, 200, png(40, 30)));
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
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The engine's calls of that name, waiting (bounded) until there are that many. */
    private static List<String> await(String name, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; Engine.count(name) < count && System.currentTimeMillis() < end; ) Thread.sleep(20);
        return Engine.calls(name);
    }

    private static int chunkTotal() {
        int sum = 0;
        for (String c : Engine.calls("nativeDownloaderSetSize")) sum += Integer.parseInt(c.substring(c.indexOf(' ') + 1));
        return sum;
    }

    @Test
    public void engineDownloadsAGameUnderTheFullPathAndHearsItsProgress() throws Exception {
        String file = HOFActivity.GetFullPath() + "game.zip";
        InternetUtility.StartDownloadFileFromServer(base + "/game.zip", file, 0);

        assertEquals(Arrays.asList("nativeDownloaderSetIsFinish false false  20000 0"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals(Arrays.asList("nativeSetFullDownloadSize 20000"), Engine.calls("nativeSetFullDownloadSize"));
        assertEquals(20000, chunkTotal());
        assertArrayEquals(GAME, Files.readAllBytes(new File(file).toPath()));
        assertEquals("null", ranges.get("game.zip"));
    }

    @Test
    public void aResumedDownloadAsksForTheRestAndAppendsIt() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "game.zip");
        Files.write(file.toPath(), Arrays.copyOf(GAME, 5000));
        InternetUtility.StartDownloadFileFromServer(base + "/game.zip", file.getPath(), 5000);

        assertEquals(Arrays.asList("nativeDownloaderSetIsFinish false false  20000 5000"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals("bytes=5000-", ranges.get("game.zip"));
        assertEquals(Arrays.asList("nativeSetFullDownloadSize 20000"), Engine.calls("nativeSetFullDownloadSize"));
        assertEquals(15000, chunkTotal());
        assertEquals(20000, InternetUtility.GetDownloadingSize());
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theEngineStopsADownloadMidway() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "stalling.zip");
        InternetUtility.StartDownloadFileFromServer(base + "/stalling.zip", file.getPath(), 0);
        for (long end = System.currentTimeMillis() + 10000; chunkTotal() < 4000 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        Engine.answer("nativeStopDownloadFileFromServer", true);
        release.countDown();

        assertEquals(Arrays.asList("nativeDownloaderSetIsFinish false false  4000 0"), await("nativeDownloaderSetIsFinish", 1));
        assertEquals(4000, chunkTotal());
        assertArrayEquals(Arrays.copyOf(GAME, 4000), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wholeFileDownloadsAnswerTheServerSizeOrWhyNot() throws Exception {
        File file = new File(HOFActivity.GetFullPath() + "config.zip");
        InternetUtility.DownloadFileFromServer(base + "/game.zip", file.getPath(), 51);
        assertEquals(Arrays.asList("nativeGetResponse 20000 51"), await("nativeGetResponse", 1));
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));

        InternetUtility.DownloadFileFromServer(base + "/missing.zip", file.getPath() + "2", 52);
        assertEquals("nativeGetResponse 404_Not_Found 52", await("nativeGetResponse", 2).get(1));
        InternetUtility.DownloadFileFromServer("nohttp://127.0.0.1/x", file.getPath() + "3", 53);
        assertEquals("nativeGetResponse error 53", await("nativeGetResponse", 3).get(2));
    }

    @Test
    public void sizeQueriesReportMinusOneBelow1000BytesOrOnFailure() throws Exception {
        assertEquals(0, InternetUtility.GetSizeOfFileFromServer(base + "/game.zip", 7));
        await("nativeGetFileSize", 1);
        InternetUtility.GetSizeOfFileFromServer(base + "/small.txt", 8);
        await("nativeGetFileSize", 2);
        server.stop(0);
        InternetUtility.GetSizeOfFileFromServer(base + "/game.zip", 9);
        assertEquals(Arrays.asList("nativeGetFileSize 7 20000", "nativeGetFileSize 8 -1", "nativeGetFileSize 9 -1"), await("nativeGetFileSize", 3));
    }

    @Test
    public void lobbyIconsAndImagesAreSavedAsPngUnderTheFullPath() throws Exception {
        InternetUtility.DownloadLobbyIcon(base + "/icon.png", "lobby_icon.png");
        Bitmap icon = BitmapFactory.decodeFile(HOFActivity.GetFullPath() + "lobby_icon.png");
        assertEquals(40, icon.getWidth());
        assertEquals(30, icon.getHeight());

        InternetUtility.DownloadImage(base + "/icon.png", "banner.png");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DownloadImage")) t.join(10000);
        }
        Bitmap banner = BitmapFactory.decodeFile(HOFActivity.GetFullPath() + "banner.png");
        assertEquals(40, banner.getWidth());
        assertEquals(30, banner.getHeight());
    }
}
