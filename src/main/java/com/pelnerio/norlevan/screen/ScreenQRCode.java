package com.pelnerio.norlevan.screen;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.facepro.R;

import app.engine.SessionManager;
import app.util.QrCodeUtils;

/**
 * The signed-in user's own QR code: a login link with the user's id and sign-in server (no
 * password), drawn by QrCodeUtils with the id as its label; scanning it on another device fills
 * in that account.
 */
public class ScreenQRCode extends BaseScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screen_my_qr_code);
        setContentView(R.layout.screen_qr_code);
        final ImageView qrView = findViewById(R.id.ivQrCode);
        String userId = SessionManager.getCurrentUserId();
        ((TextView) findViewById(R.id.tvUserId)).setText(userId);
        Uri uri = QrCodeUtils.buildLoginUri(userId, "", SessionManager.getLoginServer());
        QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
        task.callback = path -> {
            if (!isFinishing()) {
                QrCodeUtils.loadQrImage(ScreenQRCode.this, qrView, path);
            }
        };
        task.execute(new Uri[]{uri});
    }
}
