/*
 * Runs app startup: it registers a receiver for engine-state and SIP registration broadcasts,
 * starts the notification engine, and once the engine is up lets end2 choose among sign-in, a
 * guest account, a third-party logout, or authentication through LoginManager. A launch whose
 * extras carry action 17 and a uri is parsed by readExtraDataFrom3rdApp into thirdPartyBundle, and
 * that bundle then steers end2, handle3rdCommand2 and error handling. Normal launches instead get
 * a 20-second CountDownTimer that ends in error 100. LoginManager callbacks and broadcast events
 * lead to postRegister on success or handleRegistrationResult on failure. The flags
 * registerHandled, postRegistered, readingCommandContent and pendingEndCode stop end2 or
 * postRegister from running twice, or before remote command content has been read.
 */
package com.pelnerio.norlevan.screen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.facepro.R;

import app.conference.CallSessionHandler;
import app.databinding.shared.LoginManager;
import app.net.AppSetup;
import app.notification.AppActions;
import app.notification.AppContext;
import app.notification.DialogHelper;
import app.notification.NotificationEngine;
import app.util.AndroidUtils;
import app.util.AppLogger;
import app.util.AsyncTaskHelper;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.UiHelper;

import listener.DownloadCallback;
import listener.DownloadProgressListener;

import oauth.OAuthClient;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.services.impl.ConfigurationStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.StringUtil;

import app.engine.SessionManager;
import app.prefs.IdentityStore;
import app.sip.SipAccount;

/**
 * All methods run on the UI thread except the scheduled RegisterTimeoutTask and the
 * decryptRemoteContent worker. That is why timedOut and readingCommandContent are atomics and why
 * both background paths hop back with runOnUiThread before touching UI or calling end2.
 */
public class ScreenSplash extends BaseScreen {

    /**
     * Created by setupAuthentication, the last step of onCreate. Its listener routes login and SIP
     * registration outcomes back into postRegister and handleRegistrationResult.
     */
    private LoginManager authenticator;

    /**
     * Used by the "auth" command path in end2 once the credentials have been decrypted from the
     * launch uri. Instead of calling login(), it sets the basic credentials and hands the
     * already-decoded JSON to handleLoginResponse, so the result arrives through the same listener
     * as a normal login.
     */
    @Override
    protected void onNewAccountAuthenticated(String username, String password, JSONObject content) {
        AppLog.debug("SIGNIN @onNewAccountAuthenticated > " + username);
        authenticator.setBasicCredentials(username, password);

        authenticator.handleLoginResponse(content);
    }

    /**
     * Left empty so the back key cannot leave the splash while the engine start and login are
     * still in flight.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Counts SIP-level registration failures, meaning calls with registered=true.
     * handleRegistrationResult acts on the first three and silently ignores the fourth and later
     * ones.
     */
    private int failedTimes = 0;
    /**
     * Set to true only by readExtraDataFrom3rdApp, and never cleared afterwards.
     */
    private boolean startedFrom3rdApp;
    private BroadcastReceiver splashReceiver;
    private BroadcastReceiver sipReceiver;

    /**
     * Holds the query parameters of the launch uri plus action 17, "command", "full_command" and
     * "full_command_real". It stays null on a normal launch, so the code reads it only after
     * checking startedFrom3rdApp, except where it is passed straight to showScreen.
     */
    private Bundle thirdPartyBundle;

    private OAuthClient apiClient;
    /**
     * Makes sure only the first engine-started broadcast leads to end2, even if the engine reports
     * its state more than once.
     */
    AtomicBoolean registerHandled = new AtomicBoolean(false);
    /**
     * Both the broadcast receiver and several LoginManager callbacks can report success. This flag
     * lets postRegister finish and open the next screen only once.
     */
    AtomicBoolean postRegistered = new AtomicBoolean(false);

    /**
     * Set when a third-party login finds an old registration that must be dropped first. While it
     * is true, engine-state broadcasts are ignored so that end2 is not started a second time
     * during the unregister.
     */
    boolean pendingUnregister = false;
    /**
     * Set by doRegister when the SIP connection is CONNECTING or TERMINATING. A later
     * UNREGISTRATION_OK then retries doRegister for a normal launch.
     */
    private boolean pendingRegister = false;
    private final SipAccount sipAccount;

    private final boolean debugMode = false;

    /**
     * Holds the resultCode while the privacy dialog is pending, so onResume can show the dialog
     * again after the PDF viewer returns. -1 means nothing is pending, and both dialog buttons
     * reset it to -1.
     */
    private int pendingErrorCode = -1;

    /**
     * A 20-second startup timeout, created only for launches without a uri. Whoever reaches a
     * final result cancels it so that showErrorThenExit(100) does not fire afterwards.
     */
    private CountDownTimer timeoutTimer;

    /**
     * Recorded only when this screen starts the engine. It is used to keep the splash visible for
     * at least one second.
     */
    private long startTime;

    public ScreenSplash() {
        sipAccount = getEngine().getSipAccount();
    }

    /**
     * Shows a non-cancelable dialog whose message ends with the code, for example "(100)" from the
     * timeout or "(101)" when the engine failed to start. Dismissing it clears the saved
     * GLOBAL_GENERAL_LOGGEDIN_USER and replaces the splash with the sign-in screen, passing on the
     * launch extras.
     */
    private void showErrorThenExit(int code) {
        AppLog.info("SPLASH showErrorDialogThenExit > " + code);
        openDialog(R.string.app_name, this.getString(com.pelnerio.facepro.R.string.login_error) + " (" + code + ")",
                com.pelnerio.facepro.R.string.string_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, 0, null, 0,
                null, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SessionManager.getInstance().setString("GLOBAL_GENERAL_LOGGEDIN_USER", "", true);
                        ScreenSplash.this.finish();
                        ScreenSplash.this.showScreen(ScreenSignIn.class, getIntent().getExtras());
                    }
                });
        // Making the dialog non-cancelable forces the user through the Exit button, so the dismiss
        // listener always runs the sign-in hand-off.
        try {
            mScreenDialog.setCanceledOnTouchOutside(false);
            mScreenDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends a failed registration, and the outcome depends on the launch type. An Ossn build simply
     * closes. A third-party launch does a full logout through onLoggedOutSuccessful, which clears
     * the task. Any other launch forgets the saved user and returns to sign-in.
     */
    private void showStopRegisterDialog(String error) {
        openDialog(R.string.app_name, error,
                com.pelnerio.facepro.R.string.string_yes_dialog,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.info("SPLASH @stopRegister dialog OK: " + NgnProject.isOssn() + ", " + ScreenSplash.isStartedFrom3rdApp(ScreenSplash.this));
                        dialog.dismiss();
                    }
                },
                0, null,
                0, null, null,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (NgnProject.isOssn()) {
                            ScreenSplash.this.finish();
                        } else if (ScreenSplash.isStartedFrom3rdApp(ScreenSplash.this)) {
                            ScreenSplash.runOnLoggedOut(ScreenSplash.this, false, -1);
                        } else {
                            SessionManager.getInstance().setString("GLOBAL_GENERAL_LOGGEDIN_USER", "", true);
                            ScreenSplash.this.finish();
                            ScreenSplash.this.
                                    showScreen(ScreenSignIn.class, getIntent().getExtras());
                        }
                    }
                });
        try {
            mScreenDialog.setCanceledOnTouchOutside(false);
            mScreenDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the extras only when they exist. It does not finish the splash, so every caller calls
     * finish() itself.
     */
    private void openHomeScreen(Bundle extras) {
        Intent intent = new Intent(this, ScreenHome.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * The positive button depends on url. An empty url shows "update" and opens the store (store
     * builds) or the update web page. A non-empty url shows "download" and fetches the file under
     * the given name. The close button always goes to sign-in.
     */
    private void showUpdateDialog(String error, final String url, final String name) {
        openDialog(com.pelnerio.facepro.R.string.notice, error,
                TextUtils.isEmpty(url) ? com.pelnerio.facepro.R.string.string_update : com.pelnerio.facepro.R.string.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(url)) {
                            downloadWithPermission(url, name);
                        } else {
                            // Store builds try the market scheme first and fall back to the store
                            // web page when no installed app can handle that intent.
                            if (NgnProject.isStoreBuild) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelnerio.facepro")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelnerio.facepro")));
                                }
                            } else {
                                openWebPage(AppContext.getUpdatePageUrl(), false);
                            }
                        }
                    }
                },
                com.pelnerio.facepro.R.string.string_close_dialog,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScreenSplash.this.finish();
                        ScreenSplash.this.showScreen(ScreenSignIn.class, getIntent().getExtras());
                    }
                });

    }

    /**
     * Returns false and does nothing once "showPolicy" has been stored as true. Otherwise it shows
     * a non-cancelable policy dialog, remembers resultCode in pendingErrorCode and stops the
     * 20-second timeout while the user reads. Accepting stores the flag and continues startup with
     * end2(resultCode). Declining just finishes.
     */
    private boolean showPrivacyPolicy(final int resultCode) {
        boolean showed = SessionManager.getInstance().getBoolean("showPolicy", false);
        AppLog.debug(getLogPrefix() + " showPrivacyPolicy > " + resultCode + ", " + showed);
        if (showed) {
            return false;
        }

        String cmPrivacyPolicy = this.getString(com.pelnerio.facepro.R.string.app_privacy_policy, new Object[]{this.getString(R.string.app_name)});
        View view = getLayoutInflater().inflate(com.pelnerio.facepro.R.layout.view_privacy_notice, null);
        ((TextView) view.findViewById(R.id.title)).setText(cmPrivacyPolicy);

        ((TextView) view.findViewById(R.id.message)).setText(
                Html.fromHtml(getString(com.pelnerio.facepro.R.string.app_privacy_policy_notice)));
        TextView viewPolicy = (TextView) view.findViewById(com.pelnerio.facepro.R.id.view_privacy);
        viewPolicy.setText(Html.fromHtml(getString(com.pelnerio.facepro.R.string.view_privacy_policy)));
        viewPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                // Only language codes starting with "zh" get their own file. For example, a code
                // of "zh_TW" picks "PrivacyPolicy_zh_TW.pdf", while every other language uses
                // "PrivacyPolicy_en.pdf".
                String defaultLang = getString(com.pelnerio.facepro.R.string.language_code);
                if (defaultLang.startsWith("zh")) {
                    bundle.putString("asset_name", "PrivacyPolicy_" + defaultLang + ".pdf");
                } else {
                    bundle.putString("asset_name", "PrivacyPolicy_en" + ".pdf");
                }
                bundle.putString("screen_title", Html.fromHtml(getString(com.pelnerio.facepro.R.string.privacy_policy)).toString());
                bundle.putBoolean("inner", false);
                showScreen(ScreenPDFViewer.class, bundle);
                // pendingErrorCode is not cleared here. When the PDF viewer closes, onResume finds
                // the code still set and shows the policy dialog again.
                mScreenDialog.dismiss();
            }
        });
        view.findViewById(com.pelnerio.facepro.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScreenDialog.dismiss();
                pendingErrorCode = -1;
                ScreenSplash.this.finish();
            }
        });
        view.findViewById(com.pelnerio.facepro.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScreenDialog.dismiss();
                pendingErrorCode = -1;
                SessionManager.getInstance().setBoolean("showPolicy", true, true);
                end2(resultCode);
            }
        });
        mScreenDialog = DialogHelper.createViewDialog(this, 0, null, view, null, null, null, null, null, null);
        mScreenDialog.setCancelable(false);
        this.pendingErrorCode = resultCode;
        // Cancelled so the startup timeout cannot end the screen while the user is still deciding
        // on the policy.
        timeoutTimer.cancel();
        return true;
    }

    /**
     * Shows a non-cancelable horizontal progress dialog from 0 to 100 and downloads url into the
     * download directory as name. On completion it opens the file with request code 101. A failed
     * download, or no app to open the file, ends in an "update info failed" toast.
     */
    private void startDownloading(final String url, final String name) {
        final ProgressDialog progressDialog = new ProgressDialog(ScreenSplash.this);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage(ScreenSplash.this
                .getString(com.pelnerio.facepro.R.string.warning_update_ongoing));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.show();
        AppSetup.createParams(url, AppContext.getDownloadDirPath(), name).setPriority(Priority.HIGH).build().setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(final long bytesDownloaded, final long totalBytes) {
                // The dialog is updated through runOnUiThread, so progress can be reported from
                // any thread.
                ScreenSplash.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The multiplication happens in long before the cast, so large files do
                        // not overflow int. For example, 512000 of 2048000 bytes gives 51200000 /
                        // 2048000 = 25 percent.
                        progressDialog.setProgress((int) (bytesDownloaded * 100L / totalBytes));
                    }
                });
            }
        }).startDownload(new DownloadCallback() {
            @Override
            public void onDownloadComplete() {
                progressDialog.dismiss();
                Intent intent = null;
                try {
                    intent = UiHelper.createOpenFileIntent(ScreenSplash.this, new File(AppContext.getDownloadDir(), name));
                    ScreenSplash.this.startActivityForResult(intent, 101);
                } catch (ActivityNotFoundException e) {
                    // Builds a diagnostic line with the intent data and the absolute file path,
                    // which is written to the crash log and the debug log.
                    String file = (intent != null ? (intent.getDataString() + ", uri = " + intent.getData().toString()) : "") + "\nPath: " + new File(AppContext.getDownloadDir(), name).getAbsolutePath();
                    AppLogger.logCrashMessage("SignIn download apk done > " + file + ", " + name);

                    e.printStackTrace();
                    AppLog.debug(TAG + " @startDownloading onDownloadComplete > " + file + ", " + name);
                    UiHelper.showToast(ScreenSplash.this.getString(com.pelnerio.facepro.R.string.update_info_failed),
                            Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onError(ANError error) {
                progressDialog.dismiss();
                AppLog.debug(TAG + " @startDownloading onError > " + url);
                UiHelper.showToast(ScreenSplash.this.getString(com.pelnerio.facepro.R.string.update_info_failed),
                        Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Passes null extras. That is allowed because registered=true never reaches the update-url
     * branch, which is the only place extras are read on this path.
     */
    private void onRegistrationFailed(boolean registered, int errorCode) {
        handleRegistrationResult(registered, errorCode, null);
    }

    /**
     * registered=true means a SIP-level failure, with the code taken from the SIP status or the
     * phrase. registered=false means a LoginManager error whose extras may carry url, name,
     * devicename and time. The method picks a message, tags codes 990–999, limits repeated SIP
     * failures, stops the timeout, and then shows the update dialog, unregisters first, or shows
     * the stop dialog.
     */
    private void handleRegistrationResult(boolean registered, int errorCode,
                                          Bundle extras) {
        AppLog.info("SPLASH @stopRegister code=" + errorCode + ", failedTimes=" + failedTimes + ", fromSipEvent = " + registered);

        String content = null;
        String errorCase = null;
        int messageId = com.pelnerio.facepro.R.string.string_register_failed;
        if (registered) {
            // Among SIP codes from 0 to 1000, only 401 gets its own authorization message. Every
            // other SIP code keeps the generic "register failed" text.
            if (errorCode <= 1000 && errorCode >= 0) {
                switch (errorCode) {
                    case 401:       // Authentication failed
                        messageId = com.pelnerio.facepro.R.string.string_register_authorization_failed;
                        break;
                }
            }
        } else {
            // Maps LoginManager error codes to messages. 100 and 200 mean a bad verification code,
            // 300 an authorization failure, 2500 a version that is too old, 2600 a refused login,
            // 9000 an exceeded limit, 500 replacement by another device, and 10001 a failed
            // connection. Any other code keeps the generic text.
            switch (errorCode) {
                case 100:
                case 200:
                    messageId = com.pelnerio.facepro.R.string.string_verifycode_error;
                    break;
                case 300:
                    messageId = com.pelnerio.facepro.R.string.string_register_authorization_failed;
                    break;
                // An empty url becomes null, which selects the plain "too old" message and leaves
                // errorCase null, so the stop dialog follows. A non-empty url selects the second
                // message and becomes errorCase, which routes to showUpdateDialog with a download
                // offer.
                case 2500: {
                    String updateUrl = extras.getString("url");
                    if (TextUtils.isEmpty(updateUrl)) {
                        updateUrl = null;
                    }
                    messageId = TextUtils.isEmpty(updateUrl) ? com.pelnerio.facepro.R.string.string_register_but_version_too_old :
                            com.pelnerio.facepro.R.string.string_register_but_version_too_old2;
                    errorCase = updateUrl;
                }
                break;
                case 2600:
                    messageId = com.pelnerio.facepro.R.string.string_register_disallow;
                    break;
                case 9000:
                    messageId = com.pelnerio.facepro.R.string.string_register_exceed_limitation;
                    break;
                // Builds the content directly from the other device's name, falling back to a
                // generic "another device" label, and the relative time of the extras "time"
                // value. messageId is therefore not used for code 500.
                case 500: {
                    String otherDeviceName = extras.getString("devicename");
                    if (TextUtils.isEmpty(otherDeviceName)) {
                        otherDeviceName = this.getString(com.pelnerio.facepro.R.string.string_another_device);
                    }
                    long time = extras.getLong("time");
                    content = this.getString(com.pelnerio.facepro.R.string.string_register_but_replaced_before, new Object[]{otherDeviceName, DateFormatter.formatRelativeDateTime(new Date(time), true)});
                }
                break;
                case 10001:
                    messageId = com.pelnerio.facepro.R.string.string_connect_failed;
                    break;
            }
        }
        // Content is still null here for every case except 500.
        if (content == null) {
            content = getString(messageId);
        }

        // Only codes 990–999 get the number appended. For example, 995 yields the message followed
        // by " (995)".
        if (errorCode >= 990 && errorCode <= 999) {
            content += " (" + errorCode + ")";
        }

        // The first three SIP failures continue below. On the fourth, failedTimes becomes 4, which
        // is greater than 3, so the method returns before cancelling the timeout or showing any
        // dialog.
        if (registered) {
            if (++failedTimes > 3) {
                return;
            }
        }

        if (timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }

        AppLog.info("SPLASH @stopRegister ok, error = " + content);
        if (!TextUtils.isEmpty(errorCase)) {
            showUpdateDialog(content, errorCase, extras.getString("name"));
        } else {
            // For a third-party launch, splashReceiver is dropped first so that its own
            // UNREGISTRATION_OK handling cannot start doRegister again. If SIP is connected or
            // connecting, the code unregisters and waits for a broadcast or the 20-second task.
            // Otherwise it shows the stop dialog at once.
            if (startedFrom3rdApp) {
                if (splashReceiver != null) {
                    unregisterReceiver(splashReceiver);
                    splashReceiver = null;
                }
                getEngine().prepareLogout();

                if (sipAccount.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED || sipAccount.getConnectionState() == NgnSipSession.ConnectionState.CONNECTING) {
                    getEngine().getRegistrationManager().unregister(this);
                } else {
                    showStopRegisterDialog(content);
                    return;
                }

                try {
                    // Starts the race between this timeout and sipReceiver. Whichever comes first
                    // sets timedOut. The receiver also calls shutdownNow, which cancels the task
                    // before it can show a second dialog.
                    timeoutExecutor.schedule(new RegisterTimeoutTask(this, content), 20, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied to a final local so the anonymous receiver below can capture it.
                final String error = content;
                sipReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (NgnSipService.NOTIFY_LOGGED_OUT_ACTION.equals(action)) {
                            timedOut.set(true);
                            try {
                                timeoutExecutor.shutdownNow();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            showStopRegisterDialog(error);
                        } else if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                            NgnRegistrationEventArgs eventArgs = intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);
                            AppLog.info("LOGOUT received: " + eventArgs.getEventType().name() + ", " + timedOut.get());
                            if (eventArgs.getEventType() == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
                                timedOut.set(true);
                                try {
                                    timeoutExecutor.shutdownNow();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                showStopRegisterDialog(error);
                            }
                        }

                    }
                };
                IntentFilter intentFilter = new IntentFilter(NgnSipService.NOTIFY_LOGGED_OUT_ACTION);
                intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
                // Both the logged-out notification and an UNREGISTRATION_OK event count as the end
                // of the unregister. Other registration event types are ignored.
                AndroidUtils.registerExportedReceiver(this, sipReceiver, intentFilter);
            } else {
                showStopRegisterDialog(content);
            }
        }
    }

    /**
     * A single-thread scheduler used only for the unregister timeout. shutdownNow from sipReceiver
     * cancels any task that has not yet run.
     */
    private final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Shared by the executor thread and the UI-thread receiver to record that the unregister wait
     * has already been settled.
     */
    AtomicBoolean timedOut = new AtomicBoolean(false);

    /**
     * Runs on the executor thread. If the receiver has not settled the wait yet, it marks it as
     * settled and moves to the UI thread through ShowErrorDialogTask, because dialogs must be
     * shown there.
     */
    static class RegisterTimeoutTask implements Runnable {

        final ScreenSplash splash;
        final String message;

        RegisterTimeoutTask(ScreenSplash splash, String message) {
            this.splash = splash;
            this.message = message;
        }

        public void run() {
            if (!splash.timedOut.get()) {
                splash.timedOut.set(true);
                splash.runOnUiThread(new ShowErrorDialogTask(this));
            }
        }
    }

    /**
     * The UI-thread half of the timeout. It shows the stop-register dialog with the message
     * captured when the timeout was scheduled.
     */
    static class ShowErrorDialogTask implements Runnable {

        final RegisterTimeoutTask timeoutTask;

        ShowErrorDialogTask(RegisterTimeoutTask timeoutTask) {
            this.timeoutTask = timeoutTask;
        }

        @Override
        public void run() {
            ScreenSplash.runShowStopRegisterDialog(timeoutTask.splash, timeoutTask.message);
        }
    }

    /**
     * Chooses the credentials and starts LoginManager.login(), and the result comes back through
     * the listener from setupAuthentication. A third-party launch with uid and password uses the
     * bundle values and server. Otherwise it uses the stored OAUTH_USER, the secret and the access
     * token. Receiver handling inside the authenticator is suppressed, because this screen handles
     * the outcome through the listener.
     */
    private void authenticateAccount() {

        apiClient = new OAuthClient();

        String username;
        String password;
        String accessToken = "";
        if (startedFrom3rdApp && has3rdAccountCredentials()) {
            String server = thirdPartyBundle.getString("server");
            // password briefly holds the refined server address for setServerUrl and is
            // overwritten by the bundle password two lines below.
            password = LoginManager.refineServerAddress(server);
            this.authenticator.setServerUrl(password);
            username = thirdPartyBundle.getString("uid");
            password = thirdPartyBundle.getString("password");
            getEngine().getConfiguration().putString("OAUTH_USER", username, true);
            // The server URL is saved only when the bundle supplies one, and an "https" prefix
            // selects the secure form.
            if (!TextUtils.isEmpty(server)) {
                SessionManager.saveServerUrl(LoginManager.buildServerUrl(server, server.startsWith("https")));
            }
            // Removes every observer on the account and contact data before a different account's
            // login replaces them.
            getEngine().getDataStore().getAccountObservable().deleteObservers();
            getEngine().getDataStore().getContactObservable().deleteObservers();
        } else {
            String oauthSecret;
            username = getEngine().getConfiguration().getString("OAUTH_USER", "");
            // A stored SECRET takes precedence, and the configured OAUTH_PASS is used only when
            // SECRET is empty.
            oauthSecret = SessionManager.getInstance().getString("SECRET", "");
            if (TextUtils.isEmpty(oauthSecret)) {
                oauthSecret = getEngine().getConfiguration().getString("OAUTH_PASS", "");
            }
            accessToken = getEngine().getConfiguration().getString("IDENTITY_ACCESS_TOKEN", "");
            password = oauthSecret;
            this.authenticator.setServerUrl(LoginManager.refineServerAddress(""));
        }
        AppLogger.logMessage("SPLASH authenticateAccount()...isStartedFrom3rdApp = " + startedFrom3rdApp + ", " + username);
        this.authenticator.setCredentialsWithDeviceCode(username, password, accessToken);
        this.authenticator.setReceiverSuppressed(true);
        this.authenticator.login();
    }

    /**
     * Hashes the package's signing certificate with SHA and compares the hex string with the
     * angel_1, angel_2 and angel_3 resources. Only the first signature is checked because the loop
     * returns inside. Any exception or an empty signature list gives false.
     */
    private boolean isSignatureValid() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // BigInteger(1, …) reads the digest as a positive number, and toString(16) drops
                // leading zeros. A digest starting with byte 0x0a therefore starts with "a", and
                // the stored strings must follow the same form.
                String hash = new BigInteger(1, md.digest()).toString(16);
                return hash.equals(this.getString(com.pelnerio.facepro.R.string.angel_1)) || hash.equals(this.getString(com.pelnerio.facepro.R.string.angel_2)) ||
                        hash.equals(this.getString(com.pelnerio.facepro.R.string.angel_3));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If write-storage permission is missing, it stores url and name in pendingBundle under action
     * code 12 and requests the permission, so that the permission result can resume the download.
     * Otherwise it downloads right away.
     */
    private void downloadWithPermission(String url, String filename) {
        String[] missingPermissions = checkRequiredPermissions(
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                });

        if (missingPermissions != null) {
            pendingActionCode = 12;
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("name", filename);
            pendingBundle = bundle;
            requestRequiredPermissions(missingPermissions);
        } else {
            startDownloading(url, filename);
        }
    }

    /**
     * A normal launch finishes and opens the home screen directly. For a third-party launch: if
     * already registered, it goes to postRegister. If the connection is CONNECTING or TERMINATING,
     * it waits for the next UNREGISTRATION_OK to retry. Otherwise it asks the registration manager
     * to register.
     */
    private void doRegister() {
        AppLogger.logMessage("SPLASH do_Register");
        if (!startedFrom3rdApp) {
            if (startedFrom3rdApp) {
                handle3rdCommand2();
            } else {
                finish();
                openHomeScreen(getIntent().getExtras());
            }
        } else if (sipAccount.isRegistered()) {
            AppLogger.logMessage("SPLASH @doRegister() #1");
            postRegister();
        } else if (sipAccount.getConnectionState() == NgnSipSession.ConnectionState.CONNECTING || sipAccount.getConnectionState() == NgnSipSession.ConnectionState.TERMINATING) {
            AppLogger.logMessage("SPLASH @doRegister() #2");
            pendingRegister = true;
        } else {
            AppLogger.logMessage("SPLASH @doRegister() #3");
            NotificationEngine.getInstance().getRegistrationManager().register(this, 0);
        }
    }

    /**
     * True while decryptRemoteContent is fetching command content. end2 defers its work until the
     * fetch is done or seven seconds have passed.
     */
    AtomicBoolean readingCommandContent = new AtomicBoolean(false);

    /**
     * The resultCode of a deferred end2 call, where -1 means nothing is deferred.
     */
    private int pendingEndCode = -1;

    /**
     * Clears the stored code before calling end2, so the deferred call runs only once. For
     * example, if end2(1) is deferred and the fetch finishes after 3 s, end2(1) runs and the code
     * becomes -1. The 7 s handler then finds -1 and does nothing.
     */
    private void runPendingEnd() {
        int code = pendingEndCode;
        pendingEndCode = -1;
        if (code >= 0) {
            readingCommandContent.set(false);
            end2(code);
        }
    }

    /**
     * The main routing step after the engine starts. In order, it: defers while command content is
     * being read; goes to sign-in if a LOGOUT_CODE is stored; requests a guest account on Ossn
     * builds; handles a third-party logout; handles a missing network; then chooses between
     * third-party and normal authentication.
     */
    private void end2(int resultCode) {
        AppLogger.logMessage("SPLASH @end() code = " + resultCode + ", readingCommandContentLocker ? " + readingCommandContent.get() + ", checkPolicy = " + false);

        // The deferral is capped: whichever comes first, the fetch completing or the 7-second
        // handler, calls runPendingEnd.
        if (readingCommandContent.get()) {
            pendingEndCode = resultCode;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPendingEnd();
                }
            }, 7 * 1000);
            return;
        }

        // Any stored LOGOUT_CODE of 0 or more sends the user to sign-in instead of logging in
        // automatically. A third-party launch passes its own bundle.
        int replaced = SessionManager.getInstance().getInt("LOGOUT_CODE", -1);
        AppLogger.logMessage("SPLASH @end() code = " + resultCode + ", replaced ? " + replaced);
        if (replaced >= 0) {
            if (startedFrom3rdApp) {
                showScreen(ScreenSignIn.class, thirdPartyBundle);
            } else {
                showScreen(ScreenSignIn.class, getIntent().getExtras());
            }
            finish();
            return;
        }

        if (NgnProject.isOssn()) {
            requestGuestAccount();
            SessionManager.getInstance().putString("settings_version", "20230731");
            return;
        }

        // For a registered account, the logout command hangs up any active call, unregisters and
        // stops chat. splashReceiver then shows the logged-out toast and finishes on
        // UNREGISTRATION_OK. Without a registration, the same cleanup happens at once.
        boolean logoutFrom3rdApp = startedFrom3rdApp && "logout".equals(thirdPartyBundle.getString("command"));
        if (logoutFrom3rdApp) {
            if (sipAccount.isRegistered()) {
                AvCallSession session = CallSessionHandler.getActiveSession();
                if (session != null) {
                    session.hangUp();
                }

                getEngine().prepareLogout();
                getEngine().getRegistrationManager().unregister(this);
                ChatEngine.getInstance().stop();
            } else {
                getEngine().prepareLogout();
                ChatEngine.getInstance().stop();
                UiHelper.showToast(this, com.pelnerio.facepro.R.string.label_logged_out, Toast.LENGTH_SHORT);
                getEngine().resetLogin();
                finish();
            }
            return;
        }

        // Without a network, users who never logged in go to sign-in. Everyone else continues
        // offline through postRegister, and both remaining branches behave the same.
        boolean canCheck = NetworkUtils.checkNetworkAvailable(this, debugMode);
        if (!canCheck) {
            if (!NotificationEngine.isUserLoggedIn()) {
                finish();
                showScreen(ScreenSignIn.class, getIntent().getExtras());
            } else if (startedFrom3rdApp) {
                postRegister();
            } else {
                postRegister();
            }
            return;
        }

        AppLogger.logMessage("SPLASH end(): isStartedFrom3rdApp = " + startedFrom3rdApp + ", " +
                "isUserLoggedInBefore() = " + NotificationEngine.isUserLoggedIn() + ", isRegistered() = " + sipAccount.isRegistered());
        if (startedFrom3rdApp) {
            // A new authentication is needed when the bundle carries uid and password and either
            // the stored account does not match them or the command is "login", which always
            // forces a fresh login.
            boolean differentAccount = has3rdAccountCredentials() && (!isLoggedInWithExtraAccount() || "login".equals(thirdPartyBundle.getString("command")));
            if (differentAccount) {
                AppLogger.logMessage("SPLASH end(): different 3rd account!");
                authenticateAccount();
            } else if ("auth".equals(thirdPartyBundle.getString("command"))) {
                String content = thirdPartyBundle.getString("full_command_real");
                content = StringUtil.urlDecode(content.substring(content.indexOf("x=") + 2));
                String key = "sfx^C0dE".toLowerCase();
                // The IV is the key's bytes copied into an 8-byte array. arraycopy copies
                // key.length() bytes, so a key longer than 8 bytes would throw.
                byte[] keyBytes = new byte[8];

                System.arraycopy(key.getBytes(), 0, keyBytes, 0, key.length());
                IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);

                try {
                    content = OAuthClient.decrypt(key, ivParameterSpec, content);
                    JSONObject json = new JSONObject(content);

                    onNewAccountAuthenticated(json.getString("vmeet_id"), OAuthClient.decrypt(key, ivParameterSpec, StringUtil.urlDecode(json.getString("user_secret"))), json);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.finish();
                }

            } else if (sipAccount.isRegistered()) {
                handle3rdCommand2();
            } else {
                // An unregistered third-party launch sends first-time users to sign-in with the
                // bundle. Users who logged in before are authenticated again with the stored
                // credentials.
                if (!NotificationEngine.isUserLoggedIn()) {
                    finish();
                    showScreen(ScreenSignIn.class, thirdPartyBundle);
                } else {
                    authenticateAccount();
                }
            }
        } else if (!NotificationEngine.isUserLoggedIn()) {
            finish();
            showScreen(ScreenSignIn.class, thirdPartyBundle);
        } else {
            authenticateAccount();
        }
        // Records the settings version after routing. onCreate compares it against the same
        // constant to decide whether to reset the saved server URL.
        SessionManager.getInstance().putString("settings_version", "20230731");
    }

    /**
     * Requires command to be non-null, and readExtraDataFrom3rdApp always sets it, either to "" or
     * to the uri host. Commands other than login and auth open the home screen with the bundle so
     * that screen can act on it. login and auth either just finish when back_to_app is "1",
     * returning to the caller, or open the home screen without extras.
     */
    private void handle3rdCommand2() {
        String command = thirdPartyBundle.getString("command");
        AppLogger.logMessage("SPLASH DONE @handle3rdCommand() action = " + command);
        if (!command.equals("login") && !command.equals("auth")) {
            finish();
            openHomeScreen(thirdPartyBundle);
        } else if ("1".equals(thirdPartyBundle.getString("back_to_app"))) {
            finish();
        } else {
            openHomeScreen(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isInnerScreen = false;
        super.onCreate(savedInstanceState);
        if (isUseCustomTheme()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        letScreenOn();
        AppLogger.logMessage(AppLogger.describeBundle("Splash", getIntent().getExtras()));
        // The layout depends on the build type: the default build, builds with the alternate
        // splash layout, and everything else.
        setContentView(NgnProject.isDefaultBuild() ? com.pelnerio.facepro.R.layout.cm_screen_splash : (NgnProject.hasAlternateSplashLayout() ? com.pelnerio.facepro.R.layout.screen_splash_ocn : com.pelnerio.facepro.R.layout.screen_splash));
        if (NgnProject.isWhiteLabelBuild() || NgnProject.isPrivateLabelBuild()) {
            findViewById(com.pelnerio.facepro.R.id.tvCompany).setVisibility(View.GONE);
        } else if (NgnProject.isExtendedSplashBuild()) {
            ((TextView) findViewById(com.pelnerio.facepro.R.id.tvCompany)).setText(com.pelnerio.facepro.R.string.cgn_splash_3);
            findViewById(com.pelnerio.facepro.R.id.cgn_line1).setVisibility(View.VISIBLE);
            findViewById(com.pelnerio.facepro.R.id.cgn_line2).setVisibility(View.VISIBLE);
        }
        // A failed signature check shows a non-cancelable warning that ends the process on
        // dismiss. Returning here skips the receiver, the engine start and the login.
        if (AppContext.isSignatureCheckEnabled() && !isSignatureValid()) {
            openDialog(com.pelnerio.facepro.R.string.string_warning,
                    com.pelnerio.facepro.R.string.warning_recompiled_version, com.pelnerio.facepro.R.string.string_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, 0, null, 0,
                    null,
                    null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ScreenSplash.this.finish();
                            System.exit(0);
                        }
                    });
            mScreenDialog.setCanceledOnTouchOutside(false);
            mScreenDialog.setCancelable(false);
            return;
        }
        splashReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                AppLogger.logMessage("SPLASH RECEIVED ACTION = " + action);

                // Engine-state broadcasts are ignored while pendingUnregister is set. A report
                // that the engine did not start (started=false) ends the screen with error 101.
                if (action.equals(AppActions.ENGINE_STATE_ACTION) && !pendingUnregister) {
                    if (!intent.getBooleanExtra("started", false)) {
                        ScreenSplash.runShowErrorThenExit(ScreenSplash.this, 101);
                        return;
                    }
                    if (registerHandled.get()) {
                        return;
                    }
                    registerHandled.set(true);

                    // Keeps the splash up for at least one second. For example, a 300 ms start
                    // posts end2(0) after 700 ms, while a start of 1000 ms or more calls end2(1)
                    // at once.
                    long cost = System.currentTimeMillis() - startTime;
                    if (cost < 1000) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                end2(0);
                            }
                        }, 1000 - cost);
                    } else {
                        end2(1);
                    }
                } else if (action
                        .equals(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT)) {
                    NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EVENT_ARGS);

                    NgnRegistrationEventTypes eventType = args.getEventType();
                    AppLogger.logMessage("SPLASH REGISTRATION changed with type = " + eventType.name() + ", phrase=" + args.getPhrase() + ", sipcode=" + args.getSipCode() + ", ok?" + sipAccount.isRegistered());
                    AppLog.info("SPLASH REGISTRATION changed with type = " + eventType.name() + ", phrase=" + args.getPhrase() + ", sipcode=" + args.getSipCode() + ", ok?" + sipAccount.isRegistered() + ", failedTimes=" + failedTimes);

                    if (eventType == NgnRegistrationEventTypes.REGISTRATION_OK) {
                        ScreenSplash.runPostRegister(ScreenSplash.this);
                    } else if (eventType == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
                        AppLogger.logMessage("SPLASH received UNREGISTRATION_OK...");
                        // After an unregister, a third-party logout command finishes with a toast.
                        // Any other third-party command, such as one following the
                        // pendingUnregister from onLoginSuccess, registers again through
                        // doRegister.
                        if (startedFrom3rdApp) {
                            String command = thirdPartyBundle.getString("command");
                            if ("logout".equals(command)) {
                                UiHelper.showToast(ScreenSplash.this, com.pelnerio.facepro.R.string.label_logged_out, Toast.LENGTH_SHORT);
                                getEngine().resetLogin();
                                ScreenSplash.this.finish();
                            } else {
                                ScreenSplash.runDoRegister(ScreenSplash.this);
                            }
                        } else if (ScreenSplash.isPendingRegister(ScreenSplash.this)) {
                            ScreenSplash.runDoRegister(ScreenSplash.this);
                        }
                    } else if (eventType == NgnRegistrationEventTypes.REGISTRATION_NOK) {
                        short sipCode = args.getSipCode();
                        // A SIP code of -1 means the real failure code is carried in the phrase
                        // text. Integer.valueOf throws if the phrase is not numeric.
                        if (sipCode == -1) {
                            ScreenSplash.runOnRegistrationFailed(ScreenSplash.this, true, Integer.valueOf(args.getPhrase()));
                        } else {
                            ScreenSplash.runOnRegistrationFailed(ScreenSplash.this, true, sipCode);
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppActions.ENGINE_STATE_ACTION);
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        AndroidUtils.registerExportedReceiver(this, splashReceiver, intentFilter);

        // If this screen starts the engine, end2 later arrives through the engine-state broadcast.
        // If the engine is already running, no such broadcast is expected, so end2(2) is posted
        // after one second.
        NotificationEngine engine = getEngine();
        if (!engine.isStarted()) {
            engine.start();
            startTime = System.currentTimeMillis();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    end2(2);
                }
            }, 1000);
        }

        // The 20-second timeout is used only for normal launches. A uri launch parses its uri
        // instead, and isStartedWithUri has already confirmed that the extras and the uri exist.
        if (!isStartedWithUri()) {
            if (timeoutTimer == null) {
                timeoutTimer = new CountDownTimer(20 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        showErrorThenExit(100);
                    }
                };
            }
            this.timeoutTimer.start();
        } else {
            readExtraDataFrom3rdApp(getIntent().getExtras().getString("uri"), true);
        }

        String lastVersion = SessionManager.getInstance().getString("settings_version", "");
        // The version strings are digit strings of the same length, so comparing them as text
        // matches numeric order. A missing or lower stored value resets the saved server URL from
        // the fallback OAUTH_SERVER.
        if (TextUtils.isEmpty(lastVersion) || lastVersion.compareToIgnoreCase("20230731") < 0) {
            String oauthServer = (String) ConfigurationStore.getFallbackValue("OAUTH_SERVER", "");
            SessionManager.saveServerUrl(LoginManager.buildServerUrl(oauthServer, oauthServer.startsWith("https")));
        }
        // Runs last. The end2 calls that use the authenticator come from posted runnables or later
        // callbacks, and the already-running-engine path waits a full second.
        setupAuthentication();
    }



    @Override
    protected void onDestroy() {
        // Stops an in-flight login so its listener cannot reach a destroyed screen.
        if (authenticator.isRunning()) {
            authenticator.stop();
        }
        if (splashReceiver != null) {
            this.unregisterReceiver(splashReceiver);
            splashReceiver = null;
        }
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the policy dialog again if one was pending when the screen lost focus, such as on
     * return from the PDF viewer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int code = this.pendingErrorCode;
        if (code >= 0) {
            showPrivacyPolicy(code);
        }
    }

    /**
     * Both uid and password must be non-empty. An empty password alone makes the launch count as
     * having no credentials.
     */
    private boolean has3rdAccountCredentials() {
        return !TextUtils.isEmpty(thirdPartyBundle.getString("uid")) &&
                !TextUtils.isEmpty(thirdPartyBundle.getString("password"));
    }

    /**
     * True only when the action extra is 17 and a non-empty uri extra is present. Any other action
     * value means a normal launch.
     */
    private boolean isStartedWithUri() {
        int action = getIntent().getIntExtra("action", 0);
        if (action == 17) {
            return !TextUtils.isEmpty(getIntent().getStringExtra("uri"));
        }
        return false;
    }

    /**
     * Checks whether the stored FULL_ACCOUNT_INFO matches the bundle's account. A digit-only uid
     * produces two forms: "0123" gives sipid "0123" and uid "123", while "123" gives sipid "0123".
     * A match on sip_id, user_id or account_name counts if no server was given or the stored
     * server starts with the normalized one. Missing JSON keys give false.
     */
    private boolean isLoggedInWithExtraAccount() {
        String server = thirdPartyBundle.getString("server");
        String uid = thirdPartyBundle.getString("uid");
        String sipid;
        if (TextUtils.isDigitsOnly(uid)) {
            if (uid.startsWith("0")) {
                sipid = uid;
                uid = uid.substring(1);
            } else {
                sipid = "0" + uid;
            }

        } else {
            sipid = uid;
        }
        server = LoginManager.normalizeServerAddress(server);
        String account = SessionManager.getInstance().getString("FULL_ACCOUNT_INFO", "");
        AppLogger.logMessage("SPLASH @isLoggedInWithExtraAccount: uid=" + uid + ", sipid=" + sipid + ", extraServer=" + server + ", account= " + account);

        if (!TextUtils.isEmpty(account)) {
            try {
                JSONObject json = new JSONObject(account);
                String userId = json.getString("user_id");
                String accountSipId = json.getString("sip_id");
                String name = json.getString("account_name");
                String accountServer = json.getString("server");
                try {
                    AppLogger.logMessage("SPLASH @isLoggedInWithExtraAccoun: 1 => " + TextUtils.isEmpty(server) + ", 2 => " + accountServer.startsWith(server));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sipid.equals(accountSipId) || uid.equals(userId) || uid.equals(name)) {
                    if (TextUtils.isEmpty(server)) {
                        return true;
                    } else if (!TextUtils.isEmpty(server) && accountServer.startsWith(server)) {
                        return true;
                    }
                }
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * replacedBy is only logged. The SIP account is reset only when replaced is true. The new task
     * flags clear the whole back stack so only sign-in remains.
     */
    private void onLoggedOutSuccessful(boolean replaced, int replacedBy) {
        AppLog.info("onLoggedOutSuccessful > " + replaced + ", " + replacedBy);
        if (replaced) {
            getEngine().getSipAccount().reset();
        }
        getEngine().resetLogin();
        Intent intent = new Intent(this, ScreenSignIn.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * After the first call, any further call returns at once. Access to the engine is unlocked,
     * and the launch extras, marked login=true, go to the home screen. A third-party launch goes
     * through handle3rdCommand2 instead and does not use that bundle.
     */
    private void postRegister() {
        AppLogger.logMessage("SPLASH postRegister");
        if (postRegistered.get()) {
            return;
        }
        postRegistered.set(true);
        NotificationEngine.getInstance().setAccessLocked(false);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("login", true);

        if (startedFrom3rdApp) {
            handle3rdCommand2();
        } else {
            finish();
            openHomeScreen(bundle);
        }
    }

    /**
     * Connects LoginManager outcomes to this screen. SIP failures count toward failedTimes, login
     * errors go through handleRegistrationResult with their extras, and any success ends in
     * postRegister.
     */
    private void setupAuthentication() {
        this.authenticator = new LoginManager(this);
        this.authenticator.setLoginListener(new LoginManager.LoginListener() {
            @Override
            public void onRegistrationFailed(int error) {
                ScreenSplash.runOnRegistrationFailed(ScreenSplash.this, true, error);
            }

            @Override
            public void onRegistrationOk() {
                ScreenSplash.runPostRegister(ScreenSplash.this);
            }

            @Override
            public void onError(int code, Bundle extras) {
                ScreenSplash.runHandleRegistrationResult(ScreenSplash.this, false, code, extras);
            }

            @Override
            public void onLoginSuccess() {
                LoginManager.logLogin("SPLASH AUTHENTICATION ok, SIP REGISTERED ? " + sipAccount.isRegistered());

                // If the account is already registered, a third-party launch hangs up, sets
                // pendingUnregister and unregisters. The new registration then follows from
                // UNREGISTRATION_OK in splashReceiver. A normal launch stops the timeout and
                // proceeds. If the account is not registered, registerSip is called, and its
                // result returns through onRegistrationOk or onRegistrationFailed.
                if (sipAccount.isRegistered()) {
                    if (ScreenSplash.isStartedFrom3rdApp(ScreenSplash.this)) {
                        pendingUnregister = true;
                        AvCallSession session = CallSessionHandler.getActiveSession();
                        if (session != null) {
                            session.hangUp();
                        }
                        AppLog.info("NATIVE @unregister splash 1");
                        getEngine().getRegistrationManager().unregister(ScreenSplash.this);
                    } else {
                        if (ScreenSplash.getTimeoutTimer(ScreenSplash.this) != null) {
                            ScreenSplash.getTimeoutTimer(ScreenSplash.this).cancel();
                        }
                        ScreenSplash.runPostRegister(ScreenSplash.this);
                    }
                } else {
                    ScreenSplash.getAuthenticator(ScreenSplash.this).registerSip();
                }
            }
        });
    }

    /**
     * Fetches url on a worker thread. If the JSON reports success, it decrypts "ctx" and parses
     * the result as a uri on the UI thread with foreground=false. Both UI posts are queued in
     * order, so that parse happens before the final post clears readingCommandContent and runs any
     * deferred end2, which also runs when the fetch fails.
     */
    private void decryptRemoteContent(String url) {
        readingCommandContent.set(true);
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String content = HttpUtil.getWithPath(url);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        JSONObject json = new JSONObject(content);
                        if (json.has("success") && json.getBoolean("success")) {
                            String ctx = json.getString("ctx");
                            byte[] keyBytes = new byte[8];
                            String key = "sfx&Ur1$";
                            System.arraycopy(key.getBytes(), 0, keyBytes, 0, 8);
                            IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
                            try {
                                final String decryptedContent = OAuthClient.decrypt(key, ivParameterSpec, ctx);
                                Log.e("3rd", "Decrypted content: " + decryptedContent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runReadExtraData(ScreenSplash.this, decryptedContent, false);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readingCommandContent.set(false);
                        runPendingEnd();
                    }
                });
            }
        };
        thread.start();
    }

    private void readExtraDataFrom3rdApp(String uri, boolean foreground) {
        Log.e("3rd", "readExtraDataFrom3rdApp: " + uri);
        Uri uriData = Uri.parse(uri);
        startedFrom3rdApp = true;
        thirdPartyBundle = new Bundle();
        thirdPartyBundle.putInt("action", 17);

        Set<String> names = uriData.getQueryParameterNames();
        if (names != null && names.size() > 0) {
            for (String name : names) {
                String value = uriData.getQueryParameter(name);
                if ("server".equals(name)) {
                    while (value.endsWith("/")) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
                thirdPartyBundle.putString(name, value);
            }
        }
        // full_command always holds the original launch uri from the intent extras, while
        // full_command_real holds the uri being parsed now, so the two differ after a nested
        // parse.
        thirdPartyBundle.putString("full_command", getIntent().getExtras().getString("uri"));
        thirdPartyBundle.putString("full_command_real", uri);

        String host;
        if (uriData.getHost() != null) {
            host = uriData.getHost().toLowerCase();
        } else {
            host = "";
        }
        Log.e("3rd", "Host: " + host);
        Log.e("3rd", "Host1: " + uriData.getAuthority());
        // The "uri" branch runs only when foreground is true. Nested calls pass false, so decoded
        // content can never lead back into another fetch or decode.
        if ("uri".equals(host) && foreground) {
            thirdPartyBundle.putString("command", "");
            String content = thirdPartyBundle.getString("url");
            if (!TextUtils.isEmpty(content)) {
                decryptRemoteContent(StringUtil.urlDecode(content));
            } else {
                Log.e("3rd", "Decrypted content2: " + thirdPartyBundle.getString("data"));
                content = thirdPartyBundle.getString("data");
                String key = "sfx&Ur1$";
                byte[] keyBytes = new byte[8];
                System.arraycopy(key.getBytes(), 0, keyBytes, 0, 8);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
                try {
                    content = OAuthClient.decrypt(key, ivParameterSpec, content);
                    Log.e("3rd", "Decrypted content: " + content);
                    readExtraDataFrom3rdApp("esfp://" + content, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("loginx".equals(host)) {
            String content = uriData.toString();

            // If "x=" is missing, indexOf returns -1 and the substring starts at index 1, which
            // then fails to decrypt and is only logged.
            content = StringUtil.urlDecode(content.substring(content.indexOf("x=") + 2));
            Log.e("3rd", "Decrypted content1: " + content);

            thirdPartyBundle.putString("command", "");
            String key = "sfx^C0dE".toLowerCase();
            byte[] keyBytes = new byte[8];
            System.arraycopy(key.getBytes(), 0, keyBytes, 0, key.length());
            IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
            try {
                content = OAuthClient.decrypt(key, ivParameterSpec, content);
                Log.e("3rd", "Decrypted content: " + content);
                // Prefixing with "login?" makes the nested parse read host "login" as the command
                // and the decrypted text as its query parameters.
                readExtraDataFrom3rdApp("esfp://login?" + content, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            thirdPartyBundle.putString("command", host);
        }

        AppLogger.logMessage("SPLASH @readExtraDataFrom3rdApp (" + foreground + ") with uri: " + uriData.toString() + "\n");
        AppLogger.logMessage(AppLogger.describeBundle("ScreenSplash 3rdBundle", thirdPartyBundle));
    }

    /**
     * Asks for a guest account in the background with an empty udid. On code 0, it saves the
     * returned user id, password, access token, realm and proxy into the identity for that SIP
     * uri, commits, and calls doRegister. Any other code, a null response or a missing key does
     * nothing, and on a normal launch the 20-second timeout then ends the screen.
     */
    private void requestGuestAccount() {
        apiClient = new OAuthClient();

        AsyncTaskHelper.execute(new AsyncTask<String, Void, JSONObject>() {
            protected JSONObject fetchGuestAccount(@SuppressWarnings("unused") String... arg0) {
                String udid = "";
                return ScreenSplash.getApiClient(ScreenSplash.this).syncUser(udid, "");
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                return fetchGuestAccount(args);
            }

            // Runs on the UI thread through onPostExecute, so the identity writes and doRegister
            // happen on the main thread.
            protected void handleGuestAccount(JSONObject resultJson) {
                Log.e("ossn", "SIGNIN @requestGuestAccount response= " + ((resultJson == null) ? "null" : resultJson.toString()));

                if (resultJson != null && resultJson.has("code")) {
                    try {
                        final int code = resultJson.getInt("code");
                        if (code == 0) {
                            getEngine().getConfiguration();

                            String companyName;

                            companyName = resultJson.getString("sip_svr");
                            String sipAccount = LoginManager.toSipUri(resultJson.getString("user_id"), companyName);
                            IdentityStore identity = NotificationEngine.getInstance().getIdentity(sipAccount);

                            identity.putString("IDENTITY_IMPI", resultJson.getString("user_id"));
                            SessionManager.refresh();
                            identity.putString("IDENTITY_PASSWORD", resultJson.getString("user_passwd"));
                            identity.putString("IDENTITY_ACCESS_TOKEN", resultJson.getString("access_token"));
                            identity.putString("NETWORK_REALM", companyName);

                            String pcscf = resultJson.has("sip_proxy") ? resultJson.getString("sip_proxy") : "";
                            if (!pcscf.isEmpty()) {
                                String[] segments = pcscf.split(":");
                                if (segments.length >= 2) {
                                    identity.putString("NETWORK_PCSCF_HOST", segments[0]);
                                    identity.putString("NETWORK_PCSCF_PORT", segments[1]);
                                } else {
                                    identity.putString("NETWORK_PCSCF_HOST", "");
                                    identity.putInt("NETWORK_PCSCF_PORT", 5088);
                                }
                            } else {
                                identity.putString("NETWORK_PCSCF_HOST", "");
                                identity.putInt("NETWORK_PCSCF_PORT", 5088);
                            }

                            identity.commit();

                            ScreenSplash.runDoRegister(ScreenSplash.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject resultJson) {
                handleGuestAccount(resultJson);
            }

        }, new String[0]);
    }

    /**
     * Static accessors and run* wrappers let the anonymous listeners and the static timeout tasks
     * reach private state and methods through an explicit ScreenSplash reference.
     */
    static int getFailedTimes(ScreenSplash splash) {
        return splash.failedTimes;
    }

    static boolean isStartedFrom3rdApp(ScreenSplash splash) {
        return splash.startedFrom3rdApp;
    }

    static OAuthClient getApiClient(ScreenSplash splash) {
        return splash.apiClient;
    }

    static Bundle getThirdPartyBundle(ScreenSplash splash) {
        return splash.thirdPartyBundle;
    }

    static LoginManager getAuthenticator(ScreenSplash splash) {
        return splash.authenticator;
    }

    static SipAccount getSipAccount(ScreenSplash splash) {
        return splash.sipAccount;
    }

    static boolean isPendingRegister(ScreenSplash splash) {
        return splash.pendingRegister;
    }

    static long getStartTime(ScreenSplash splash) {
        return splash.startTime;
    }

    static CountDownTimer getTimeoutTimer(ScreenSplash splash) {
        return splash.timeoutTimer;
    }

    static ScheduledExecutorService getTimeoutExecutor(ScreenSplash splash) {
        return splash.timeoutExecutor;
    }

    static void setPendingErrorCode(ScreenSplash splash, int pendingErrorCode) {
        splash.pendingErrorCode = pendingErrorCode;
    }

    static void downloadUpdate(ScreenSplash splash, String url, String name) {
        splash.downloadWithPermission(url, name);
    }

    /**
     * Called from the receiver and the guest-account task. Under the same rules as a direct call,
     * it either registers or moves on, depending on the launch type and the SIP connection state.
     */
    static void runDoRegister(ScreenSplash splash) {
        splash.doRegister();
    }

    static void runEnd(ScreenSplash splash, int resultCode) {
        splash.end2(resultCode);
    }

    static void runOnLoggedOut(ScreenSplash splash, boolean replaced, int replacedBy) {
        splash.onLoggedOutSuccessful(replaced, replacedBy);
    }

    static void runPostRegister(ScreenSplash splash) {
        splash.postRegister();
    }

    static void runReadExtraData(ScreenSplash splash, String content, boolean startedByIntent) {
        splash.readExtraDataFrom3rdApp(content, startedByIntent);
    }

    static void runShowErrorThenExit(ScreenSplash splash, int errorCode) {
        splash.showErrorThenExit(errorCode);
    }

    static void runShowStopRegisterDialog(ScreenSplash splash, String msg) {
        splash.showStopRegisterDialog(msg);
    }

    static void runOnRegistrationFailed(ScreenSplash splash, boolean registered, int errorCode) {
        splash.onRegistrationFailed(registered, errorCode);
    }

    static void runHandleRegistrationResult(ScreenSplash splash, boolean registered, int errorCode, Bundle extras) {
        splash.handleRegistrationResult(registered, errorCode, extras);
    }
}
