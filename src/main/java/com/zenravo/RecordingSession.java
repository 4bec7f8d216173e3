package com.zenravo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvovel.glass3.core.camera.client.RecordStatusListener;
import com.selvovel.glass3.library.GodApplicationHolder;

import java.io.File;

/**
 * What the glasses show when no call screen is given to ZenraVo: the camera's field-of-view level
 * (as its button image), its resolution and frame rate, and the state of a recording of the
 * glasses camera, which it follows as a RecordStatusListener.
 */
public class RecordingSession implements RecordStatusListener {
    private static RecordingSession instance;
    private final Context context;
    private FrameLayout view;
    private ImageView fovView;
    private TextView infoView;
    private TextView recordView;
    private Integer fovResource;
    private int frameRate;
    private String resolutionText = "";
    private String fpsText;
    private String recordPath;
    private String recordName;

    private RecordingSession(Context context) {
        this.context = context;
    }

    public static synchronized RecordingSession getInstance() {
        if (instance == null) {
            instance = new RecordingSession(GodApplicationHolder.sContext);
        }
        return instance;
    }

    /** The view to cast onto the glasses (made on first use, on the UI thread). */
    public View getView() {
        if (view == null) {
            view = new FrameLayout(context);
            view.setBackgroundColor(Color.BLACK);
            fovView = new ImageView(context);
            view.addView(fovView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            infoView = text();
            recordView = text();
            recordView.setTextColor(Color.RED);
            texts.addView(infoView);
            texts.addView(recordView);
            view.addView(texts, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
            recordView.setVisibility(View.GONE);
        }
        show();
        return view;
    }

    private TextView text() {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        return text;
    }

    public void setFovResource(Integer fovResource) {
        this.fovResource = fovResource;
        show();
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        show();
    }

    public void setResolutionText(String text) {
        resolutionText = text;
        show();
    }

    public void setFpsText(String text) {
        fpsText = text;
        show();
    }

    public void setRecordPath(String path) {
        recordPath = path;
    }

    public void setRecordName(String name) {
        recordName = name;
    }

    private void show() {
        if (view == null) {
            return;
        }
        view.post(() -> {
            if (fovResource != null) {
                fovView.setImageResource(fovResource);
            }
            infoView.setText(resolutionText + "  " + (fpsText != null ? fpsText : frameRate + " fps"));
        });
    }

    private void showRecording(final String state) {
        if (recordView == null) {
            return;
        }
        final String file = recordName == null ? "" : recordPath == null ? recordName : new File(recordPath, recordName).getPath();
        recordView.post(() -> {
            recordView.setVisibility(state == null ? View.GONE : View.VISIBLE);
            recordView.setText(state == null ? "" : state + " " + file);
        });
    }

    @Override
    public void onCameraRecordPrepared() {
        showRecording("REC");
    }

    @Override
    public void onCameraRecordPaused() {
        showRecording("PAUSED");
    }

    @Override
    public void onCameraRecordResume() {
        showRecording("REC");
    }

    @Override
    public void onCameraRecordStoped() {
        showRecording(null);
    }

    @Override
    public void onCameraRecordError(int status) {
        showRecording(null);
    }

    /** Drops the view; the next getInstance makes a new session. */
    public void release() {
        synchronized (RecordingSession.class) {
            if (instance == this) {
                instance = null;
            }
        }
        view = null;
    }
}
