/*
 * Shows one overlay window with a contact's avatar, name and latest message plus a reply box,
 * driven by the static startFloating and stopFloating. onCreate inflates the view and builds its
 * window parameters once; each start command replaces contact, jid and message and re-adds the
 * view, and stopping the service removes it in onDestroy. Sending a reply starts a chat for jid
 * off the main thread and closes the window whatever the result.
 */
package com.pelnerio.norlevan.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import app.notification.AppContext;
import app.util.AsyncTaskHelper;
import app.util.UiHelper;

import org.norlevan.ngn.model.NgnContact;

public class IMFloatingService extends Service {
    private WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    private LayoutInflater layoutInflater;
    private View floatingView;
    private String jid;
    /**
     * Tracks whether floatingView is currently attached to the window manager, so it is not added
     * a second time.
     */
    private boolean visible = false;
    private NgnContact contact;
    private String message;
    private ImageView avatarView;
    private TextView nameView;
    private ImageView deleteButton;
    private ImageView sendButton;
    private EditText contentEdit;
    private EditText inputEdit;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = LayoutInflater.from(this);

        // The window is the display width minus 140 pixels, e.g. 940 px on a 1080 px wide screen,
        // with content height, centred, and it keeps the screen on while shown.
        int windowWidth = windowManager.getDefaultDisplay().getWidth();
        layoutParams = new WindowManager.LayoutParams(windowWidth - 140,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;
        // The view is inflated and its children looked up only once; later starts reuse the same
        // views and only rebind their contents and listeners.
        floatingView = layoutInflater.inflate(R.layout.view_im_floating, null);
        bindViews(floatingView);
    }

    private void bindViews(View floatingView) {
        avatarView = (ImageView) floatingView.findViewById(R.id.contact_item_avatar);
        nameView = (TextView) floatingView.findViewById(R.id.contact_item_displayname);

        deleteButton = (ImageView) floatingView.findViewById(R.id.contact_item_delete);
        sendButton = (ImageView) floatingView.findViewById(R.id.send);

        contentEdit = (EditText) floatingView.findViewById(com.pelnerio.facepro.R.id.content);
        inputEdit = (EditText) floatingView.findViewById(R.id.input);
        inputEdit.setFocusableInTouchMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFloatingView();
    }

    /**
     * Removal is wrapped because it throws when the view is not attached, for example when the
     * service is destroyed before any start command showed it; visible is cleared either way.
     */
    private void removeFloatingView() {
        try {
            windowManager.removeViewImmediate(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        visible = false;
    }

    /**
     * Carries the bundle from IMBroadcastReceiver.showFloatingChat as the extra data; repeated
     * calls reach the running instance through onStartCommand.
     */
    public static void startFloating(Bundle data) {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, com.pelnerio.norlevan.im.IMFloatingService.class);
        intent.putExtra("data", data);
        ctx.startService(intent);
    }

    public static void stopFloating() {
        Context ctx = AppContext.getContext();
        Intent intent = new Intent(ctx, com.pelnerio.norlevan.im.IMFloatingService.class);
        ctx.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, which this check skips, so nothing is
        // shown for it.
        if (((intent != null) && (intent.getExtras() != null)) && (intent.getExtras().containsKey("data"))) {
            Bundle data = intent.getBundleExtra("data");
            contact = (NgnContact) data.get("contact");
            jid = data.getString("jid");
            message = data.getString("message");
            showFloatingView();
        }
        return START_STICKY;
    }

    /**
     * Without a contact nothing is shown. Listeners are replaced on every call, so the send
     * handler always uses the jid and input of the latest start.
     */
    private void showFloatingView() {
        if(contact == null) {
            return;
        }

        UiHelper.setAvatarImage(this, contact, avatarView);
        nameView.setText(contact.getDisplayName());
        contentEdit.setText(message);

        contentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopFloating();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is ignored and leaves the window open.
                final String text = inputEdit.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The task is built on a plain background thread and run through
                        // AsyncTaskHelper.executeParallel; its listener sends the text on the
                        // started chat for result 1 or toasts a failure otherwise, then stops the
                        // service, which removes the window.
                        ChatStartingTask chatStartingTask = new ChatStartingTask(null, jid);
                        chatStartingTask.setListener(new ChatStartingTask.ChatStartingListener() {
                            @Override
                            public void onChatStarted(String jid, int result) {
                                if (result == 1) {
                                    // The callback's jid is used, the one whose chat was started.
                                    ChatSession chatSession = new ChatSession(jid);
                                    chatSession.sendTextMessage(text);
                                } else {
                                    Toast
                                            .makeText(AppContext.getContext(), R.string.message_sent_nok, Toast.LENGTH_LONG)
                                            .show();
                                }
                                stopFloating();
                            }
                        });
                        AsyncTaskHelper.executeParallel(chatStartingTask);
                    }
                }).start();
            }
        });

        // WindowManager throws when an attached view is added again, so a visible window is
        // removed first and re-added with the new content.
        if (visible) {
            removeFloatingView();
        }

        windowManager.addView(floatingView, layoutParams);
        visible = true;
    }
}
