/*
 * Prepares an Egret game for launch and keeps its downloaded resources current with incremental
 * patch archives. initialize sets up the native runtime and reads the stored version, then a
 * background thread fetches the server's version list. Each newer version's zip is downloaded,
 * extracted into a temporary folder and copied into the game directory, and its version is
 * recorded before the next one starts. Progress and results reach the subclass as numbered
 * messages through mHandler and checkUIMsg. Version state is shared between the worker threads and
 * UI-thread callbacks.
 */
package sh.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    /**
     * Set by checkUpdate to the last entry of versionList, or to localVersion when nothing newer
     * exists. Reaching it ends the download chain.
     */
    protected String remoteVersion;
    /**
     * Read from SharedPreferences "ddcq" before the update thread starts, then advanced on the UI
     * thread after each installed patch.
     */
    protected String localVersion;
    public static String TAG ="BaseActivity";

    //权限
    private List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 100;

    /**
     * Temporary folder of the version being installed, set by preloadGame. unzip deletes it on
     * failure and copies it into the game directory on success.
     */
    private String dir;
    /**
     * Versions newer than localVersion, in server order. They are installed one at a time starting
     * at versionIndex.
     */
    private List<String> versionList;
    private boolean changeApk = false;
    private int versionIndex = 0;

    /**
     * Replaced in initialize with the app's game directory before anything else reads it.
     */
    private static String preloadPath = "/sdcard/egretGame/";
    // 定义EgretRuntime中的EgretNativeAndroid实例。
    public EgretNativeAndroid nativeAndroid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    // 进入游戏
    protected void enterGame() {
        // Needs nativeAndroid to have been created and initialized by initialize, because its root
        // layout becomes the content view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 设置nativeAndroid的rootFrameLayout为游戏的contentView
        setContentView(nativeAndroid.getRootFrameLayout());
    }

    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkUIMsg(msg);
        };
    };

    /**
     * Subclass hook for the codes sent in this class: 1 check started, 2 download progress, 3 next
     * version starting, 4 update finished, 5 download finished, 6 failure.
     */
    protected void checkUIMsg(Message msg){}
    private void checkUpdate(){
        HttpURLConnection conn = null;
        try {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
            // The timestamp query makes every request URL unique, so a cached version list is not
            // returned.
            conn = (HttpURLConnection) new URL(GameVars.versionUrl + "?v="+System.currentTimeMillis()).openConnection();
            conn.setRequestMethod("GET");
            // Only reads are limited to five seconds. A timeout ends as an IOException, and
            // message 6 reports the failure.
            conn.setReadTimeout(5 * 1000);
            // Any status other than 200 ends the check with message 6, without calling goToNext.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                byte[] buffer = new byte[1024 * 512];
                int length = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Collects the whole body before parsing, because JSONObject needs the complete
                // text.
                while((length = inputStream.read(buffer)) > -1){
                    bos.write(buffer, 0, length);
                }
                String recv = bos.toString();
                JSONObject jsonObject = new JSONObject(recv);

                JSONArray version = jsonObject.getJSONArray("version");

                List<String> list = new ArrayList<>();
                for(int i = 0; i < version.length(); i++) {
                    list.add((String) version.get(i));
                }
                // A stored version missing from the server list means patches cannot be chained
                // from it. goToNext then only shows a toast, and no completion or failure message
                // follows.
                changeApk = list.indexOf(localVersion) == -1;
                // Example: list ["1.0","1.1","1.2"] and local "1.0" gives indexOf 0 and subList(1,
                // 3) = ["1.1","1.2"], so remoteVersion is "1.2". With local "1.2" the sublist is
                // empty and remoteVersion equals localVersion.
                versionList = list.subList(list.indexOf(localVersion) + 1, list.size());
                if (versionList.size() != 0){
                    remoteVersion = versionList.get(versionList.size() - 1);
                }else{
                    remoteVersion = localVersion;
                }
                goToNext();
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        Message msg = new Message();
        msg.what = 6;
        mHandler.sendMessage(msg);

    }

    //获取本地版本
    private String getLocalVersion() {
        SharedPreferences sp = getSharedPreferences("ddcq", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String localV = "";
        if (sp.getBoolean("isFirst",true)){
            editor.putBoolean("isFirst",false);
            editor.putString("version", GameVars.DEFAULT_VERSION);
            editor.apply();
            localV = GameVars.DEFAULT_VERSION;
        }
        else
            localV = sp.getString("version", GameVars.DEFAULT_VERSION);

        Log.e(TAG, "包版本:" + localV + " 包默认版本" + GameVars.DEFAULT_VERSION);
        if(!Utils.compareVersion(localV, GameVars.DEFAULT_VERSION)){
            localV = GameVars.DEFAULT_VERSION;
            editor.putString("version",localV);
            editor.apply();
            boolean deleted = Utils.deleteDirectory(preloadPath);
            if (!deleted) {
                Log.e(TAG,"delete file failed");
            }
        }
        return localV;
    }

    private void goToNext(){
        if(changeApk){
            runOnUiThread(() ->{
                Toast.makeText(BaseActivity.this,"更新内容较多，建议重新下载最新包",Toast.LENGTH_LONG).show();
            });
        }else {
            runOnUiThread(() ->{
                // Equal versions mean there is nothing to download, so completion is reported at
                // once.
                if(!localVersion.equals(remoteVersion)){
                    preloadGame(versionList.get(versionIndex));
                }else{
                    onUpdateCompleted();
                }
            });
        }
    }

    protected void onUpdateCompleted(){
        Message msg = new Message();
        msg.what = 4;
        mHandler.sendMessage(msg);
    }

    private void preloadGame(String version){
        // One folder per version under the game directory, for example <preloadPath><game
        // dir>1.1/, so each patch extracts in isolation.
        dir = preloadPath + Utils.getFileDirByUrl(GameVars.gameUrl) + version + "/";
        File file = new File(dir);
        // Clearing the folder first lets the append-mode write below start from an empty game.zip,
        // even after an earlier interrupted attempt.
        Utils.deleteDirectory(dir);
        if(!file.exists()){
            file.mkdirs();
        }
        String zipUrl = GameVars.zipUrl + "change_" + version + ".zip?v="+System.currentTimeMillis();
        Log.i(TAG,"当前下载" + version);
        downloadGameRes(zipUrl, dir);
    }

    private void downloadGameRes(final String url, final String tempPath) {
        final String tempZipFileName = tempPath + "game.zip";
        Log.e(TAG,"tempZipFileName = "+tempZipFileName);
        final File tempZipFile = new File(tempZipFileName);
        Runnable task = () -> {
            boolean downloaded = true;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            long total = 0;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Read before the status check and passed along with each progress message.
                // HttpURLConnection returns -1 when the server sends no length.
                int responseLength = conn.getContentLength();
                // 非200时不写入文件，直接进入解压流程
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    // Opened in append mode, so a clean file relies on preloadGame having removed
                    // the folder.
                    fos = new FileOutputStream(tempZipFile, true);
                    byte[] buffer = new byte[4096];
                    int buffer_size = 0;
                    while ((buffer_size = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, buffer_size);
                        total += buffer_size;
                        Bundle bundle = new Bundle();
                        bundle.putInt("total", (int) total);
                        bundle.putInt("contentLength", responseLength);
                        Message msg = new Message();
                        msg.what = 2;
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                downloaded = false;
            }
            finally {
                try {
                    if(fos != null)
                        fos.close();
                    if(is != null)
                        is.close();
                    if(conn != null)
                        conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while closing the streams ends the thread with neither message 5
                    // nor 6, so the chain stops silently.
                    return;
                }
            }
            // Message 5 marks the end of the download. It is sent before extraction starts on this
            // same thread. A failed download sends message 6 instead.
            if(downloaded) {
                Message msg = new Message();
                msg.what = 5;
                mHandler.sendMessage(msg);

                unzip(tempZipFile);
            } else {
                Message msg = new Message();
                msg.what = 6;
                mHandler.sendMessage(msg);
            }
        };
        new Thread(task).start();
    }

    private void unzip(File zipFile){
        // Entries extract next to the archive, into the same folder that dir names.
        String targetDir = zipFile.getParent() + "/";
        Log.e(TAG,"targetDir = " + targetDir);
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fis))) {
            // The canonical form resolves ".." and symbolic links, so the prefix test below
            // compares real locations.
            String targetCanonicalDir = new File(targetDir).getCanonicalPath();
            int buffer = 1024 * 4;
            while(true){
                try {
                    ZipEntry zipEntry;
                    if((zipEntry = zipIs.getNextEntry()) != null) {
                        byte[] b = new byte[buffer];
                        int length = 0;
                        String zipEntryName = zipEntry.getName();
                        File file = new File(targetDir + zipEntryName);
                        String entryCanonicalPath = file.getCanonicalPath();
                        // An entry whose resolved path is neither the target folder nor inside it
                        // aborts extraction. For example, "../x" resolves outside targetDir and is
                        // rejected.
                        if (!entryCanonicalPath.equals(targetCanonicalDir)
                                && !entryCanonicalPath.startsWith(targetCanonicalDir + File.separator)) {
                            throw new IOException("Zip entry outside target dir: " + zipEntryName);
                        }
                        // Entries ending in "/" are directories. They are only created, and no
                        // data is read from them.
                        if (zipEntryName.endsWith("/")) {
                            file.mkdirs();
                            continue;
                        }
                        // Parent folders are created because archives may list files without
                        // separate directory entries.
                        File parentFile = new File(file.getParent());
                        if(!parentFile.exists()){
                            parentFile.mkdirs();
                        }
                        try (FileOutputStream fos = new FileOutputStream(file);
                             BufferedOutputStream bos = new BufferedOutputStream(fos, buffer)) {
                            while (true){
                                length = zipIs.read(b, 0, buffer);
                                if(length == -1){
                                    break;
                                }
                                bos.write(b, 0, length);
                            }
                            bos.flush();
                        }
                    }
                    else{
                        zipIs.close();
                        break;
                    }
                } catch (Exception e) {
                    // Any failure on an entry discards the partly extracted folder and reports
                    // code 6. The version is not recorded, so the chain stops here.
                    Utils.deleteDirectory(dir);
                    Message msg = new Message();
                    msg.what = 6;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                    return;
                }
            }
        } catch (Exception e) {
            Utils.deleteDirectory(dir);
            Message msg = new Message();
            msg.what = 6;
            mHandler.sendMessage(msg);
            e.printStackTrace();
            return;
        }
        // Removed before the copy so the archive itself is not copied into the game directory.
        zipFile.delete();
        // The temporary version directory is removed only when copying into the game directory
        // succeeded.
        // A failed copy sends message 6 and stops the chain, so the version is not recorded.
        if(Utils.copyFolder(dir,preloadPath + Utils.getFileDirByUrl(GameVars.gameUrl)))
            Utils.deleteDirectory(dir);
        else {
            Message msg = new Message();
            msg.what = 6;
            mHandler.sendMessage(msg);
            return;
        }
        // Version state is updated on the UI thread, where goToNext also reads it, instead of on
        // this worker thread.
        runOnUiThread(() ->{
            localVersion = versionList.get(versionIndex);
            SharedPreferences sp = this.getSharedPreferences("ddcq", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("version", localVersion);
            editor.apply();
            Log.i(TAG,"new version: " + localVersion);
            // Advanced before the next preloadGame call so that the following patch is taken from
            // versionList. Persisting after each step means an interrupted run resumes from the
            // last installed version.
            versionIndex++;
            // Continues with the next patch until the recorded version equals remoteVersion. Code
            // 3 tells the UI that another download is starting.
            if(!localVersion.equals(remoteVersion)){
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
                preloadGame(versionList.get(versionIndex));
            }else{
                onUpdateCompleted();
            }
        });
    }


    /**
     * 注册供js调用的接口及内置事件的监听。
     */
    protected void setExternalInterfaces(){
        //注册供js端调用的internal。以sendToNative为例，
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                // Echoes every "sendToNative" call back to the page through the "sendToJS"
                // interface.
                Log.d(TAG, "Get message: " + message);
                nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
            }
        });


        //注册内置事件的监听，
        nativeAndroid.setExternalInterface("@onState",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        //注册内置事件的监听，
        nativeAndroid.setExternalInterface("@onError",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        //注册内置事件的监听，
        nativeAndroid.setExternalInterface("@onJSError",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });
    }

    public void initialize() {
        // Must run before the config and getLocalVersion steps, because both use this path.
        preloadPath = Utils.getAPP_gameDir(this);
        nativeAndroid = new EgretNativeAndroid(this);

        // 检查是否支持OpenGLES2.0
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * 您可以在此设置您要在Runtime里使用的配置。
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = -1;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;
        // The runtime reads local resources from the same folder that the patches are copied into.
        nativeAndroid.config.preloadPath = preloadPath;

        // 设置供js调用的接口
        setExternalInterfaces();

        // The timestamp query makes the game page URL differ on every launch.
        // 初始化nativeAndroid
        if (!nativeAndroid.initialize(GameVars.gameUrl + "?v=" + System.currentTimeMillis())) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // localVersion must be set before the thread starts, because checkUpdate reads it when it
        // slices the server list.
        localVersion = getLocalVersion();
        // Network access runs off the main thread. Its results return through mHandler and
        // runOnUiThread.
        new Thread(() -> checkUpdate()).start();
    }
}
