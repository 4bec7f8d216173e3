package com.pelnerio.norlevan.screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import java.io.File;

import app.download.DownloadItem;
import app.download.DownloaderRegistry;
import app.util.UiHelper;

/**
 * The file a chat message carries ("message", from "senderName"): its name and size, a button that
 * downloads it into the chat folder through the downloader of that conversation, with progress,
 * and then opens it.
 */
public class ScreenDownloadFile extends BaseScreen {
    private NgnHistorySMSEvent event;
    private ProgressBar progressBar;
    private Button actionButton;

    private final DownloadItem.DownloadListener downloadListener = new DownloadItem.DownloadListener() {
        @Override
        public void onProgress(int progress, NgnHistorySMSEvent e) {
            runOnUiThread(() -> progressBar.setProgress(progress));
        }

        @Override
        public void onComplete(Context c, NgnHistorySMSEvent e, String filename) {
            runOnUiThread(() -> {
                event.setLocalPath(filename);
                progressBar.setVisibility(View.GONE);
                UiHelper.showToast(ScreenDownloadFile.this, getString(R.string.downloaded_file_x, new File(filename).getName()), Toast.LENGTH_SHORT);
                showOpenButton();
            });
        }

        @Override
        public void onFailure(Context c, NgnHistorySMSEvent e) {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                actionButton.setEnabled(true);
                UiHelper.showToast(ScreenDownloadFile.this, getString(R.string.download_file_x_fail, event.getFileName()), Toast.LENGTH_SHORT);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_download_file);
        setTitle(R.string.download);
        event = (NgnHistorySMSEvent) getIntent().getSerializableExtra("message");
        if (event == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvFileName)).setText(event.getFileName());
        ((TextView) findViewById(R.id.tvFileSize)).setText(UiHelper.formatSize(this, event.getFileSize()));
        String sender = getIntent().getStringExtra("senderName");
        ((TextView) findViewById(R.id.tvSender)).setText(TextUtils.isEmpty(sender) ? "" : getString(R.string.screen_sender, sender));
        progressBar = findViewById(R.id.progress);
        actionButton = findViewById(R.id.btDownload);
        if (isDownloaded()) {
            showOpenButton();
        } else {
            actionButton.setOnClickListener(v -> startDownload());
        }
    }

    private boolean isDownloaded() {
        return !TextUtils.isEmpty(event.getLocalPath()) && new File(event.getLocalPath()).isFile();
    }

    private void startDownload() {
        actionButton.setEnabled(false);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        DownloaderRegistry.getInstance(getApplicationContext()).getDownloader(event.getRemoteParty()).enqueue(event, downloadListener);
    }

    private void showOpenButton() {
        actionButton.setEnabled(true);
        actionButton.setText(R.string.screen_open);
        actionButton.setOnClickListener(v -> {
            try {
                startActivity(UiHelper.createOpenFileIntent(this, event.getLocalPath()));
            } catch (ActivityNotFoundException e) {
                UiHelper.showToast(this, R.string.activity_not_found, Toast.LENGTH_SHORT);
            }
        });
    }
}
