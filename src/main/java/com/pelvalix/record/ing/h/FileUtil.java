/*
 * Static helpers for file-system work: copying a file byte by byte, renaming, creating and
 * recursively deleting directories, and building time-stamped names with a random five-digit
 * suffix. deleteFolder calls itself for subdirectories and calls deleteFile for plain files, and
 * it stops at the first failure. Failures come back as false, null or a status string rather than
 * as an exception. copyFile catches any exception itself and prints its stack trace.
 */
package com.pelvalix.record.ing.h;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class FileUtil {

    private static final String TAG = "h";

    /**
     * Copies only when the source exists, is a regular file and can be read; otherwise, or on any
     * exception while opening or streaming, it returns false. FileOutputStream creates or
     * overwrites the destination, and the loop moves up to 1024 bytes per read until read returns
     * -1.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            File file = new File(oldPath);
            if (file.exists() && file.isFile() && file.canRead()) {
                FileInputStream fis = new FileInputStream(oldPath);
                FileOutputStream fos = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteRead);
                }
                fis.close();
                fos.flush();
                fos.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the destination File only when File.renameTo reports success; an empty or null path
     * on either side returns null without touching the disk.
     */
    public static File renameFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath)) {
            return null;
        }
        if (TextUtils.isEmpty(newPath)) {
            return null;
        }
        File src = new File(oldPath);
        File dst = new File(newPath);
        if (src.renameTo(dst)) {
            return dst;
        }
        return null;
    }
    
    /**
     * Returns one of three fixed status strings instead of a boolean: a success or failure message
     * after mkdirs, or the already-exists message when the path is an existing directory. An
     * existing regular file at the path also goes through mkdirs.
     */
    public static String makeDirs(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            return file.mkdirs() ? "创建文件夹成功" : "创建文件夹失败";
        }
        //如果dirPath不是一个文件夹
        if (file.isFile()) {
            return file.mkdirs() ? "创建文件夹成功" : "创建文件夹失败";
        }
        return "文件夹已存在，无需创建";
    }

    /**
     * 删除文件
     *
     * @param filePath 文件路径
     */
    public static boolean deleteFile(String filePath) {
        // An empty or null path counts as success, and so does a path that does not exist; only
        // the delete result of an existing file can make this false.
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * 删除目录
     *
     * @param dir 目录的路径
     * @return 是否成功删除
     */
    public static boolean deleteFolder(String dir) {
        // A trailing separator is added before the checks, so "a/b" becomes "a/b/".
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            logDebug("deleteFolder(): ", "删除目录失败, ", dir, "不存在！");
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // 删除子文件
                if (file.isFile()) {
                    flag = deleteFile(file.getAbsolutePath());
                    if (!flag)
                        break;
                }
                // 删除子目录
                else if (file.isDirectory()) {
                    flag = deleteFolder(file.getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
        }
        // The directory itself is deleted only after every child was deleted; a failed child
        // leaves flag false and the directory in place, with the children deleted before it
        // already gone.
        return flag && dirFile.delete();
    }

    public static String defaultFileName() {
        return fileNameWithPattern("yyyyMMdd_HHmmss");
    }

    /**
     * The suffix is 10000 plus nextDouble times 90000, truncated, so it lies in 10000..99999 and
     * always has five digits; an empty or null pattern falls back to a date-only format.
     */
    public static String fileNameWithPattern(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyyMMdd";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        return simpleDateFormat.format(calendar.getTime()) + "_" + (10000 + (int) (new Random().nextDouble() * 90000));
    }

    /**
     * 打印调试信息
     *
     * @param args 传入参数
     */
    private static void logDebug(String... args) {
        // Joins all arguments with no separator; a null or empty args array logs an empty message.
        StringBuilder value = new StringBuilder();
        if (args != null && args.length > 0) {
            for (String arg : args) {
                value.append(arg);
            }
        }
        Log.d(TAG, value.toString());
    }
}
