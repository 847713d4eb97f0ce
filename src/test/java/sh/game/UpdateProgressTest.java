/*
 * Follows the startup screen through a full update: one patch is available and is served slowly.
 * On every poll the test records the tip, the version line and whether the bar spins, keeping only
 * changes. It then checks that the check, download and unzip steps each appeared before the game
 * was entered. A second launch, now starting from the patched version, finds a newer version whose
 * zip is missing and ends on the failure tip with the bar stopped.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateProgressTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Test
    public void startupScreenShowsTheCheckThenProgressAndVersionsThenAFailure() throws Exception {
        Host.serve(server.getRoot());
        Host.versions(server.getRoot(), "[\"6.5957.1\",\"6.5957.2\"]");
        // Patches are fetched from zipUrl as "change_<version>.zip".
        Host.put(server.getRoot(), GameVars.zipUrl + "change_6.5957.2.zip", Host.zip("index.html", "v2"));
        // Each answer waits a second, so every step stays on screen long enough for the polling to
        // record it.
        Host.delay = 1000;
        MainActivity app = Host.launch(0x20000).get();
        List<String> screens = new ArrayList<>();
        assertTrue(Host.await(() -> {
            String screen = app.txt_tip.getText() + " | " + app.txt_version.getText()
                    + (app.iv_bar.getVisibility() == View.VISIBLE && app.iv_bar.getAnimation() != null ? " | spinning" : "");
            // A new entry is added only when the screen differs from the last one recorded.
            if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen)) {
                screens.add(screen);
            }
            return Host.entered(app);
        }));
        assertTrue(screens.toString(), screens.contains("正在检查更新... |  | spinning"));
        assertTrue(screens.toString(), screens.contains("正在下载更新 100% | 当前版本 6.5957.1  最新版本 6.5957.2 | spinning"));
        assertTrue(screens.toString(), screens.contains("正在解压更新... | 当前版本 6.5957.1  最新版本 6.5957.2 | spinning"));
        assertEquals(View.VISIBLE, app.txt_tip.getVisibility());
        assertNull(app.iv_bar.getAnimation());

        // The local version is now 6.5957.2, so the only step needed is 6.5957.3, and no zip is
        // served for it.
        Host.versions(server.getRoot(), "[\"6.5957.2\",\"6.5957.3\"]");
        MainActivity next = Host.launch(0x20000).get();
        assertTrue(Host.await(() -> next.txt_tip.getText().toString().equals("更新失败，请重新启动游戏")));
        assertNull(next.iv_bar.getAnimation());
    }
}
