/*
 * Exercises the Java voice layer end to end: recording from a scripted shadow microphone, playback
 * through ShadowMediaPlayer, the recorder's pure conversion helpers, and HTTP upload and download
 * against a local HttpServer. The shadowed native callbacks each append one string to the shared
 * calls list, so every test asserts on that ordered log. setUp clears the log and starts a fresh
 * server on a free port, and tearDown stops it and removes the microphone source. Results arrive
 * on background threads or the main looper, so tests poll with waitForCall instead of asserting
 * right after a call returns.
 */
package org.cocos2dx.extensions.speech;

import android.os.Looper;

import com.game.GameHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice through SpeechEngineJava and SpeechHttpEngineJava; the shadows below stand for the game's C++ side. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.extensions.speech",
        shadows = {VoiceTest.GameSpeech.class, VoiceTest.GameSpeechHttp.class})
public class VoiceTest {

    /** What the game's C++ side received, in order. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // Holds the PCM last handed to the encoder, trimmed to len bytes because the passed array may
    // be longer than the valid data.
    static volatile byte[] encoded;

    // Replaces the native methods of SpeechEngineJava; the instrumentedPackages setting is what
    // lets Robolectric apply it to this project's class.
    @Implements(SpeechEngineJava.class)
    public static class GameSpeech {
        @Implementation
        protected void changeEncAmrToPcmAndSave(String src, String dest) throws Exception {
            calls.add("decode " + src + " " + dest);
            // Copies the source unchanged so a real file exists at the destination for the player;
            // Files.copy without REPLACE_EXISTING throws if that destination is already there.
            Files.copy(new File(src).toPath(), new File(dest).toPath());
        }

        @Implementation
        protected void changePcmDataToEncAmrAndSave(byte[] data, int len, String path) {
            encoded = Arrays.copyOf(data, len);
            calls.add("encode " + len + " " + path);
        }

        @Implementation
        protected void onRecordData(byte[] data, int len, byte[] buff) {
            calls.add("data " + len);
        }

        @Implementation
        protected void onRecordSave(String path) {
            calls.add("save " + path);
        }

        @Implementation
        protected void onPlayEnd() {
            calls.add("playEnd");
        }
    }

    // Progress and data are joined by a space, so an empty data string still leaves a trailing
    // space, as in "upload 0 ".
    @Implements(SpeechHttpEngineJava.class)
    public static class GameSpeechHttp {
        @Implementation
        protected void onUpload(String path, int progress, String data) {
            calls.add("upload " + progress + " " + data);
        }

        @Implementation
        protected void onDownload(String path, int progress) {
            calls.add("download " + progress);
        }
    }

    private File dir;
    private HttpServer server;
    // Request bodies in arrival order, appended from the server's handler thread, hence the
    // synchronized list.
    private final List<byte[]> posted = Collections.synchronizedList(new ArrayList<byte[]>());
    // Body every request gets; volatile because tests change it while the server thread reads it.
    private volatile String reply = "{\"code\":0,\"data\":\"voice-17\"}";

    @Before
    public void setUp() throws Exception {
        GameHost.launch();
        calls.clear();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request body before answering with 200, the current reply and its exact
        // length; closing the response stream ends the exchange.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            posted.add(in.readAllBytes());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Removes the microphone script so a source left by one test cannot feed the next.
        ShadowAudioRecord.clearSource();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A URL on this machine where nothing listens. */
    private static String unreachable(String path) throws Exception {
        // The socket is closed when the try block ends, so the returned port had a listener only
        // during this call.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /** Runs a call as the game's own thread does: a thread with no Looper. */
    private static <T> T onGameThread(java.util.concurrent.Callable<T> call) throws Exception {
        // One-element arrays let the lambda hand back its result or exception; join makes the
        // worker's writes visible here before they are read.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    // Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
    // round so work posted there runs; false on timeout.
    private static boolean waitForCall(String call) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.contains(call)) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** A microphone that gives the chunks, then nothing until the recording is ended. */
    private static CountDownLatch microphone(byte[]... chunks) {
        // Once the script is empty, each read blocks up to five seconds on this latch, then
        // returns 0, so the recorder sees an idle microphone instead of endless data.
        CountDownLatch ended = new CountDownLatch(1);
        // Copied into an ArrayList because the list from Arrays.asList does not support remove.
        List<byte[]> script = new ArrayList<byte[]>(Arrays.asList(chunks));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (script.isEmpty()) {
                    try {
                        ended.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                byte[] chunk = script.remove(0);
                System.arraycopy(chunk, 0, data, offset, chunk.length);
                return chunk.length;
            }
        });
        return ended;
    }

    // 512 bytes of one value; value 0 is the silence these tests rely on.
    private static byte[] chunk(int value) {
        byte[] chunk = new byte[512];
        Arrays.fill(chunk, (byte) value);
        return chunk;
    }

    @Test
    public void recordSkipsLeadingSilenceThenEncodesAndSaves() throws Exception {
        String path = new File(dir, "rec.amr").getPath();
        // Two silent chunks, then 5, 0 and 9; only the two leading silent ones are expected to be
        // dropped.
        CountDownLatch ended = microphone(chunk(0), chunk(0), chunk(5), chunk(0), chunk(9));
        assertEquals(0, (int) onGameThread(() -> SpeechEngineJava.static_startRecord(path)));
        // Waits up to about two seconds for three data callbacks, one per chunk after the leading
        // silence.
        for (int i = 0; i < 200 && Collections.frequency(calls, "data 512") < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, (int) onGameThread(() -> SpeechEngineJava.static_endRecord(0)));
        // Released only after endRecord so the blocked read returns 0 and the recording thread can
        // finish.
        ended.countDown();

        assertTrue(waitForCall("save " + path));
        // The inner silent chunk is kept, so the encoder gets 3 × 512 = 1536 bytes in microphone
        // order.
        assertEquals(Arrays.asList("data 512", "data 512", "data 512", "encode 1536 " + path, "save " + path), calls);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(chunk(5));
        expected.write(chunk(0));
        expected.write(chunk(9));
        assertArrayEquals(expected.toByteArray(), encoded);
    }

    @Test
    public void allSilentRecordingSavesNothing() throws Exception {
        String path = new File(dir, "quiet.amr").getPath();
        CountDownLatch ended = microphone(chunk(0), chunk(0));
        onGameThread(() -> SpeechEngineJava.static_startRecord(path));
        // Fixed sleeps rather than polling, since the expected outcome is that no callback ever
        // arrives.
        Thread.sleep(200);
        onGameThread(() -> SpeechEngineJava.static_endRecord(0));
        ended.countDown();
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void stopRightAfterStartEndsTheRecording() throws Exception {
        CountDownLatch ended = microphone(chunk(5));
        String path = new File(dir, "short.amr").getPath();
        // Adding the two results only serves to run start and end back to back in one game-thread
        // call; even the non-silent chunk must produce no callbacks.
        onGameThread(() -> SpeechEngineJava.static_startRecord(path) + SpeechEngineJava.static_endRecord(0));
        Thread.sleep(300);
        ended.countDown();
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void playDecodesOnceThenPlaysAndEnds() throws Exception {
        // A 500 ms duration with no preparation delay, so the one-second idle below lets playback
        // complete.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        File amr = new File(dir, "msg.amr");
        Files.write(amr.toPath(), new byte[] {1, 2, 3});

        onGameThread(() -> SpeechEngineJava.static_startPlay(amr.getPath()));
        // The decode is already logged when startPlay returns, and its destination is the source
        // path plus ".wav".
        assertEquals(Arrays.asList("decode " + amr.getPath() + " " + amr.getPath() + ".wav"), calls);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(waitForCall("playEnd"));

        // the decoded file is reused; a second start of the same path stops it, so no end follows
        onGameThread(() -> SpeechEngineJava.static_startPlay(amr.getPath()));
        onGameThread(() -> SpeechEngineJava.static_startPlay(amr.getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Only the first playback's end is counted, and the single decode shows the .wav file was
        // reused.
        assertEquals(1, Collections.frequency(calls, "playEnd"));
        assertEquals(1, calls.stream().filter(c -> c.startsWith("decode")).count());
        assertEquals(0, (int) onGameThread(SpeechEngineJava::static_endPlay));
    }

    @Test
    public void volumeAndTimeLimitKeepTheirValuesAndPauseIsRefused() throws Exception {
        // Setters run on a game thread while the getters below are read directly, checking the
        // stored values are shared across threads.
        onGameThread(() -> {
            SpeechEngineJava.static_setPlayVolume(0.25f);
            SpeechEngineJava.static_setRecordTimeLimit(30);
            return null;
        });
        assertEquals(0.25f, SpeechEngineJava.static_getPlayVolume(), 0);
        assertEquals(30, SpeechEngineJava.static_getRecordTimeLimit());
        // Pause and restart of both recording and playback are expected to return -1.
        assertEquals(-1, SpeechEngineJava.static_pauseRecord());
        assertEquals(-1, SpeechEngineJava.static_restartRecord());
        assertEquals(-1, SpeechEngineJava.static_pausePlay());
        assertEquals(-1, SpeechEngineJava.static_restartPlay());
    }

    @Test
    public void conversionRulesOfTheRecorder() {
        // 0xFF becomes 0x00, 0x7F and 0 becomes 0x00, 0x80, which matches shifting the unsigned
        // sample by 128 into the high byte of a little-endian 16-bit sample.
        assertArrayEquals(new byte[] {0, 0x7F, 0, (byte) 0x80}, AudioRecorder.convert8BitTo16Bit(new byte[] {(byte) 0xFF, 0}));
        assertNull(AudioRecorder.convert8BitTo16Bit(new byte[0]));
        byte[] pcm = {1, 2, 3, 4};
        // From 4000 Hz each 2-byte sample is doubled, at 8000 Hz the same array comes back, from
        // 16000 Hz every other sample is kept, and 11025 Hz gives null.
        assertArrayEquals(new byte[] {1, 2, 1, 2, 3, 4, 3, 4}, AudioRecorder.resample(pcm, 4000));
        assertSame(pcm, AudioRecorder.resample(pcm, 8000));
        assertArrayEquals(new byte[] {1, 2}, AudioRecorder.resample(pcm, 16000));
        assertNull(AudioRecorder.resample(pcm, 11025));
        // One 8-bit sample at 4000 Hz is widened to 16 bits and then doubled: 0xFF becomes 0x00,
        // 0x7F, repeated twice.
        assertArrayEquals(new byte[] {0, 0x7F, 0, 0x7F}, AudioRecorder.normalizePcm(new byte[] {(byte) 0xFF}, 4000, 8));
        assertNull(AudioRecorder.normalizePcm(pcm, 8000, 24));
        assertTrue(AudioRecorder.isSilent(new byte[] {0, 0, 7}, 2));
        assertFalse(AudioRecorder.isSilent(new byte[] {0, 0, 7}, 9));
    }

    // Naive search returning the first start index of part in data, or -1; the labelled continue
    // moves to the next start on a mismatch.
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    @Test
    public void uploadPostsTheFileInRangedChunks() throws Exception {
        // Fixed seed 3 makes the file contents the same on every run.
        byte[] voice = new byte[200000];
        new java.util.Random(3).nextBytes(voice);
        File file = new File(dir, "up.amr");
        Files.write(file.toPath(), voice);

        assertEquals(0, SpeechHttpEngineJava.static_upload(file.getPath(), url("/voice/up?uid=9"), 5000));
        assertTrue(waitForCall("upload 100 voice-17"));
        // Progress after each 64 KiB chunk is the truncated percentage: 65536/200000 gives 32,
        // 131072/200000 gives 65 and 196608/200000 gives 98, with the server's data only on the
        // final 100.
        assertEquals(Arrays.asList("upload 0 ", "upload 32 ", "upload 65 ", "upload 98 ", "upload 100 voice-17"), calls);

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Ranges run from start to end, the last holding the remaining 3392 bytes; uid comes from
        // the upload URL's query.
        String[] ranges = {"range=0-65536&total=200000&uid=9", "range=65536-131072&total=200000&uid=9",
                "range=131072-196608&total=200000&uid=9", "range=196608-200000&total=200000&uid=9"};
        assertEquals(4, posted.size());
        byte[] dataHead = "\r\n------------d29fac75f95d9bd\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n".getBytes();
        for (int i = 0; i < 4; i++) {
            byte[] body = posted.get(i);
            // File bytes start after the first blank line and end where the data field's header
            // begins; the text of that field must start with the chunk's range.
            int start = indexOf(body, "\r\n\r\n".getBytes()) + 4;
            int end = indexOf(body, dataHead);
            received.write(body, start, end - start);
            assertTrue(new String(body, end + dataHead.length, body.length - end - dataHead.length).startsWith(ranges[i]));
        }
        // Rebuilding the file from the four bodies shows the chunks cover it exactly once, in
        // order.
        assertArrayEquals(voice, received.toByteArray());
    }

    @Test
    public void uploadErrorsComeBackAsNegativeCodes() throws Exception {
        // These two input errors come back directly from static_upload rather than through the
        // callback.
        assertEquals(SpeechHttpEngineJava.UPLOAD_ERROR_SMALL, SpeechHttpEngineJava.static_upload("", url("/up"), 5000));
        assertEquals(SpeechHttpEngineJava.UPLOAD_ERROR_URL, SpeechHttpEngineJava.static_upload("a.amr", "", 5000));

        File file = new File(dir, "small.amr");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A nonzero server code 7 is expected to be reported as progress -7 with empty data.
        reply = "{\"code\":7,\"data\":\"\"}";
        SpeechHttpEngineJava.static_upload(file.getPath(), url("/up"), 5000);
        assertTrue(waitForCall("upload -7 "));

        SpeechHttpEngineJava.static_upload(file.getPath(), unreachable("/up"), 2000);
        // A failed connection is expected to be reported as progress -1000.
        assertTrue(waitForCall("upload -1000 "));
    }

    @Test
    public void downloadPostsTheProbeAndSavesTheReply() throws Exception {
        reply = "voice bytes";
        File file = new File(dir, "down.amr");
        String url = url("/voice/get?id=5");
        assertEquals(0, SpeechHttpEngineJava.static_download(url, file.getPath(), 5000));
        assertTrue(waitForCall("download 100"));
        assertEquals("voice bytes", new String(Files.readAllBytes(file.toPath())));
        // The request body is a form field whose value is the URL-encoded "range=0-0&id=5", with
        // id taken from the download URL's query.
        assertEquals("data=range%3D0-0%26id%3D5", new String(posted.get(0)));
    }

    @Test
    public void downloadFromAnUnreachableServerReportsFailure() throws Exception {
        File file = new File(dir, "none.amr");
        SpeechHttpEngineJava.static_download(unreachable("/get"), file.getPath(), 2000);
        // A failed download reports -1 and must leave no file behind.
        assertTrue(waitForCall("download -1"));
        assertFalse(file.exists());
    }
}
