// Stand-in for the Egret Native engine (an engine and renderer, not served by any registry). It
// renders nothing: it keeps the config, answers the GL ES check from the device, gives a real root
// layout, keeps the JS interfaces by name and records what native sends to the game's JS.
// callFromJS plays the game's JS side.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
        public String preloadPath;
    }

    public final Config config = new Config();
    /** The page the engine was initialized with, null before initialize. */
    public String url;
    /** What native sent to the game's JS, each as "interface message". */
    public final List<String> sentToJS = new ArrayList<>();

    private final Context context;
    private final FrameLayout rootFrameLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();

    public EgretNativeAndroid(Context context) {
        this.context = context;
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        if (url == null || !url.startsWith("http")) {
            return false;
        }
        this.url = url;
        Log.i(TAG, "initialize " + url);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to JS: " + name + " " + message);
        sentToJS.add(name + " " + message);
    }

    /** The game's JS calls the interface registered under name. */
    public void callFromJS(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "no interface " + name);
            return;
        }
        callback.callback(message);
    }
}
