/*
 * Connects a WebView to its WebViewActivity. Page start and finish events go to the activity after
 * the default handling. HTTP auth requests and SSL errors become continue/cancel dialogs through
 * mActivity.openDialog. The button the user picks answers the pending handler. Link navigation is
 * split: http and https URLs load in the same view, action URLs go to the activity, and other
 * non-null URLs are consumed. Both dialog paths first check NotificationEngine.isActivityFinished,
 * so no dialog is opened on an activity that is going away.
 */
package com.pelnerio.norlevan.screen.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.utils.LogUtil;

import app.engine.SessionManager;
import app.notification.AppFlags;
import app.notification.NotificationEngine;

class MyWebViewClient extends WebViewClient {
    /**
     * All callbacks report back to this activity for as long as the client is attached.
     */
    private WebViewActivity mActivity;

    MyWebViewClient(WebViewActivity activity) {
        mActivity = activity;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mActivity.onPageFinished(view, url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mActivity.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // No dialog can answer the request on a finished activity, so the request is cancelled at
        // once instead of being left pending.
        if (NotificationEngine.isActivityFinished(mActivity)) {
            handler.cancel();
            return;
        }

        // The text reads as host, the realm in parentheses, a space, and then the confirmation
        // question.
        String message = host + " (" + realm + ") ";
        message += mActivity.getString(R.string.str_confirm_continue);

        mActivity.openDialog(
                android.R.string.dialog_alert_title,
                message,
                R.string.string_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The credentials are read when Continue is clicked, from the
                        // NETWORK_PROXY_USERNAME and NETWORK_PROXY_PASSWORD preferences. An empty
                        // string is used when a preference is unset, and the same pair is sent
                        // whatever the host or realm.
                        String l_username = SessionManager.getPreferences().getString("NETWORK_PROXY_USERNAME", "");
                        String l_password = SessionManager.getPreferences().getString("NETWORK_PROXY_PASSWORD", "");
                        handler.proceed(l_username, l_password);
                    }
                },
                R.string.string_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // On a finishing activity the method returns before building any message or dialog.
        if (NotificationEngine.isActivityFinished(mActivity))
            return;

        // The generic text stays as the fallback for primary errors not listed below, such as
        // SslError.SSL_DATE_INVALID or SslError.SSL_INVALID.
        String message = mActivity.getString(R.string.ssl_certificate_error);
        // getPrimaryError reports only the most severe error, so a certificate with several
        // problems shows one reason.
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = mActivity.getString(R.string.str_certificate_untrusted);
                break;
            case SslError.SSL_EXPIRED:
                message = mActivity.getString(R.string.str_certificate_expried);
                break;
            case SslError.SSL_IDMISMATCH:
                message = mActivity.getString(R.string.str_certificate_hostname_mismatch);
                break;
            case SslError.SSL_NOTYETVALID:
                message = mActivity.getString(R.string.str_certificate_invalid);
                break;
        }
        // The space separates the reason from the confirmation question that follows.
        message += " ";
        message += mActivity.getString(R.string.str_confirm_continue);

        mActivity.openDialog(
                R.string.ssl_certificate_error,
                message,
                R.string.string_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue lets this load go on despite the certificate error; Cancel
                        // stops it.
                        handler.proceed();
                    }
                },
                R.string.string_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.info("console", "shouldOverrideUrlLoading:" + url);
        Uri.parse(url);
        // A null URL returns false, which leaves the WebView's default handling in place. Every
        // non-null URL returns true, so a scheme that is neither http(s) nor an action URL is
        // consumed without loading anything.
        if (url != null) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // A web URL is loaded explicitly into this same view rather than handed to another
                // app.
                view.loadUrl(url);
            } else if (AppFlags.isActionUrl(url)) {
                LogUtil.info("console", "shouldOverrideUrlLoading1:" + url);

                // Action URLs go to the activity, which handles their content itself; the WebView
                // navigates nowhere.
                mActivity.handleActionContent(url);
            }
            LogUtil.info("console", "shouldOverrideUrlLoading2:" + url);
            return true;
        }
        LogUtil.info("console", "shouldOverrideUrlLoading3:" + url);
        return false;
    }

}
