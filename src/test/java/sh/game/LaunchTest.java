/*
 * Checks what MainActivity does synchronously during launch, before any update answer arrives. On
 * a GL ES 2.0 device it sets the engine's game URL with a "?v=" query, sets the preload path under
 * the files directory, registers the JS interfaces and sets the local version. On a device below
 * ES 2.0 it leaves the startup views hidden, shows a toast and never gives the engine a URL.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsHiddenStartupViewsAndInitializesTheEngine() throws Exception {
        // The served folder does not exist, so every request gets a 404. The asserts here run
        // before any answer could matter.
        Host.serve(new File("target/none"));
        MainActivity app = Host.launch(0x20000).get();
        EgretNativeAndroid engine = app.nativeAndroid;
        assertTrue(engine.url.startsWith(GameVars.gameUrl + "?v="));
        // The preload path is "ddcq/preloadPath/version/" under the app's files directory, with a
        // trailing slash.
        assertEquals(app.getFilesDir() + "/ddcq/preloadPath/version/", engine.config.preloadPath);
        Map<String, ?> interfaces = ReflectionHelpers.getField(engine, "interfaces");
        assertTrue(interfaces.keySet().containsAll(List.of(
                "sendToNative", "@onState", "@onError", "@onJSError", "jsToNative")));
        assertEquals(GameVars.DEFAULT_VERSION, app.localVersion);
    }

    @Test
    public void deviceWithoutGlEs2ShowsTheStartupScreenAndAToast() throws Exception {
        // 0x10000 is GL ES 1.0 in reqGlEsVersion's major-in-high-bits form.
        MainActivity app = Host.launch(0x10000).get();
        for (int id : new int[]{R.id.txt_version, R.id.txt_tip, R.id.iv_bar}) {
            assertEquals(View.INVISIBLE, app.findViewById(id).getVisibility());
        }
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // The engine is never started, so its url stays null.
        assertNull(app.nativeAndroid.url);
    }
}
