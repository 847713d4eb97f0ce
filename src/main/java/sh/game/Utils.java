/*
 * Static helpers for hot-update files: a three-part version comparison, recursive copy and delete
 * of directory trees that give up with false at the first failure, a mapping from a download URL
 * to a relative directory name, and the app-private path for the preload version data. The methods
 * share no state apart from internalStorage, which getAPP_gameDir overwrites on every call.
 */
package sh.game;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Utils {
    /**
     * Game folder name inside the app's files directory, used to build the path in getAPP_gameDir.
     */
    private static String GAME_ID = "ddcq";

    /**
     * 比较版本真实版本号  若开启的版本号大于或等于正式服版本 则返回 true否则返回 false
     *
     * @param version  欲比较的版本
     * @param version2 被比较的版本
     * @return
     */
    public static boolean compareVersion(String version, String version2) {
        // Both strings need at least three dot-separated integers: fewer parts throw
        // ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException, and parts after
        // the third are ignored. For example, 1.3.0 against 1.2.9 is true from the second part,
        // and 1.2.2 against 1.2.3 is false.
        String[] str1 = version.split("\\.");
        String[] str2 = version2.split("\\.");
        // 高位不同时由高位决定结果
        if (Integer.parseInt(str1[0]) != Integer.parseInt(str2[0])) {
            return Integer.parseInt(str1[0]) > Integer.parseInt(str2[0]);
        }

        if (Integer.parseInt(str1[1]) != Integer.parseInt(str2[1])) {
            return Integer.parseInt(str1[1]) > Integer.parseInt(str2[1]);
        }

        // Only the third part admits equality, so 1.2.3 against 1.2.3 returns true.
        if (Integer.parseInt(str1[2]) < Integer.parseInt(str2[2])) {
            return false;
        }

        return true;
    }

    /**
     * 复制文件夹里面的文件
     *
     * @param oldFilePath
     * @param newFilePath
     * @return
     */
    public static boolean copyFolder(String oldFilePath, String newFilePath) {
        // Everything runs inside one try: any exception, including the one that follows when the
        // source is not a directory and list() returns null, is printed and turned into false.
        // Files copied before a failure stay in the target.
        try {
            File newFile = new File(newFilePath);
            if (!newFile.exists()) {
                if (!newFile.mkdirs()) {
                    Log.e("--Method--", "copyFolder: cannot create directory.");
                    return false;
                }
            }
            File oldFile = new File(oldFilePath);
            String[] filesList = oldFile.list();
            File temp = null;
            for (String fileName : filesList) {
                if (oldFilePath.endsWith(File.separator)) {
                    temp = new File(oldFilePath + fileName);
                } else {
                    temp = new File(oldFilePath + File.separator + fileName);
                }

                if (temp.isDirectory()) {   //如果是子文件夹
                    // Subfolders recurse with '/' joins, and the first failing subtree stops the
                    // whole copy.
                    if (!copyFolder(oldFilePath + "/" + fileName, newFilePath + "/" + fileName)) {
                        return false;
                    }
                } else {
                    if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    } else if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    } else if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    // Each file is streamed in 1 KB chunks into a file of the same name in the
                    // target, replacing any existing one; try-with-resources closes both streams
                    // even when a read or write fails.
                    try (FileInputStream fileInputStream = new FileInputStream(temp);
                         FileOutputStream fileOutputStream = new FileOutputStream(newFilePath + "/" + temp.getName())) {
                        byte[] buffer = new byte[1024];
                        int byteRead;
                        while ((byteRead = fileInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, byteRead);
                        }
                        fileOutputStream.flush();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件夹和文件夹里面的文件
     *
     * @param dir
     */
    public static boolean deleteDirectory(String dir) {
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        // A missing path or a plain file returns false without deleting anything.
        File dirFile = new File(dir);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Depth-first: files are deleted and subdirectories recurse before the directory itself,
        // and the loop stops at the first failure, leaving the remaining entries and the directory
        // in place.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = files[i].delete();
                if (!flag) {
                    break;
                }
            } else{ //删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }

        //删除当前目录
        return dirFile.delete();
    }

    /**
     * 通过URL获取文件夹目录
     *
     * @param url
     * @return
     */
    public static String getFileDirByUrl(String url) {
        String retDir = url.substring(0, url.lastIndexOf('/') + 1);

        //处理特殊符号
        retDir = retDir.replaceFirst("://", "/");
        retDir = retDir.replace(":", "#0A");

        return retDir;
    }

    private static String internalStorage;

    public static String getAPP_gameDir(Activity activity) {
        // Also stores the files directory in internalStorage as a side effect; the returned path
        // ends with '/', so file names can be appended directly.
        internalStorage = activity.getFilesDir().getAbsolutePath();
        return internalStorage + "/" + GAME_ID + "/preloadPath/version/";
    }
}
