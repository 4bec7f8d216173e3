/*
 * A dialog that shows either a caller-supplied custom view with a single close button, or its own
 * layout whose web view loads a URL or raw HTML from a resource. Callers set the custom view and
 * the countdown, then call setupContent before show, because show relies on the views setupContent
 * prepares. When countDownSeconds is positive, show starts a CountDownTimer that relabels the
 * button every second and dismisses the dialog at zero. dismiss and cancel stop that timer.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.pelnerio.facepro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViewDialog extends AlertDialog {
    private static final String TAG = "com.pelnerio.norlevan.screen.ui.a1";
    private WebView webView;
    private String url;
    private Button backButton;
    private int rawResId;
    private View customView;
    private View topRow;
    private int countDownSeconds = 0;
    Handler handler;
    Context context;
    CountDownTimer countDownTimer;

    public WebViewDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        this.context = context;

    }

    /**
     * Used only when there is no custom view. It inflates the web view layout and wires its back
     * button to dismiss. topRow is found only after setContentView has attached the layout.
     */
    private void initViews() {
        View view = getLayoutInflater().inflate(R.layout.view_simple_webview, null);
        setContentView(view);
        webView = (WebView) view.findViewById(R.id.webview);
        backButton = (Button) view.findViewById(R.id.back);
        backButton.setVisibility(view.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        topRow = findViewById(R.id.top_row);
    }

    @Override
    public void cancel() {
        super.cancel();
        Log.e(TAG, "@cancel");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setupContent() {
        if (customView != null) {
            setView(customView);
            // With a countdown, the first label is count_down_and_close formatted with 30; the
            // timer's ticks then replace it with the remaining seconds.
            String text = countDownSeconds > 0 ? getContext().getString(R.string.count_down_and_close, 30) : getContext().getString(R.string.string_close_dialog);
            setButton(DialogInterface.BUTTON_POSITIVE, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            // AlertDialog creates its buttons only when it is shown, so the positive button is
            // fetched in the show listener.
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    backButton = getButton(DialogInterface.BUTTON_POSITIVE);
                }
            });
        } else {
            initViews();
        }
        // For a URL, cookies including third-party ones are accepted, JavaScript and images are
        // enabled, and the cache is bypassed.
        if (!TextUtils.isEmpty(url)) {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Log.e(TAG, "@dismiss");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Joins the resource's lines with "\n" and adds no trailing newline, so "a\nb\n" reads as
     * "a\nb". Returns null if reading fails.
     */
    StringBuilder readRawHtml() {
        StringBuilder buf = new StringBuilder();
        InputStream html = null;
        try {
            html = getContext().getResources().openRawResource(rawResId);
            BufferedReader in = new BufferedReader(new InputStreamReader(html, "UTF-8"));
            String line;
            boolean isFirst = true;
            while ((line = in.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    buf.append("\n");
                }
                buf.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }

    public void setCountDownSeconds(int countDownSeconds) {
        this.countDownSeconds = countDownSeconds;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    @Override
    public void show() {
        // A URL takes priority. The raw resource is used only when rawResId is positive and there
        // is no custom view, and then the top row is hidden.
        if (!TextUtils.isEmpty(url)) webView.loadUrl(url);
        else if (rawResId > 0 && customView == null) {
            topRow.setVisibility(View.GONE);
            StringBuilder buf = readRawHtml();
            if (buf != null) {
                webView.loadDataWithBaseURL(null, buf.toString(), "text/html", "UTF-8", null);
            }
        }
        if (countDownSeconds > 0) {
            handler = new Handler();
            // For example, 10 seconds gives a 10000 ms timer that ticks every 1000 ms.
            countDownTimer = new CountDownTimer(countDownSeconds * 1000, 1000) {
                @Override
                public void onFinish() {
                    dismiss();
                }

                @Override
                public void onTick(final long millisUntilFinished) {
                    // The handler is created on the thread that called show, so button updates run
                    // on that thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // millisUntilFinished is cast to int before the division, so 9980 ms
                            // shows 9.
                            int seconds = (int) millisUntilFinished / 1000;
                            backButton.setText(getContext().getString(R.string.count_down_and_close, seconds));
                            }
                        });
                }
            }.start();
        }
        // The content and timer are set up first, and only then is the dialog actually shown.
        super.show();
    }

}
