/*
 * Manages the app's log folders on external storage, with one numeric folder per day under logDir,
 * and the writes into them. Log text goes through writeLog or appendLog. The first append into a
 * new day folder creates the folder, writes a version_info.txt header of build and device details,
 * and prunes day folders more than 10 days old. Most writers are static synchronized, so they
 * share the class lock and their writes do not interleave. IOExceptions in the read and write
 * methods are caught and logged through LogUtil, not thrown.
 */
package org.norlevan.ngn.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.services.impl.ConfigurationStore;

public abstract class FileUtils {

    /**
     * Computed once at class load as <external storage>/Android/data/<package>/files/logs.
     */
    public static final String logDir = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/"+NgnApplication.getAppPackage() +"/files/logs");
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    private static int daysBetween(String startDateString, String endDateString) {
        int daysBetween = 0;
        try {
            Calendar startDate = Calendar.getInstance();
            // Reads the first 8 characters as year, month and day digits, for example a name
            // shaped yyyyMMdd. Both calendars use the same month offset and keep the current time
            // of day, so those parts cancel out in the difference.
            startDate.set(Integer.parseInt(startDateString.substring(0, 4)), Integer.parseInt(startDateString.substring(4, 6)), Integer.parseInt(startDateString.substring(6, 8)));
            Calendar endDate = Calendar.getInstance();
            endDate.set(Integer.parseInt(endDateString.substring(0, 4)), Integer.parseInt(endDateString.substring(4, 6)), Integer.parseInt(endDateString.substring(6, 8)));
            // The start date minus the end date in whole days, truncated. The result is positive
            // when the end date is the earlier one.
            daysBetween = (int) ((startDate.getTimeInMillis() - endDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return daysBetween;
    }

    private static void deleteOldLogs(File logDir, String todayDirName){
        File[] dirs=logDir.listFiles();
        if (dirs==null || dirs.length==0) return;
        String dirName = "";
        for(File dir:dirs){
            if (dir.isDirectory()){
                dirName = dir.getName();
                // Only all-numeric folder names count as day folders. Each one more than 10 days
                // older than todayDirName is removed with its contents.
                if (StringUtil.isNumeric(dirName) && daysBetween(todayDirName,dirName)>10){
                    deleteRecursive(dir);
                }
            }
        }
    }

    public static synchronized  File getTodayDir(){
        File dir = new File(getTodayLogPath());
        if (!dir.exists()){
            // Creates the missing parent folders too.
            dir.mkdirs();
        }
        return dir;
    }

    public static synchronized String getTodayLogPath(){
        // Ends with "/", so callers add a file name directly without a separator.
        return logDir + "/"+ AppLog.dayFormat.format(new Date(System.currentTimeMillis()) )+"/";
    }

    public static synchronized File getLogDir(String logDirSuffix){
        // An empty or null suffix gives today's folder, created if needed. Any other suffix gives
        // a File under logDir that is not created.
        if (TextUtils.isEmpty(logDirSuffix)) return getTodayDir();
        else return new File(logDir,logDirSuffix);
    }

    public static String readFile(String dir,String file) {
        File fl=new File(dir,file);
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader inBuf = new BufferedReader(new FileReader(fl));
            String line;
            // readLine strips line endings. Each line gets "\n" back, including the last one.
            while ((line = inBuf.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            inBuf.close();
        } catch (IOException e) {
            // On failure the text read so far is returned; a missing file gives an empty string.
            LogUtil.error("facepro","Exception 3: "+e.getMessage());
        }
        return builder.toString();
    }

    public static synchronized boolean writeVersionInfo(){
        String path=getTodayLogPath();
        FileOutputStream fout;
        try {
            File tmp=new File(path);
            // Only appends to a day folder that already exists. It returns false without creating
            // the folder.
            if (!tmp.exists()){
                return false;
            }
            fout = new FileOutputStream(path+"version_info.txt",true);
            String info = "\n************************* \nWrote at: " + AppLog.currentTime() + "\n";
            info += "Version name: "+ NgnApplication.appVersion + "\n";
            info += "Project: "+ NgnProject.brand + ", " + NgnProject.appCode + ", " +  NgnProject.getBrandName() +"\n";
            info += "App id:"+ NgnApplication.getAppPackage() + ", app key: " + NgnProject.getBuildSuffix() + "\n";
            info += "More: store=" + NgnProject.isStoreBuild + ", release=" + NgnProject.isDebug + ", smartglass=" + NgnProject.isSgBuild + ", testing="+NgnProject.isRemote+", debug=false";
            fout.write(info.getBytes());
            fout.flush();
            fout.close();
            return true;
        } catch (IOException e) {
            LogUtil.error("facepro","Exception 1: "+e.getMessage());
        }
        return false;
    }
    /** The folder of all log folders. */
    public static final String rootPath = logDir;

    public static File getLogDirectory(String logDirSuffix) {
        return getLogDir(logDirSuffix);
    }

    public static void appendToFile(String fileName, String content) {
        writeLog(fileName, content);
    }

    /**
     * tag is used as the file name inside today's folder.
     */
    public static synchronized void writeLog(String tag,String content) {
        if (TextUtils.isEmpty(tag)) throw new IllegalArgumentException("File name should not be empty!");
        appendLog(getTodayLogPath(), tag, content);
    }

    public static synchronized void appendLog(String path,String fileName,String content) {
        FileOutputStream fout;
        // When external storage is not mounted, nothing is written and no error is reported.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File tmp=new File(path);
                // The folder is missing only on the first write of a day, so the header and the
                // pruning happen once per folder, not once per call.
                if (!tmp.exists()){
                    tmp=new File(path);
                    tmp.mkdirs();

                    fout = new FileOutputStream(path+"version_info.txt",true);
                    String info = "Created: " + AppLog.currentTime() + "\n";
                    info += "Version name: "+ NgnApplication.appVersion + "\n";
                    info += "Version date: "+ NgnApplication.appSuffix + "\n";
                    info += "Key: "+ NgnProject.getBuildSuffix() + "\n";
                    info += "App id: "+ NgnApplication.getAppPackage() + "\n";
                    info += "Code: "+ NgnProject.brand + ", " + NgnProject.appCode + "\n";
                    info += "Project: "+ NgnProject.brand + ", " + NgnProject.appCode + "\n";
                    info += "AppId:"+ NgnApplication.getAppPackage() + ", " + NgnProject.getBuildSuffix() + "\n";
                    info += "More: store=" + NgnProject.isStoreBuild + ", release=" + NgnProject.isDebug + ", smartglass=" + NgnProject.isSgBuild + ", testing="+NgnProject.isRemote+", debug=false";
                    info += "\n Build.BOARD ="+Build.BOARD + ", Build.BRAND="+Build.BRAND + ", Build.DEVICE="+Build.DEVICE+"\n, Build.HARDWARE="+Build.HARDWARE + ", Build.MANUFACTURER="+Build.MANUFACTURER + "\n"+", Build.MODEL="+Build.MODEL + ", Build.PRODUCT="+Build.PRODUCT+"\n";
                    info += ", Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT + ", Build.VERSION.RELEASE="+Build.VERSION.RELEASE+"\n";
                    info += ", Build.ID="+Build.ID+", FOTA version = " + NgnApplication.getFotaVersion();
                    info += "\nCPU: "+ConfigurationStore.getInstance().getString("CPU","<empty>");
                    fout.write(info.getBytes());
                    fout.flush();
                    fout.close();
                    // The parent is logDir. File drops the trailing slash, so getName gives the
                    // bare day folder name that daysBetween compares against.
                    deleteOldLogs(tmp.getParentFile(),tmp.getName());
                }

                // Opened in append mode, so repeated calls add to one file. The text is encoded
                // with the platform default charset.
                fout = new FileOutputStream(path+fileName,true);
                fout.write(content.getBytes());
                fout.flush();
                fout.close();
            } catch (IOException e) {
                LogUtil.error("facepro","Exception 1: "+e.getMessage());
            }
        }
    }

    public static synchronized void writeFile(String path,String content,boolean append) {
        FileOutputStream fout;
        try {
            // When append is false, any existing file at path is overwritten.
            fout = new FileOutputStream(path,append);
            fout.write(content.getBytes());
            fout.flush();
            fout.close();
        } catch (IOException e) {
            LogUtil.error("facepro","Exception 2: "+e.getMessage());
        }
    }
}
