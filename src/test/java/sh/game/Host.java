package sh.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part for the start and the tests: the update server and Android's launch. */
final class Host {
    private static HttpServer server;
    /** Requests the update server has answered. */
    static volatile int requests;
    /** How long the update server waits before each answer, in milliseconds. */
    static volatile long delay;

    /** Serves root's files on 127.0.0.1 and points the app's update URLs at it. */
    static void serve(File root) throws IOException {
        if (server != null) {
            server.stop(0);
        }
        requests = 0;
        delay = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
            requests++;
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        GameVars.versionUrl = GameVars.versionUrl.replaceFirst("^https?://[^/]+", host);
        GameVars.zipUrl = GameVars.zipUrl.replaceFirst("^https?://[^/]+", host);
    }

    /** Launches the manifest's launcher activity on a device that reports the given GL ES version. */
    static ActivityController<MainActivity> launch(int glEsVersion) throws ClassNotFoundException {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("sh.game");
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent);
        return controller.setup();
    }

    /** Runs the main looper one task at a time until condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        return false;
    }

    /** Whether the game was entered: the engine's root layout is on screen. */
    static boolean entered(MainActivity app) {
        return app.nativeAndroid.getRootFrameLayout().getParent() != null;
    }

    /** Serves the version list, a JSON array of versions, at the version check's path. */
    static void versions(File root, String list) throws IOException {
        put(root, GameVars.versionUrl, ("{\"version\":" + list + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Puts data where url's path points under the served root. */
    static void put(File root, String url, byte[] data) throws IOException {
        File file = new File(root, new URL(url).getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A zip of entries given as name, text, name, text... */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
