/*
 * Works out once whether the context class loader can load the Android build configuration class,
 * caches that answer, and reports the environment as "android" or "java". It also creates a
 * temporary directory on first request and caches its path. A caller may preset that path with
 * setTempDirectory, but only before the directory is first resolved.
 */
package com.zentetor.thermalsdk;

import java.io.File;

final class Environment {

    private static String mTemporaryDirectory;
    private static Boolean mIsAndroid;

    static String getBuildEnvironment() {
        if (mIsAndroid == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                // The class is loaded only to test whether it exists; finding it is what marks the
                // Android build.
                cl.loadClass("com.zentetor.thermalsdk.androidsdk.BuildConfig");
                mIsAndroid = true;
            } catch (ClassNotFoundException e) {
                mIsAndroid = false;
            }
        }

        return mIsAndroid ? "android" : "java";
    }

    public static String getTempDirectory() {
        if (mTemporaryDirectory != null) {
            return mTemporaryDirectory;
        }

        // The "temp-jar-dir" system property takes precedence, and an empty value falls back to
        // java.io.tmpdir.
        String temporaryRootDir = System.getProperty("temp-jar-dir", "");
        // The current time in milliseconds makes the folder name differ between runs started at
        // different moments.
        String loadLibraryRoot = "FLIR-JAR-LIB-FOLDER" + System.currentTimeMillis();

        if (temporaryRootDir.isEmpty()) {
            temporaryRootDir = System.getProperty("java.io.tmpdir");
        }

        File dirFile = new File(temporaryRootDir, loadLibraryRoot);
        if (!dirFile.isDirectory()) {
            // mkdir creates only the last path element, so the root directory must already exist.
            if (!dirFile.mkdir()) {
                throw new RuntimeException("getTempDirectory, can't create a temporary directory for dir:"+dirFile.getAbsolutePath());
            }
        }
        // File.deleteOnExit removes the directory at exit only if it is empty by then.
        dirFile.deleteOnExit();
        mTemporaryDirectory = dirFile.getAbsolutePath();
        return mTemporaryDirectory;
    }

    public static boolean isAndroid() {
        return getBuildEnvironment().equalsIgnoreCase("android");
    }

    public static boolean isJava() {
        return getBuildEnvironment().equalsIgnoreCase("java");
    }

    public static void setTempDirectory(String path) {
        // Throws once a path is cached, whether it was set here or created by getTempDirectory.
        if (mTemporaryDirectory != null) {
            throw new IllegalStateException("setTempDirectory, the temp dir is already set");
        }
        mTemporaryDirectory = path;
    }
}
