/*
 * Tests the update check that MainActivity runs at launch against the local server: how the stored
 * version is kept or reset, when the game is entered, and how each failure ends. Setup serves a
 * fresh empty folder, so a test that serves no list gets a 404. Tests build a version list and
 * patch zips with Host, launch, and then wait on Host.requests, the tip text or the entered state.
 * The version under the "ddcq" preferences is expected to change only after a whole patch chain
 * has been copied into the game folder. A failed download, a failed copy or a patch that breaks
 * out of its folder leaves it unchanged.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    /**
     * The preferences file the app keeps its "version" in.
     */
    private SharedPreferences prefs;

    @Before
    public void serve() throws Exception {
        Host.serve(server.getRoot());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ddcq", 0);
    }

    private static String gameDir(MainActivity app) {
        // The folder the game files are copied into: the app's game directory plus the game URL
        // turned into a path.
        return Utils.getAPP_gameDir(app) + Utils.getFileDirByUrl(GameVars.gameUrl);
    }

    /** Waits until the version list was served and its answer reached the main looper. */
    private static void settle() throws Exception {
        // Host counts a request only after its answer is closed, so this proves that the answer
        // was sent.
        assertTrue(Host.await(() -> Host.requests > 0));
        // Gives the app's network side time to post its result before the looper is drained.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localVersionIsStoredResetWhenOlderAndKeptWhenNewer() throws Exception {
        // The first launch stores the default version even though the version request fails.
        Host.launch(0x20000);
        assertEquals(GameVars.DEFAULT_VERSION, prefs.getString("version", null));

        File preloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ddcq/preloadPath/version/a.js");
        preloaded.getParentFile().mkdirs();
        preloaded.createNewFile();
        // A stored version newer than the default is kept, and so is the preload folder.
        prefs.edit().putString("version", "6.5958.0").commit();
        assertEquals("6.5958.0", Host.launch(0x20000).get().localVersion);
        assertTrue(preloaded.exists());

        // A stored version older than the default is reset to the default, and the preload folder
        // is deleted.
        prefs.edit().putString("version", "6.5956.9").commit();
        assertEquals(GameVars.DEFAULT_VERSION, Host.launch(0x20000).get().localVersion);
        assertEquals(GameVars.DEFAULT_VERSION, prefs.getString("version", null));
        assertFalse(preloaded.getParentFile().exists());
    }

    @Test
    public void localVersionLastInTheListEntersTheGame() throws Exception {
        Host.versions(server.getRoot(), "[\"6.5957.0\",\"6.5957.1\"]");
        MainActivity app = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> Host.entered(app)));
        // Entering the game keeps the screen on.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void localVersionMissingFromTheListOnlyAsksForANewPackage() throws Exception {
        // The local version is not in the list. The app only shows a toast: it downloads nothing,
        // so exactly one request is made, and it never enters the game.
        Host.versions(server.getRoot(), "[\"6.5958.0\",\"6.5958.1\"]");
        MainActivity app = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("更新内容较多，建议重新下载最新包", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(Host.entered(app));
        assertEquals(1, Host.requests);
    }

    private static String tip(MainActivity app) {
        return app.txt_tip.getText().toString();
    }

    @Test
    public void errorAnswerOrInvalidListStopsTheCheckAndShowsTheFailure() throws Exception {
        // Nothing is served, so the version request gets a 404. That ends on the failure tip, with
        // no toast.
        MainActivity app = Host.launch(0x20000).get();
        settle();
        assertFalse(Host.entered(app));
        assertNull(ShadowToast.getLatestToast());
        assertEquals("更新失败，请重新启动游戏", tip(app));

        // An answer that is not JSON fails the same way.
        Host.put(server.getRoot(), GameVars.versionUrl, "<html>".getBytes());
        MainActivity second = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> tip(second).equals("更新失败，请重新启动游戏")));
    }

    @Test
    public void downloadFailureShowsTheFailureAndKeepsTheVersion() throws Exception {
        Host.versions(server.getRoot(), "[\"6.5957.1\",\"6.5957.2\"]");
        // Only the zip address moves, to port 1 on localhost, where nothing answers. The list is
        // still served, but the download cannot connect.
        GameVars.zipUrl = GameVars.zipUrl.replaceFirst("^http://[^/]+", "http://127.0.0.1:1");
        MainActivity app = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> tip(app).equals("更新失败，请重新启动游戏")));
        assertFalse(Host.entered(app));
        assertEquals(GameVars.DEFAULT_VERSION, prefs.getString("version", null));
    }

    @Test
    public void failedCopyIntoTheGameKeepsTheVersionAndShowsTheFailure() throws Exception {
        Host.versions(server.getRoot(), "[\"6.5957.1\",\"6.5957.2\"]");
        Host.put(server.getRoot(), GameVars.zipUrl + "change_6.5957.2.zip", Host.zip("index.html", "v2"));
        // A directory placed where the patch's index.html must be written makes the copy into the
        // game fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "ddcq/preloadPath/version/"
                + Utils.getFileDirByUrl(GameVars.gameUrl) + "index.html/old").mkdirs();
        MainActivity app = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> tip(app).equals("更新失败，请重新启动游戏")));
        settle();
        assertFalse(Host.entered(app));
        assertEquals(GameVars.DEFAULT_VERSION, prefs.getString("version", null));
    }

    @Test
    public void patchChainCopiesEachPatchOverTheGameAndEnters() throws Exception {
        // Two patches in a row. Each is copied over the game in list order, so 6.5958.0's
        // js/main.js replaces the one from 6.5957.2.
        Host.versions(server.getRoot(), "[\"6.5957.1\",\"6.5957.2\",\"6.5958.0\"]");
        Host.put(server.getRoot(), GameVars.zipUrl + "change_6.5957.2.zip",
                Host.zip("index.html", "v2", "js/main.js", "v2"));
        Host.put(server.getRoot(), GameVars.zipUrl + "change_6.5958.0.zip", Host.zip("js/main.js", "v3"));
        MainActivity app = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> Host.entered(app)));

        String game = gameDir(app);
        assertEquals("v2", Files.readString(new File(game, "index.html").toPath()));
        assertEquals("v3", Files.readString(new File(game, "js/main.js").toPath()));
        // The folders each patch was unzipped into are removed after copying.
        assertFalse(new File(game, "6.5957.2").exists());
        assertFalse(new File(game, "6.5958.0").exists());
        // The stored version is the last one applied.
        assertEquals("6.5958.0", prefs.getString("version", null));
    }

    @Test
    public void patchWithAnEntryOutsideItsFolderStopsTheChain() throws Exception {
        Host.versions(server.getRoot(), "[\"6.5957.1\",\"6.5957.2\"]");
        // The entry's name climbs out of the folder the patch unzips into.
        Host.put(server.getRoot(), GameVars.zipUrl + "change_6.5957.2.zip", Host.zip("../x", "evil"));
        MainActivity app = Host.launch(0x20000).get();
        String game = gameDir(app);
        // The folder check also holds before anything is unzipped, so the wait mostly turns on the
        // zip request being answered.
        assertTrue(Host.await(() -> Host.requests == 2 && !new File(game, "6.5957.2").exists()));
        settle();
        // Nothing was written outside the patch folder, the chain stopped and the version was
        // kept.
        assertFalse(new File(game, "x").exists());
        assertFalse(Host.entered(app));
        assertEquals(GameVars.DEFAULT_VERSION, prefs.getString("version", null));
    }
}
