/*
 * Exercises the static helpers that the game's native side calls, and the small utilities beside
 * them. Each test runs against a launched GameActivity and files under its files directory.
 * Results come from return values and files on disk, or, for callbacks into the game, from
 * Cocos2dxHelper log lines read through nativeGot. The downloader test runs against a local HTTP
 * server started and stopped inside the test.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.game.AssetPaths;
import com.game.GameActivity;
import com.game.GameHost;
import com.sdk.util.ActivityStack;
import com.sdk.util.DataCache;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpPost;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The static helpers that the game's C++ side calls, and the small parts their callers use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private GameActivity game;
    /**
     * Files directory of the launched game; every file a test writes goes under it.
     */
    private File dir;

    @Before
    public void setUp() {
        game = GameHost.launch().get();
        dir = game.getFilesDir();
    }

    /**
     * Keeps only messages with the prefix and cuts it off, in logging order, so
     * nativeGot("nativeUnzipProgressCallback ") yields bare values such as 0.25.
     */
    private static List<String> nativeGot(String prefix) {
        List<String> got = new ArrayList<String>();
        for (String msg : GameHost.logged("Cocos2dxHelper")) {
            if (msg.startsWith(prefix)) {
                got.add(msg.substring(prefix.length()));
            }
        }
        return got;
    }

    /**
     * Arguments alternate entry name and contents; a name ending in / with empty text becomes a
     * directory entry. The archive is always dir/pack.zip, so each call replaces the last one.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File zip = new File(dir, "pack.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes());
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unzipExtractsEveryEntryAndReportsProgressAndTheEnd() throws Exception {
        // Four entries, one of them a directory; ../evil.txt names a path above out.
        File zip = zip("a.txt", "A", "sub/", "", "sub/b.txt", "B", "../evil.txt", "E");
        File out = new File(dir, "out");
        // The last two flags are on here, and this test expects both progress and finish messages;
        // the next test passes them off.
        assertTrue(AppUtils.unzipFile(zip.getPath(), out.getPath(), false, true, true));
        assertEquals("A", read(new File(out, "a.txt")));
        assertEquals("B", read(new File(out, "sub/b.txt")));
        // The entry that climbs out of out must not be written into its parent.
        assertFalse(new File(dir, "evil.txt").exists());
        // Two progress values, 0.25 and 0.5, are expected for this four-entry archive, then one
        // finish message "true success".
        assertEquals(List.of("0.25", "0.5"), nativeGot("nativeUnzipProgressCallback "));
        assertEquals(List.of("true success"), nativeGot("nativeUnzipFinishCallback "));
    }

    @Test
    public void unzipKeepsExistingFilesUnlessCoverAndFailsOnAMissingOrBrokenZip() throws Exception {
        File out = new File(dir, "out");
        out.mkdirs();
        Files.write(new File(out, "a.txt").toPath(), "old".getBytes());
        File zip = zip("a.txt", "new");
        // Third argument false keeps the existing a.txt, true overwrites it.
        assertTrue(AppUtils.unzipFile(zip.getPath(), out.getPath(), false, false, false));
        assertEquals("old", read(new File(out, "a.txt")));
        assertTrue(AppUtils.unzipFile(zip.getPath(), out.getPath(), true, false, false));
        assertEquals("new", read(new File(out, "a.txt")));
        // With the last flag false no finish message is logged, though both calls succeed.
        assertTrue(nativeGot("nativeUnzipFinishCallback ").isEmpty());

        // With the last flag true, a zip that does not exist and a file that is not a zip each
        // return false and log a false finish message naming the reason.
        assertFalse(AppUtils.unzipFile(new File(dir, "none.zip").getPath(), out.getPath(), true, false, true));
        Files.write(zip.toPath(), "not a zip".getBytes());
        assertFalse(AppUtils.unzipFile(zip.getPath(), out.getPath(), true, false, true));
        List<String> ends = nativeGot("nativeUnzipFinishCallback ");
        assertEquals("false zipFile not exist", ends.get(0));
        assertTrue(ends.get(1), ends.get(1).startsWith("false java.util.zip.ZipException"));
    }

    @Test
    public void fileTextRoundTripsAndChmodAndInstalledApps() throws Exception {
        String path = new File(dir, "note.txt").getPath();
        // Reading a file that does not exist gives an empty string; writing into a directory that
        // does not exist returns false.
        assertEquals("", AppUtils.readFileText(path));
        assertTrue(AppUtils.writeFileText(path, "saved game"));
        assertFalse(AppUtils.writeFileText(new File(dir, "none/note.txt").getPath(), "lost"));
        assertEquals("saved game", AppUtils.readFileText(path));

        // The test waits for the execute bit, polling up to 100 times 20 ms apart, about two
        // seconds, rather than expecting it right after chmodFile returns.
        AppUtils.chmodFile("755", path);
        for (int i = 0; i < 100 && !new File(path).canExecute(); i++) {
            Thread.sleep(20);
        }
        assertTrue(new File(path).canExecute());

        // The list is expected to contain "lhh;com.xyqlb.lhh;" for the game itself.
        assertTrue(AppUtils.listInstalledApps(game).contains("lhh;com.xyqlb.lhh;"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPxScalesByDensity() {
        // hdpi is 1.5 times the baseline density, so 10 dp becomes 15 px.
        assertEquals(15, AppUtils.dpToPx(game, 10));
    }

    @Test
    public void storageCheckShowsTheDialogOnAShortfall() {
        // Zero bytes always fit; Long.MAX_VALUE does not and brings up a dialog, read after idling
        // the main looper.
        assertTrue(AppUtils.checkStorageSpace(game, 0));
        assertFalse(AppUtils.checkStorageSpace(game, Long.MAX_VALUE));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(com.xyqlb.lhh.R.string.msg_internal_nomem), shadowOf(dialog).getMessage().toString());

        // With the resource path moved under external storage, the dialog shows the error title
        // and the SD card message instead of the internal-memory one.
        Cocos2dxHelper.sResourcePath = Environment.getExternalStorageDirectory().getPath() + "/game/";
        assertFalse(AppUtils.checkStorageSpace(game, Long.MAX_VALUE));
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(com.xyqlb.lhh.R.string.error_msg_title), shadowOf(dialog).getTitle().toString());
        assertEquals(game.getString(com.xyqlb.lhh.R.string.msg_sdcard_nomem), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void assetsAreCopiedAndCheckedAndProjectStringsRead() throws Exception {
        // Assets need copying until every path in requiredAssetPaths exists under the resource
        // path; empty files are enough.
        assertTrue(GameActivity.checkNeedCopyAssets());
        for (String required : AssetPaths.requiredAssetPaths) {
            File file = new File(Cocos2dxHelper.sResourcePath + required);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        assertFalse(GameActivity.checkNeedCopyAssets());

        File copy = new File(dir, "copy");
        // copyAssetsToDir returns a count, at least one here, and the copied u8sdk.properties
        // names LehihiUser as the user plugin.
        assertTrue(GameActivity.copyAssetsToDir(copy.getPath()) >= 1);
        assertTrue(read(new File(copy, "u8sdk.properties")).contains("USER_PLUGIN=com.u8.sdk.LehihiUser"));

        // Indices 0 to 2 give the project name and two strings; index 3 gives an empty string.
        assertEquals("lhh", GameActivity.getProjectString(0));
        assertEquals(game.getString(com.xyqlb.lhh.R.string.copy_msg), GameActivity.getProjectString(1));
        assertEquals(game.getString(com.xyqlb.lhh.R.string.recover_msg), GameActivity.getProjectString(2));
        assertEquals("", GameActivity.getProjectString(3));
    }

    @Test
    public void jsonFileStoreKeepsItsValuesEncrypted() throws Exception {
        String folder = dir.getPath() + "/";
        JsonFileStore store = new JsonFileStore(folder, "up.brk");
        // The saved file must not contain the plain value, yet a new store on the same file reads
        // it back; after delete the file is gone and the key reads null.
        store.putAndSave("rangestart", "65536");
        File file = new File(dir, "up.brk");
        assertFalse(read(file).contains("65536"));
        assertEquals("65536", new JsonFileStore(folder, "up.brk").get("rangestart"));
        store.delete();
        assertFalse(file.exists());
        assertNull(new JsonFileStore(folder, "up.brk").get("rangestart"));
    }

    @Test
    public void netStateFollowsWifiAndConnectivity() {
        // The state is a static field, so it is first set to WIFI to show that the receiver
        // changes it.
        NetStateManager.networkState = NetStateManager.NetworkType.WIFI;
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, a connectivity broadcast gives Mobile and EXTRA_NO_CONNECTIVITY gives
        // NOWAY; with Wi-Fi on and network id 3, WIFI again.
        wifi.setWifiEnabled(false);
        // NetStateReceive is an inner class, so it needs an enclosing NetStateManager instance.
        NetStateManager.NetStateReceive receiver = new NetStateManager().new NetStateReceive();
        receiver.onReceive(game, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NetStateManager.NetworkType.Mobile, NetStateManager.networkState);
        receiver.onReceive(game, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(NetStateManager.NetworkType.NOWAY, NetStateManager.networkState);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setNetworkId(3).build());
        receiver.onReceive(game, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NetStateManager.NetworkType.WIFI, NetStateManager.networkState);
    }

    @Test
    public void urlNormalizerKeepsTheSchemeThePathTheQueryAndTheFragment() {
        assertEquals("https://127.0.0.1/voice/get", UrlNormalizer.normalize("https://127.0.0.1/voice/get"));
        assertEquals("http://127.0.0.1:8080/my%20voice/?id=5&flag#top", UrlNormalizer.normalize("127.0.0.1:8080/my voice/?id=5&flag#top"));
    }

    @Test
    public void downloaderWritesTheReplyFromTheOffsetItResumesAt() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; every request
        // gets the five bytes world.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("world".getBytes());
            exchange.close();
        });
        server.start();
        try {
            File file = new File(dir, "part.amr");
            // The file already holds hello; downloadToFile from offset 5 writes the reply after
            // it, giving helloworld.
            Files.write(file.toPath(), "hello".getBytes());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/voice";
            HttpDownloader downloader = new HttpDownloader(url, 1024, 5000);
            // The request is executed first, then its reply is written to the file.
            assertTrue(downloader.executePost(new HttpPost(url)));
            assertTrue(downloader.downloadToFile(file.getPath(), 5, null, null));
            assertEquals("helloworld", new String(Files.readAllBytes(file.toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dataCacheAndActivityStack() {
        Object value = new Object();
        DataCache.getInstance().put("k", value);
        // DataCache returns the same instance that was stored, and null after remove.
        assertSame(value, DataCache.getInstance().get("k"));
        DataCache.getInstance().remove("k");
        assertNull(DataCache.getInstance().get("k"));

        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityStack.getInstance().add(first);
        ActivityStack.getInstance().add(second);
        // finishTop finishes the most recently added activity first, then the one below it.
        ActivityStack.getInstance().finishTop();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        ActivityStack.getInstance().finishTop();
        assertTrue(first.isFinishing());
    }
}
