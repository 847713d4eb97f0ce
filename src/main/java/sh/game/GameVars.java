/*
 * Static settings for the updater: the bundled version, a platform number built into the three
 * server URLs, and permission names.
 */
package sh.game;

public class GameVars {

    protected static String[] permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };
    /**
     * 包内的原始版本
     */
    protected static String DEFAULT_VERSION = "6.5957.1";
    /**
     * It is joined into the URLs during class initialization, so changing it later leaves them
     * unchanged.
     */
    protected static int platform = 47;
    protected static String versionUrl = "https://rk.update.example/android/" + platform + "/version.json";
    protected static String gameUrl = "https://cdn.update.example/20210225/android/test47/index"+ platform + ".html";
    protected static String zipUrl = "https://cdn.update.example/20210225/android/" + platform + "/";

}
