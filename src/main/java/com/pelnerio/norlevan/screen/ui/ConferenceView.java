/*
 * Builds and holds the views of a conference screen. initConference inflates the layout and wires
 * a video renderer, a photo editor and a message list to the given call session, and exposes some
 * of these views as public fields. Later calls add or refresh messages in the list, toggle the
 * photo editor, and prepare a lazily created drawing canvas for a given user id. initConference
 * must run first, since the other methods read fields it sets; only the two message methods check
 * for this, and they log an error instead of failing.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.CanvasView;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.customview.PulseCountDown;
import com.pelnerio.norlevan.customview.VideoViewRenderer;
import com.pelnerio.norlevan.im.MessageNotificationAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.AvCallSession;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;

public class ConferenceView {
	private Activity activity;
	public View rootView;
    public VideoViewRenderer videoRenderer;
    public PhotoEditorView photoEditorView;

	private TextView cameraNotOpenedText;
	public CanvasView canvasView;
	private RecyclerView recyclerView;
	private MessageNotificationAdapter messageAdapter;
	private RecyclerView.LayoutManager layoutManager;
	private PulseCountDown pulseCountDown;
    
    public ConferenceView (Activity activity) {
    	this.activity = activity;
    }

	/**
	 * Writes an error-level log entry under a fixed tag and prefix; the message methods use it
	 * when they run before initConference has created the adapter.
	 */
	private void logError(String message) {
		Log.e("sfllvision", "SelvoVel: " + message);
	}
	
	public PulseCountDown getPulseCountDown() {
		return pulseCountDown;
	}

	/**
	 * A null session still yields a usable view tree, but then the photo editor gets no logger,
	 * and the renderer gets no P2P flag, no log collector and no EGL context.
	 */
	public void initConference(AvCallSession session) {
		rootView = LayoutInflater.from(activity).inflate(R.layout.selvovel_conference, null);
		videoRenderer = (VideoViewRenderer)rootView.findViewById(R.id.second_display_video); 
		cameraNotOpenedText = (TextView)rootView.findViewById(R.id.tv_glass_camera_not_opened);
		pulseCountDown = (PulseCountDown)rootView.findViewById(R.id.pulseCountDown);
		photoEditorView = (PhotoEditorView) rootView.findViewById(R.id.photo_editor_glass_screen);

		if (session != null) {
			photoEditorView.setmLoger(session.getLogger());
		}
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		// Messages appear in a vertical linear list, backed by an adapter that addMessage and
		// refreshMessages feed later.
		layoutManager = new LinearLayoutManager(activity);
		messageAdapter = new MessageNotificationAdapter(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(messageAdapter);

		videoRenderer.setShouldNotRotateThisRenderer(true);
		videoRenderer.setVisibilityDisplayName(View.GONE);
		if (session != null) {
			// A session without a meeting id is treated as peer to peer.
			videoRenderer.setP2P(!session.hasMeetingId());
		}
		
		videoRenderer.setEnableHardwareScaler(false);
		if (session != null) {
			videoRenderer.setLogCollection(session.getLogger());
		}

		videoRenderer.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onCaptureTimeOut() {

            }
			@Override
			public void onFrame(Bitmap frame, boolean inVideoCall) {
			
			}
		}, 1f, false);

		if (session != null) {
			EglBase eglBase = session.getEglBase();
			// The renderer is initialised on the session's EGL context, so it shares that context
			// with the session.
			videoRenderer.initRenderer(eglBase.getEglBaseContext(), null);
		}
	}

	public void showCanvasForUser(String userId) {
    	// The canvas is created only once and then kept; each call resets it and reconfigures it
    	// for the new user.
    	if(canvasView == null) {
			canvasView = new CanvasView(activity);
		}
        canvasView.reset();
        canvasView.setScreenshareAnnotation(false);
        canvasView.setUserIdStarted(userId);
        canvasView.setUseChildSize(false);
	}

	public void refreshMessages() {
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}else {
			this.logError("@showNewMessage but mAdapter is NULL!");
		}
	}

	public void addMessage(NgnHistorySMSEvent item) {
		if (messageAdapter != null) {
			messageAdapter.addMessage(item);
		}else {
			this.logError("@showNewMessage but mAdapter is NULL!");
		}
	}

	public void setPhotoEditorVisible(boolean isVisible) {
		photoEditorView.setVisibility(isVisible == true ? View.VISIBLE : View.GONE);
	}

	public void setCameraNotOpenedVisible(boolean isVisible) {
		cameraNotOpenedText.setVisibility(isVisible == true ? View.GONE : View.VISIBLE);
	}
}
