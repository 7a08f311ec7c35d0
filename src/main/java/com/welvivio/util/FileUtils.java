/*
 * Small file helpers: read an asset as text, take the name part of a path, build random file paths
 * in the app's cache directory, measure and count directory contents, format byte counts and
 * delete recursively. The asset and path-name readers swallow errors and return "". The directory
 * walkers declare throws Exception and let failures propagate.
 */
package com.welvivio.util;

import android.content.Context;

import com.welvivio.app.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.UUID;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * 从Assets中读取文本
     */
    public static String getFromAssets(Context ctx, String fileName) {
        // Lines are appended without separators, so an asset "a\nb" yields "ab"; any failure,
        // including a missing asset, returns "".
        try (InputStreamReader inputReader = new InputStreamReader(ctx.getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            StringBuilder Result = new StringBuilder();
            while ((line = bufReader.readLine()) != null)
                Result.append(line);
            return Result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取文件名称
     */
    public static String getFileName(String path) {
        try {
            // With no "/", lastIndexOf is -1 and the whole string is returned; a null path throws
            // and yields "".
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 得到根路径
     */
    public static String getBasePath() {
        // Uses the external cache directory when storage is mounted, otherwise the internal cache.
        return DeviceUtils.hasSdCard() ? BaseApplication.getBaseApplication().getExternalCacheDir().getAbsolutePath() : BaseApplication.getBaseApplication().getCacheDir().getAbsolutePath();
    }


    /**
     * 获取随机pdf文件名
     */
    public static String getPdfRandom() {
        return getBasePath() + "/" + UUID.randomUUID().toString() + ".pdf";
    }

    /**
     * 获取随机word文件名
     */
    public static String getDocRandom() {
        return getBasePath() + "/" + UUID.randomUUID().toString() + ".doc";
    }

    /**
     * 获取随机audio文件名
     */
    public static String getRecordRandom() {
        return getBasePath() + "/" + UUID.randomUUID().toString() + ".mp3";
    }


    /**
     * 获取目录文件大小
     */
    public static int getDirSize(File dir) throws Exception {
        int dirSize = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or unreadable directory, so this loop then
        // throws; sizes are summed recursively in an int.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                dirSize += getDirSize(files[i]);
            } else {
                dirSize += getFileSize(files[i]);
            }
        }
        return dirSize;
    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(int fileSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero is special-cased, and the other values use the pattern "#.00": 512 gives "512.00B"
        // and 1536 gives "1.50KB".
        if (fileSize == 0) {
            fileSizeString = "0.0KB";
        } else if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * 获取目录文件个数
     */
    public static long getFileNum(File f) {
        long size = 0;
        File flist[] = f.listFiles();
        // Starts from the entry count and, for each subdirectory, adds that subdirectory's count
        // minus one, so directories themselves are not counted. Two files plus a subfolder holding
        // 3 files gives 3 + 3 - 1 = 5.
        size = flist.length;
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileNum(flist[i]);
                size--;
            }
        }
        return size;
    }

    /**
     * 获取文件大小
     */
    public static int getFileSize(File f) throws Exception {
        int size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            // available() on a freshly opened stream is taken as the file size; a missing file
            // gives 0 without being opened.
            size = fis.available();
            fis.close();
        }
        return size;
    }

    /**
     * 递归删除文件和文件夹
     *
     * @param file 要删除的根目录
     */
    public static void deleteFile(File file) throws Exception {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
            // Children are deleted first, and a directory is removed only if nothing is left, so
            // one undeletable file keeps every directory above it.
            if (file.listFiles().length < 1)
                file.delete();
        }
    }


}
