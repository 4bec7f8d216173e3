/*
 * Bridges a page shown in a WebView to its hosting WebViewActivity, with each @JavascriptInterface
 * method called from page script and most of them forwarding to the activity or to
 * WebCacheInterface. Two flows keep state here. Viewing a file runs a DownloadTask. It shows a
 * local path or a cached copy when one exists, and otherwise downloads into the cache directory
 * under a random name, renames the result and hands the path to the activity. Uploading parses a
 * JSON batch descriptor into the shared counters and parameter map, then sends one file at a time,
 * with each successful response starting the next one. Progress and outcome go back to the page
 * through setUploadProgress, setUploadFinished and setUploadFailed.
 */
package com.pelnerio.norlevan.screen.webview;

import app.databinding.shared.FileServiceHolder;
import app.net.AppSetup;
import app.notification.AppContext;
import app.notification.AppFlags;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;
import app.util.WebCacheInterface;

import request.RequestBuilders.UploadRequestBuilder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.facepro.R;

import listener.DownloadCallback;
import listener.DownloadProgressListener;
import listener.UploadProgressListener;
import listener.UploadResponseListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.utils.StringUtil;
import org.norlevan.ngn.utils.NgnStringUtils;

/**
 * Holds one upload batch at a time: the fields below are shared by uploadFiles, uploadNextFile and
 * the network callbacks, and each new batch resets them.
 */
public class WebAppInterface {
    /**
     * All UI work is posted to this activity with runOnUiThread, because bridge calls and network
     * callbacks may arrive off the main thread.
     */
    private WebViewActivity mActivity;
    /**
     * Latest view download; showUrl cancels it before starting another, so only one is tracked.
     */
    private DownloadTask downloadFile;

    /**
     * File count taken from the descriptor's "filenum"; mCurrent is the index of the next file to
     * send, and mCurrent == mFileCount marks the last file as dispatched.
     */
    private int mFileCount = 0;
    private int mCurrent = 0;
    /**
     * File descriptors, each read for its "path" and "name" strings.
     */
    private JSONArray jsonArray;
    /**
     * Set to empty strings at batch start and only passed on to the upload methods, which log
     * them.
     */
    private String mStrCode;
    private String mStrGroupId;
    private String mStrFinish;
    /**
     * Set by cancelUpload so that errors arriving after a cancel do not report setUploadFailed to
     * the page.
     */
    private boolean mCancelled = false;
    /**
     * Last whole percent reported; -1 ensures the first progress callback of a file always
     * reports.
     */
    private int mPercent = -1;
    /**
     * Total bytes of the batch, summed from local file sizes; if it is still 0, the first progress
     * callback's totalBytes is used instead.
     */
    private long mFileSizeCount = 0;
    /**
     * Bytes of files already fully sent, so a later file's progress continues from the earlier
     * ones.
     */
    private long mFileSizeSent = 0;
    /**
     * Extra descriptor fields with non-empty values, sent as multipart parameters with every file.
     */
    private Map<String, String> mOtherParams = null;
    private String mUrl;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(WebViewActivity activity) {
        mActivity = activity;
    }

    /**
     * Checks for a marker file named "." + NgnStringUtils.toFileKey(name) + ".cache" in the cache
     * directory; any exception is logged and gives false.
     */
    public static boolean IsInspectionItemCached(String strInspectionItemName) {
        boolean bExists = false;
        File fCacheDir = AppContext.getCacheDirectory();
        String strPath = fCacheDir.getAbsolutePath() + "/." + NgnStringUtils.toFileKey(strInspectionItemName) + ".cache";
        try {
            File f = new File(strPath);
            bExists = f.exists();
        } catch (Exception e) {
            WebCacheInterface.log("Exception 4 > " + Log.getStackTraceString(e));
        }
        return bExists;
    }

    /**
     * File.length returns 0 for a missing file, and any exception also yields 0, so unreadable
     * paths add nothing to the batch total.
     */
    public static long getFileSize(String fPath) {
        try {
            File f = new File(fPath);
            return f.length();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Params are, in order: URL or local path, cache directory, local file name and MIME type. The
     * result is false only when starting the work throws; true means the file was shown or a
     * download was queued.
     */
    private class DownloadTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog dialog;

        /**
         * The dialog is created in a posted runnable, so the dialog field is set asynchronously
         * and cannot be dismissed by the user.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            WebCacheInterface.log("onPreExecute 1");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebCacheInterface.log("onPreExecute 2");
                    dialog = new ProgressDialog(mActivity);
                    dialog.setMessage(mActivity.getString(R.string.downloading));
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                final String strUrl = param[0];
                final String strPath = param[1];
                final String strFile = param[2];
                final String strMime = param[3];
                WebCacheInterface.log("doInBackground:" + strUrl + ", Path: " + strPath + ", File:" + strFile + ", MimeType:" + strMime);

                //Check file first.
                try {
                    // The URL argument is first tried as a local file path; an existing file is
                    // shown directly with no network access.
                    File file = new File(strUrl);
                    if (file.exists() && file.isFile()) {
                        showFile(strUrl, strMime);
                        return true;
                    }
                } catch (Exception e) {
                }

                //Check file in cache folder second.
                try {
                    // The second try is a copy left in the cache directory under the local name by
                    // an earlier download.
                    File file = new File(strPath + "/" + strFile);
                    if (file.exists() && file.isFile()) {
                        showFile(strPath + "/" + strFile, strMime);
                        return true;
                    }
                } catch (Exception e) {
                }

                // Downloading under a random temporary name keeps a partial or failed download
                // from sitting under the final name that the cache check above accepts.
                final String strTmpName = UUID.randomUUID().toString();
                AppSetup.createParams(strUrl, strPath, strTmpName).setPriority(Priority.HIGH).setTag("InspectionDownload").build().setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long downloadedBytes, long totalBytes) {
                    }
                }).startDownload(new DownloadCallback() {
                    @Override
                    public void onError(ANError anError) {
                        // On failure the temporary file is deleted, the dialog closed and a toast
                        // shown with an empty file name.
                        try {
                            File file = new File(strPath + "/" + strTmpName);
                            file.delete();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    UiHelper.showToast(mActivity.getString(R.string.download_file_x_fail,""), Toast.LENGTH_LONG);
                                }
                            });
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onDownloadComplete() {
                        // Moves the temporary file to the final name, replacing any existing file:
                        // Files.move on API 26 and above, renameTo below. Errors are ignored and
                        // showFile still runs.
                        try {
                            File fOldFile = new File(strPath + "/" + strTmpName);
                            File fNewFile = new File(strPath + "/" + strFile);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Files.move(fOldFile.toPath(), fNewFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } else {
                                fOldFile.renameTo(fNewFile);
                            }
                        } catch (Exception e) {
                        }
                        showFile(strPath + "/" + strFile, strMime);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Returning true here only means the download was queued; the outcome arrives later
            // through the callbacks.
            return true;
        }

        /**
         * A failed dismiss is swallowed so the activity still opens the path with the given MIME
         * type.
         */
        private void showFile(final String strFilePath, final String strMimeType) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    mActivity.showView(strFilePath, strMimeType);
                }
            });
        }
    }

    private void showUrl(String strUrl, final String strFile, final String strMime) {
        WebCacheInterface.log("JS @showUrl: " + strUrl + ", filename = " + strFile + ", mime = " + strMime);
        if (downloadFile != null) {
            downloadFile.cancel(true);
        }
        downloadFile = new DownloadTask();

        String strLocalName;
        if (strFile.isEmpty()) {
            strLocalName = URLUtil.guessFileName(strUrl, null, null);
        } else {
            strLocalName = strFile;
        }

        String strParams[] = new String[4];
        strParams[0] = strUrl;
        strParams[1] = AppContext.getCacheDirectory().getAbsolutePath();
        strParams[2] = strLocalName;
        strParams[3] = strMime;
        AsyncTaskHelper.executeParallel(downloadFile, strParams);
    }

    /**
     * Sends one file as a multipart request with part "file0" (declared as application/json),
     * "name0", "filenum" set to 1, and every extra parameter. strCode, strGroupId and strFinish
     * are only logged, and mPercent is reset for each file.
     */
    private void uploadFileV1(String strUrl, String strPath, String strFileName, String strCode, String strGroupId, String strFinish, final boolean bLastFile, Map<String, String> mapParams) {
        WebCacheInterface.log("JS @uploadFile: " + strUrl + ", source = " + strPath + ", name = " + strFileName + ", strCode = " + strCode + ", strGroupId = " + strGroupId + ", strFinish = " + strFinish + ", last = " + bLastFile + ", params = " + StringUtil.bundleToString(StringUtil.mapToBundle(mapParams)));
        mPercent = -1;
        File f = new File(strPath);
        UploadRequestBuilder builder = AppSetup.createDescriptor(strUrl).setTag("InspectionUpload").addMultipartFile("file0", f, "application/json", "utf-8").addMultipartParameter("name0", strFileName).addMultipartParameter("filenum", "1").setPriority(Priority.HIGH);
        for (String attr : mapParams.keySet()) {
            builder.addMultipartParameter(attr, mapParams.get(attr));
        }
        builder.build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                // Example: the batch totals 1000 bytes and an earlier 400-byte file is done, so
                // 300 bytes of the current file give (400 + 300) / 1000 = 70%. The page is called
                // with {"n":1,"i":0,"p":70} only when the whole percent changes.
                long lBytesUploaded = mFileSizeSent + bytesUploaded;
                if (mFileSizeCount == 0) {
                    mFileSizeCount = totalBytes;
                }
                float fPercent = ((float) lBytesUploaded / mFileSizeCount) * (float) 100.0;
                int iPercent = (int) fPercent;
                if (mPercent != iPercent) {
                    mPercent = iPercent;
                    String strJsonFormat = "{\"n\":%d,\"i\":%d,\"p\":%d}";
                    String strJson = String.format(strJsonFormat, 1, 0, iPercent);
                    mActivity.callJavascriptFunction("javascript:setUploadProgress('" + strJson + "')");
                }
                // Once the current file is fully sent, its size is added to mFileSizeSent so the
                // next file's percentages build on it.
                if (bytesUploaded == totalBytes) {
                    mFileSizeSent = mFileSizeSent + totalBytes;
                }
            }
        }).getAsString(new UploadResponseListener() {
            @Override
            public void onError(ANError anError) {
                if (!mCancelled) {
                    mActivity.callJavascriptFunction("javascript:setUploadFailed()");
                }
                WebCacheInterface.log("Uploader OnError:" + anError.getErrorDetail());
            }

            @Override
            public void onResponse(String strResponse) {
                WebCacheInterface.log("Uploader onResponse:" + strResponse + ", " + strResponse.length());
                // Counts as success when the response is empty, or is a JSON object whose "code"
                // is 0. {"code":0} succeeds, {"code":3} fails, and non-JSON text is logged as a
                // parse error and fails.
                boolean bSucceeded = strResponse.isEmpty();
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    if (jsonObject.has("code") && jsonObject.getInt("code") == 0) {
                        bSucceeded = true;
                    }
                } catch (JSONException ex) {
                    WebCacheInterface.log("Uploader ParseError:" + ex.getLocalizedMessage());
                }
                if (bSucceeded) {
                    // The next file is started only from here, so files go strictly one after
                    // another and each waits for the previous response.
                    if (bLastFile) {
                        mActivity.callJavascriptFunction("javascript:setUploadFinished()");
                    } else {
                        uploadNextFile(true);
                    }
                } else {
                    if (!mCancelled) {
                        mActivity.callJavascriptFunction("javascript:setUploadFailed()");
                    }
                }
            }
        });
        WebCacheInterface.log("Uploader uploadFile function finish");
    }

    /**
     * Hands the file to the activity's uploadFileV2, passing "code", "task" and "item" from the
     * extra parameters; this class does no progress tracking or response handling for it.
     */
    private void uploadFileV2(String strUrl, String strPath, String strFileName, String strCode, String strGroupId, String strFinish, final boolean bLastFile, Map<String, String> mapParams) {
        WebCacheInterface.log("JS @uploadFile: " + strUrl + ", source = " + strPath + ", name = " + strFileName + ", strCode = " + strCode + ", strGroupId = " + strGroupId + ", strFinish = " + strFinish + ", last = " + bLastFile + ", params = " + StringUtil.bundleToString(StringUtil.mapToBundle(mapParams)));
        mActivity.uploadFileV2(strUrl, strPath, strFileName, mapParams.get("code"), mapParams.get("task"), mapParams.get("item"), mapParams);
    }

    /**
     * Advances mCurrent before the call so the last-file flag is true once it reaches mFileCount.
     * After cancelUpload, mCurrent already equals mFileCount, so nothing more is sent. A malformed
     * descriptor reports setUploadFailed.
     */
    private void uploadNextFile(boolean bVersion1) {
        WebCacheInterface.log("uploadNextFile");
        if (mCurrent < mFileCount) {
            JSONObject oFile;
            try {
                oFile = jsonArray.getJSONObject(mCurrent);
                mCurrent = mCurrent + 1;
                if (bVersion1) {
                    uploadFileV1(mUrl, oFile.getString("path"), oFile.getString("name"), mStrCode, mStrGroupId, mStrFinish, mCurrent == mFileCount, mOtherParams);
                } else {
                    uploadFileV2(mUrl, oFile.getString("path"), oFile.getString("name"), mStrCode, mStrGroupId, mStrFinish, mCurrent == mFileCount, mOtherParams);
                }
            } catch (Exception e) {
                WebCacheInterface.log("Exception > " + Log.getStackTraceString(e));
                mActivity.callJavascriptFunction("javascript:setUploadFailed()");
            }
        }
    }

    @JavascriptInterface
    public void contentLoad() {
        mActivity.contentLoad();
    }

    /**
     * Returns the string WebCacheInterface has stored under the given name.
     */
    @JavascriptInterface
    public String loadData(String strName) {
        return WebCacheInterface.loadData(strName);
    }

    @JavascriptInterface
    public void saveData(String strName, String strValue) {
        WebCacheInterface.saveData(strName, strValue);
    }

    @JavascriptInterface
    public void clearData(String strContains) {
        WebCacheInterface.clearData(strContains);
    }

    @JavascriptInterface
    public void startScanning() {
        mActivity.startScanning();
    }

    @JavascriptInterface
    public void startScanning(String option, String func) {
        mActivity.startScanning(option, func);
    }

    @JavascriptInterface
    public void speech(String strSpeech) {
        mActivity.speech(strSpeech);
    }

    @JavascriptInterface
    public void stopSpeech() {
        mActivity.stopSpeech();
    }

    @JavascriptInterface
    public void stopPlaying() {
        mActivity.stopPlaying();
    }

    @JavascriptInterface
    public void startVoiceRecording() {
        WebCacheInterface.log("JS startVoiceRecording");
        mActivity.startVoiceRecording();
    }

    @JavascriptInterface
    public void stopVoiceRecording() {
        WebCacheInterface.log("JS stopVoiceRecording");
        mActivity.stopVoiceRecording();
    }

    @JavascriptInterface
    public void takePhoto() {
        mActivity.takePhoto();
    }

    @JavascriptInterface
    public void recordVideo() {
        mActivity.recordVideo();
    }

    @JavascriptInterface
    public void makeCall() {
        mActivity.makeCall();
    }

    @JavascriptInterface
    public void updateVoiceCommands() {
        WebCacheInterface.log("updateVoiceCommands");
        // Sends a UI refresh broadcast, then reloads the content through the activity.
        mActivity.sendBroadcast(new Intent("com.realwear.wearhf.intent.action.REFRESH_UI"));
        mActivity.contentLoad();
    }

    @JavascriptInterface
    public void setCurrentItem(String strItemId, String strData) {
        WebCacheInterface.log("JS @setCurrentItem: " + strItemId + ", " + strData);
        // The first item-info argument is always empty from this path.
        mActivity.setItemInfo("", strItemId, strData);
    }

    /**
     * The descriptor needs an integer "filenum" and a "files" array. Any other key with a
     * non-empty value becomes a parameter sent with each file; for example,
     * {"filenum":2,"files":[...],"task":"7"} sends task=7 twice. Malformed JSON reports
     * setUploadFailed, and a filenum of 0 sends nothing and reports nothing.
     */
    @JavascriptInterface
    public void uploadFiles(String strUrl, String strJson) {
        WebCacheInterface.log("JS @uploadFiles: " + strUrl + ", param = " + strJson);
        mCancelled = false;
        mUrl = strUrl;
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            Map<String, String> mapParams = new HashMap<>();
            mStrCode = "";
            mStrGroupId = "";
            mStrFinish = "";

            mFileCount = jsonObj.getInt("filenum");
            jsonArray = jsonObj.getJSONArray("files");
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("filenum") && !key.equals("files")) {
                    // getString coerces non-string values such as numbers to text, so they are
                    // still sent as parameters.
                    String value = jsonObj.getString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        mapParams.put(key, value);
                    }
                }
            }
            mCurrent = 0;
            mPercent = -1;
            mFileSizeCount = 0;
            mFileSizeSent = 0;
            mOtherParams = mapParams;

            // The total is summed before any file starts so percentages cover the whole batch. A
            // filenum larger than the array throws JSONException and reports failure.
            for (int i = 0; i < mFileCount; i++) {
                JSONObject oFile = jsonArray.getJSONObject(i);
                long fileLength = getFileSize(oFile.getString("path"));
                mFileSizeCount = mFileSizeCount + fileLength;
            }
            // Only the first file is sent here; the rest follow from each success response.
            if (mCurrent < mFileCount) {
                JSONObject oFile = jsonArray.getJSONObject(mCurrent);
                mCurrent = mCurrent + 1;
                uploadFileV1(mUrl, oFile.getString("path"), oFile.getString("name"), mStrCode, mStrGroupId, mStrFinish, mCurrent == mFileCount, mOtherParams);
            }
        } catch (JSONException e) {
            WebCacheInterface.log("Exception 2 > " + Log.getStackTraceString(e));
            mActivity.callJavascriptFunction("javascript:setUploadFailed()");
        }
    }

    /**
     * Parses the descriptor exactly as uploadFiles does, but starts the first file through the
     * activity's V2 upload.
     */
    @JavascriptInterface
    public void uploadFilesV2(String strUrl, String strJson) {
        WebCacheInterface.log("JS @uploadFilesV2: " + strUrl + ", param = " + strJson);
        mCancelled = false;
        mUrl = strUrl;
        try {
            JSONObject jsonObj = new JSONObject(strJson);
            Map<String, String> mapParams = new HashMap<>();
            mStrCode = "";
            mStrGroupId = "";
            mStrFinish = "";

            mFileCount = jsonObj.getInt("filenum");
            jsonArray = jsonObj.getJSONArray("files");
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("filenum") && !key.equals("files")) {
                    String value = jsonObj.getString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        mapParams.put(key, value);
                    }
                }
            }
            mCurrent = 0;
            mPercent = -1;
            mFileSizeCount = 0;
            mFileSizeSent = 0;
            mOtherParams = mapParams;

            for (int i = 0; i < mFileCount; i++) {
                JSONObject oFile = jsonArray.getJSONObject(i);
                long fileLength = getFileSize(oFile.getString("path"));
                mFileSizeCount = mFileSizeCount + fileLength;
            }
            if (mCurrent < mFileCount) {
                JSONObject oFile = jsonArray.getJSONObject(mCurrent);
                mCurrent = mCurrent + 1;
                uploadFileV2(mUrl, oFile.getString("path"), oFile.getString("name"), mStrCode, mStrGroupId, mStrFinish, mCurrent == mFileCount, mOtherParams);
            }
        } catch (JSONException e) {
            WebCacheInterface.log("Exception 2 > " + Log.getStackTraceString(e));
            mActivity.callJavascriptFunction("javascript:setUploadFailed()");
        }
    }

    @JavascriptInterface
    public void cancelUpload() {
        WebCacheInterface.log("JS @cancelUpload");
        // Marking every file as dispatched stops uploadNextFile from starting more. Requests
        // tagged "InspectionUpload" are then disabled and the activity cancels its own upload.
        mCurrent = mFileCount;
        mCancelled = true;
        AppSetup.disableFor("InspectionUpload");
        mActivity.cancelUpload();
    }

    @JavascriptInterface
    public void deleteFile(final String strFileName) {
        WebCacheInterface.deleteFile(strFileName);
    }

    @JavascriptInterface
    public void closeActivity() {
        mActivity.finish();
    }

    @JavascriptInterface
    public void viewImage(String strUrl, String strFile) {
        WebCacheInterface.log("JS viewImage: " + strUrl);
        showUrl(strUrl, strFile, "image/*");
    }

    @JavascriptInterface
    public void viewVideo(String strUrl, String strFile) {
        WebCacheInterface.log("JS viewVideo: " + strUrl);
        showUrl(strUrl, strFile, "video/*");
    }

    @JavascriptInterface
    public void viewFile(String strUrl, String strFile) {
        WebCacheInterface.log("JS viewFile: " + strUrl);
        // An empty MIME type is passed through to the activity's showView unchanged.
        showUrl(strUrl, strFile, "");
    }

    @JavascriptInterface
    public void viewFileWithMime(String strUrl, String strFile, String strMime) {
        WebCacheInterface.log("JS viewFileWithMime: " + strUrl);
        showUrl(strUrl, strFile, strMime);
    }

    /**
     * The access-token placeholder is replaced only when a FileServiceHolder instance exists and
     * is authorized, and "[lang]" is replaced with the language_code string. App URLs ending in
     * "://closeview" close the activity, other app URLs go to handleActionContent, and anything
     * else opens through an ACTION_VIEW intent.
     */
    @JavascriptInterface
    public void viewLink(String strCode, String strUrl, String strParams) {
        if (strUrl.contains("[taipower_accesstoken]") && FileServiceHolder.instance != null
                && FileServiceHolder.instance.isAuthorized()) {
            strUrl = strUrl.replace("[taipower_accesstoken]", FileServiceHolder.instance.getAccessToken());
        }
        if (strUrl.contains("[lang]")) {
            strUrl = strUrl.replace("[lang]", mActivity.getString(R.string.language_code));
        }

        if (AppFlags.isAppUrl(strUrl)) {
            if (strUrl.endsWith("://closeview")) {
                closeActivity();
            } else {
                mActivity.handleActionContent(strUrl);
            }
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
            mActivity.startActivity(browserIntent);
        }
    }

    @JavascriptInterface
    public void showConfirm(String strTitle, String strMessage, String strPositive, String strNegative, String strFunction) {
        mActivity.showConfirm(strTitle, strMessage, strPositive, strNegative, strFunction);
    }

    @JavascriptInterface
    public void showDialog(String strTitle, String strMessage, String strPositive, String strFunction) {
        mActivity.showDialog(strTitle, strMessage, strPositive, strFunction);
    }
}
