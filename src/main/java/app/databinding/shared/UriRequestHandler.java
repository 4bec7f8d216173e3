/*
 * Turns a given URI string into an app URI and passes it to a callback. handleUri accepts only
 * app-scheme, http and https URIs. With authority "uri", it either fetches the url query value on
 * a background UriQueryTask or decrypts an inline data value; any other accepted URI goes straight
 * to the callback. The task's decrypted answer is fed back into handleUri, so resolution may
 * repeat, while failures reach onFailed. Unsupported input shows a toast; handleUri returns 0 when
 * it took or resolved the request and -1 otherwise.
 */
package app.databinding.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import java.security.InvalidParameterException;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.LogUtil;
import org.norlevan.ngn.utils.StringUtil;

import app.notification.AppFlags;
import oauth.OAuthClient;
import app.util.UiHelper;

/**
 * Generic class to handle uri request.
 */
public class UriRequestHandler {

    private String uri;
    private Activity activity;
    /**
     * When true, the query task shows no progress dialog.
     */
    private boolean silent = false;

    public UriRequestHandler(Activity activity) {
        this.activity = activity;
    }


    /**
     * The callback is required, and a null one throws InvalidParameterException before any
     * parsing.
     */
    public int handleUri(String uri, UriCallback callback) {
        if (callback == null) {
            throw new InvalidParameterException("OnUriRequestResult can not be null!");
        }

        this.uri = uri;
        AppLog.trace("UriRequestHandler @parse: " + uri);
        Uri parsedUrl = Uri.parse(uri);
        String scheme = parsedUrl.getScheme();

        if (TextUtils.isEmpty(scheme)) {
            UiHelper.showToast(activity,
                    activity.getString(R.string.qr_code_not_support_format_x, uri), Toast.LENGTH_LONG);
        } else if (AppFlags.isAppUri(parsedUrl) || "http".equals(scheme) || "https".equals(scheme)) {
            if ("uri".equals(parsedUrl.getAuthority())) {
                // Get uri request url value
                String urlValue = parsedUrl.getQueryParameter("url");
                urlValue = StringUtil.decode(urlValue);

                if (!TextUtils.isEmpty(urlValue)) {
                    // Returns 0 at once; the result comes later through onUriResolved or onFailed.
                    new UriQueryTask(callback).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            urlValue
                    );

                    // Return request has been accepted ...
                    return 0;
                } else {
                    String urlData = parsedUrl.getQueryParameter("data");
                    if (!TextUtils.isEmpty(urlData)) {
                        // The IV is the first 8 bytes of the fixed key. A decrypted value that
                        // lacks one of the two app schemes gets the first of them prefixed.
                        byte[] dec = new byte[8];
                        String key = "YOUR_URI_KEY";
                        System.arraycopy(key.getBytes(), 0, dec, 0, 8);
                        IvParameterSpec IV = new IvParameterSpec(dec);

                        try {
                            String url = OAuthClient.decrypt(key, IV, urlData);
                            if (!TextUtils.isEmpty(url) && (url.startsWith("esfp://") || url.startsWith("facepro://"))) {
                                callback.onUriResolved(0, uri, Uri.parse(url));
                            } else {
                                callback.onUriResolved(0, uri, Uri.parse("esfp://" + url));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A decryption failure returns -1 without a toast or a callback.
                            return -1;
                        }
                        return 0;
                    } else {
                        // Neither url nor data was given, so the user is told and -1 is returned
                        // below.
                        UiHelper.showToast(activity,
                            activity.getString(R.string.qr_code_not_support_format_x, uri), Toast.LENGTH_LONG);
                    }
                }
            } else {
                // Direct url, hand it over as it is
                callback.onUriResolved(0, uri, parsedUrl);

                return 0;
            }
        } else {
            UiHelper.showToast(activity, activity.getString(R.string.qr_code_not_support_format_x, uri), Toast.LENGTH_LONG);
        }

       return -1;
    }

    public interface UriCallback {
        /**
         * Notify the result of uri acquisition.
         */
        void onUriResolved(int action, String result, Uri uri);

        /**
         * Dealing with failing result.
         */
        void onFailed(int code);
    }

    /**
     * onPreExecute shows a non-cancellable dialog unless silent or there is no activity.
     * doInBackground fetches and decrypts, and onPostExecute dismisses the dialog before
     * reporting.
     */
    private class UriQueryTask extends AsyncTask<String, Object, String> {
        private UriCallback callback;
        private ProgressDialog progressDialog;
        /**
         * Stays 0 when the response was empty, unparsable or undecryptable, and optInt also gives
         * 0 when code is missing, so onFailed may receive 0.
         */
        private int errorCode;
        private String errorMessage;
        private String rawResponse;

        public UriQueryTask(UriCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            return queryUri(params);
        }

        /**
         * This returns the final uri request result directly, or null when the query failed.
         */
        protected String queryUri(String... params) {
            String url = params[0];
            AppLog.trace("UriRequestHandler query from: " + url);
            String response = HttpUtil.get(url);

            if (TextUtils.isEmpty(response)) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(response);

                // The ctx value is decrypted with the same key and IV scheme as inline data.
                if (json.has("success") && json.getBoolean("success")) {
                    String ctx = json.getString("ctx");

                    byte[] dec = new byte[8];
                    String key = "YOUR_URI_KEY";
                    System.arraycopy(key.getBytes(), 0, dec, 0, 8);
                    IvParameterSpec IV = new IvParameterSpec(dec);

                    try {
                        String uri = OAuthClient.decrypt(key, IV, ctx);

                        return uri;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    errorCode = json.optInt("code");
                    String e = json.optString("msg");

                    if (TextUtils.isEmpty(e)) {
                        e = json.optString("err");
                    }

                    rawResponse = response;
                    errorMessage = e;
                }
            } catch (Exception ex) {
                AppLog.log("URI getter failed: " + LogUtil.getStackTrace(ex));
                ex.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String uriValue){
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            AppLog.trace("UriRequestHandler result: "+uriValue);

            if (TextUtils.isEmpty(uriValue)) {
                callback.onFailed(errorCode);
                return;
            }

            // Handle the real request action for this returned uri ...
            UriRequestHandler.this.handleUri(uriValue, callback);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (activity == null || silent) {
                return;
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.processing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
