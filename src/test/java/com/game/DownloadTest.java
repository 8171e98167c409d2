/*
 * Runs list-file downloads against a loopback HTTP server that serves in-memory bodies by path and
 * answers 404 for anything else. Each test writes a list file of a version line, a count and
 * "name:checksum-prefix" lines, starts the download through GameActivity's static methods, then
 * polls while idling the main looper until files or list contents match. setUp relaunches the host
 * with fresh statics and a bound download service. tearDown stops the download, runs what that
 * posted, frees any held response, then stops the server.
 */
package com.game;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.miratra.Md5Util;
import com.miratra.MyDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List-file downloads through GameActivity's static methods and the bound MyDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Bound to loopback on port 0, so the OS picks a free port for each test.
     */
    private HttpServer server;
    /**
     * Concurrent because server threads read bodies while the test thread is still adding them.
     */
    private final Map<String, String> files = new ConcurrentHashMap<String, String>();
    /**
     * One countDown frees the single held response; tearDown also counts down, so no handler
     * thread waits out its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the test thread and read by server threads, hence volatile; null means no path is
     * held back.
     */
    private volatile String slowPath = null;
    private String base;
    private File saveDir;
    private File list;

    @Before
    public void setUp() throws Exception {
        GameHost.launch();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while one handler thread sits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(slowPath)) {
                // Cleared before waiting, so only the first request for that path is held and any
                // later one is served at once.
                slowPath = null;
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = files.get(path);
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which also covers a served
            // empty string; a zero length would mean a chunked body instead.
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        });
        server.start();
        // The port is read after start because port 0 was asked for; base ends with "/" so list
        // paths can be appended.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        saveDir = new File(app.getFilesDir(), "res");
        saveDir.mkdirs();
        list = new File(app.getFilesDir(), "dlfiles.lst");
    }

    @After
    public void tearDown() {
        // Stop comes first and the looper is idled so its posted work runs, and only then is a
        // held response released.
        GameActivity.stopMiniDownload();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        server.stop(0);
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes the digest read as a positive number, and "%032x" keeps leading zeros, so
        // a digest whose first byte is 0x0a still starts "0a".
        return String.format("%032x", new BigInteger(1, digest));
    }

    private void writeList(String... lines) throws Exception {
        // writeList("a1:x", "b:y") writes "ver1.0\n2\na1:x\nb:y\n": the count always equals the
        // number of entries given.
        Files.write(list.toPath(), ("ver1.0\n" + lines.length + "\n" + String.join("\n", lines) + "\n").getBytes());
    }

    private String served(String path, String body) throws Exception {
        files.put(path, body);
        // Registers the body and returns the first 8 hex digits of its MD5, the form these tests
        // put after the colon in a list entry.
        return md5(body).substring(0, 8);
    }

    private boolean start() {
        // The save directory is passed with a trailing "/"; the boolean says whether a download
        // could be started.
        return GameActivity.startMiniDownload(4, list.getPath(), base, saveDir.getPath() + "/", 0);
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds; each round idles the main looper first so
        // posted callbacks run before the condition is checked.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private Set<String> listedNames() throws Exception {
        List<String> lines = Files.readAllLines(list.toPath());
        // Skips the version and count lines; a set, because the order of rewritten entries is not
        // checked.
        return new HashSet<String>(lines.subList(2, lines.size()));
    }

    @Test
    public void downloadsTheListKeepsMatchesAndDropsAMismatch() throws Exception {
        // A bare name like "a1" is fetched from /mini/a1 and saved under mini/a1, while
        // "img/b.png" keeps its own path; c3's listed prefix does not match what is served.
        writeList("a1:" + served("/mini/a1", "alpha"), "img/b.png:" + served("/img/b.png", "beta"),
                "c3:deadbeef");
        served("/mini/c3", "not what the list says");
        assertTrue(start());

        File a1 = new File(saveDir, "mini/a1");
        File b = new File(saveDir, "img/b.png");
        assertTrue(waitFor(() -> a1.exists() && b.exists()));
        assertEquals("alpha", new String(Files.readAllBytes(a1.toPath())));
        assertEquals("beta", new String(Files.readAllBytes(b.toPath())));
        assertFalse(new File(saveDir, "mini/c3").exists());
        // Neither the mismatched file nor a partial ".df" file for it is left behind.
        assertFalse(new File(saveDir, "mini/c3.df").exists());
        // a file that can't be read has no checksum, so it is never taken for a match
        assertNull(Md5Util.computeMd5(new File(saveDir, "mini/none")));
        // the list is rewritten with what is still in progress or pending: the mismatch stays listed
        assertTrue(waitFor(() -> {
            try {
                // The rewritten list still names c3 but no longer names the finished b.png.
                return listedNames().contains("c3:deadbeef") && !listedNames().toString().contains("b.png");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void aListThatIsAllDoneIsRewrittenWithNoNames() throws Exception {
        writeList("a1:" + served("/mini/a1", "alpha"), "a2:" + served("/mini/a2", "beta"));
        assertTrue(start());
        assertTrue(waitFor(() -> {
            try {
                // With every entry done, the list shrinks to its version line and a count of "0".
                return Files.readAllLines(list.toPath()).equals(Arrays.asList("ver1.0", "0"));
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(new File(saveDir, "mini/a1").exists() && new File(saveDir, "mini/a2").exists());
    }

    private boolean imageReported(String name) {
        // Image reports are seen as messages logged under the Cocos2dxHelper tag.
        return GameHost.logged("Cocos2dxHelper").contains("nativeDownloadAImage " + name);
    }

    @Test
    public void requestedImagesAreReportedWhenTheyArriveOrAreOnDisk() throws Exception {
        writeList("1001:" + served("/mini/1001", "one"), "1002:" + served("/mini/1002", "two"),
                "1003:" + served("/mini/1003", "three"));
        assertTrue(start());
        // The report for this image comes once entry 1001 has been downloaded.
        GameActivity.addAImageDownload(1001, "hero.png", true);
        assertTrue(waitFor(() -> imageReported("hero.png")));
        assertTrue(new File(saveDir, "mini/1001").exists());

        // A second request for the same entry, now already on disk, is reported too.
        GameActivity.addAImageDownload(1001, "hero-again.png", false);
        assertTrue(waitFor(() -> imageReported("hero-again.png")));
    }

    @Test
    public void stopHaltsTheWorkerAndAStartResumesWithWhatWasLeft() throws Exception {
        writeList("a1:" + served("/mini/a1", "alpha"), "a2:" + served("/mini/a2", "beta"));
        // The response for a2 is held until the latch is released.
        slowPath = "/mini/a2";
        assertTrue(start());
        Thread.sleep(500);
        GameActivity.stopMiniDownload();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        Thread.sleep(500);
        // Releasing the held response after the stop must not lead to either file being written.
        assertFalse(new File(saveDir, "mini/a1").exists());
        assertFalse(new File(saveDir, "mini/a2").exists());

        // Starting again with the same list brings both files down.
        assertTrue(start());
        assertTrue(waitFor(() -> new File(saveDir, "mini/a1").exists() && new File(saveDir, "mini/a2").exists()));
    }

    @Test
    public void withoutABoundServiceNothingIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Disconnects the first bound connection, so GameActivity is left without a service.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, MyDownloadService.class));
        writeList("a1:" + served("/mini/a1", "alpha"));
        // With no service, start fails, the image request is dropped, stop still answers true and
        // no mini directory is ever created.
        assertFalse(start());
        GameActivity.addAImageDownload(1, "x.png", true);
        assertTrue(GameActivity.stopMiniDownload());
        Thread.sleep(300);
        assertFalse(new File(saveDir, "mini").exists());
    }
}
