/*
 * Cross-process exclusive lock built on a java.nio file lock over a file in a cache directory.
 * tryLock opens the file and channel on first use and takes the lock without blocking. On the
 * first success it writes the app label into the file, so other processes can read the holder with
 * getLockAppName. unLock releases only the lock, while destroy also closes and deletes the file
 * and resets the instance so it can be used again.
 */
package com.selvovel.glxss.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;

/**
 * 进程独占锁.基于文件锁实现
 */
public class ProcessMutexLock {

    private static final String TAG = "ProcessMutexLock";

    /**
     * Keeps the label write to once per instance, until destroy resets it.
     */
    private boolean appNameWritten;
    private Context context;
    private String cacheDir;
    private String lockName;
    private File lockFile;
    private RandomAccessFile lockAccessFile;
    private FileChannel lockChannel;
    private FileLock fileLock;

    public ProcessMutexLock(Context context, String lockName) throws IllegalArgumentException {
        if (context == null || TextUtils.isEmpty(lockName)) {
            throw new IllegalArgumentException("argument is null");
        }

        this.context = context;
        // This constructor defaults to the app's cache directory; the lock file path is cacheDir
        // plus lockName.
        this.cacheDir = context.getCacheDir().getPath();
        this.lockName = lockName;
    }

    public ProcessMutexLock(Context context, String cacheDir, String lockName) throws IllegalArgumentException {
        if (context == null || TextUtils.isEmpty(cacheDir) || TextUtils.isEmpty(lockName)) {
            throw new IllegalArgumentException("argument is null");
        }

        this.context = context;
        this.cacheDir = cacheDir;
        this.lockName = lockName;
    }

    private String resolveAppName(Context context) {
        String displayName = "";
        PackageManager packageManager;

        try {
            packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            CharSequence charSequence = packageManager.getApplicationLabel(applicationInfo);
            // Falls back to the package name when the label is empty; on any failure the result
            // stays "", and tryLock then skips the write.
            displayName = TextUtils.isEmpty(charSequence) ? context.getPackageName() : charSequence.toString();
        } catch (Exception e) {
            // This resolves to LogUtil.e(String msg, Throwable t), so TAG is logged as the message
            // under LogUtil's default tag, with the exception attached.
            LogUtil.e(TAG, e);
        }

        return displayName;
    }

    public void destroy() {
        // The lock is released before the file is closed; closing the RandomAccessFile also closes
        // lockChannel.
        unLock();

        if (lockAccessFile != null) {
            try {
                lockAccessFile.close();
            } catch (IOException e) {
                LogUtil.e(TAG, e);
            }
            lockAccessFile = null;
        }

        if (lockFile != null) {
            FileUtil.deleteFile(lockFile);
            lockFile = null;
        }

        appNameWritten = false;
    }

    public synchronized String getLockAppName() {
        if (lockFile != null) {
            try {
                RandomAccessFile lockAccessFile = new RandomAccessFile(lockFile, "rw");
                byte[] buffer = new byte[(int) lockAccessFile.length()];
                lockAccessFile.read(buffer);

                return new String(buffer);
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }

        return null;
    }

    public boolean isLock() {
        return fileLock != null && fileLock.isValid();
    }

    public synchronized boolean tryLock() {
        try {
            if (lockFile == null) {
                lockFile = new File(cacheDir + File.separator + lockName);
                // If the parent directory cannot be created, lockChannel stays null while lockFile
                // stays set, so tryLock returns false until destroy clears lockFile.
                if (FileUtil.createDirectory(lockFile.getParentFile())) {
                    lockAccessFile = new RandomAccessFile(lockFile, "rw");
                    lockChannel = lockAccessFile.getChannel();
                }
            }

            if (lockChannel != null) {
                // Returns null when another process holds the lock. If this instance already holds
                // it, FileChannel throws OverlappingFileLockException. That exception is logged
                // while fileLock keeps the old lock, so the call still returns true.
                fileLock = lockChannel.tryLock();

                if (!appNameWritten && isLock()) {
                    appNameWritten = true;
                    String appName = resolveAppName(context);
                    if (!TextUtils.isEmpty(appName)) {
                        byte[] buffer = appName.getBytes(Charset.forName("UTF-8"));
                        lockAccessFile.write(buffer);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

        return isLock();
    }

    public synchronized void unLock() {
        if (isLock()) {
            try {
                fileLock.release();
                fileLock = null;
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
    }
}
