/*
 * Thin wrappers over external storage: mount state, root path, and checks that a file or folder
 * exists, creating the folder when needed.
 */
package com.privovia.workersign.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {

    public static boolean isSDCardEnable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isFileExists(String path) {
        // False for null and for a path that is a directory.
        return path != null && new File(path).isFile();
    }

    /**
     * 文件夹不存在时创建，返回它现在是否存在
     */
    public static boolean isFolderExists(String path) {
        File folder = new File(path);
        // mkdirs also creates missing parents. The result is false when creation fails, for
        // example when a file already holds that name.
        return folder.isDirectory() || folder.mkdirs();
    }
}
