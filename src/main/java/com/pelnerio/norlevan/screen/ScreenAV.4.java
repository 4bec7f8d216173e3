package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import app.binding.DialogInputBinding;
import com.google.ar.core.Anchor;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.ux.Measuring;
import com.google.ar.sceneform.ux.PlaneDiscoveryController;
import com.zenravo.ZenraVo;
import com.pelnerio.norlevan.call.PhonecallReceiver;
import com.pelnerio.norlevan.customview.PhotoEditorView;
import com.pelnerio.norlevan.screen.ui.ConferenceView;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import org.norlevan.ngn.utils.AppLog;
import org.webrtc.EglBase;

@SuppressLint("InflateParams")
public class ScreenAV extends BaseScreen
          implements Observer, Scene.OnUpdateListener, Scene.OnPeekTouchListener,
          CompoundButton.OnCheckedChangeListener, View.OnClickListener {


  private ScaleGestureDetector scaleDetector;
  private ImageView chatIcon;
  private PhotoEditorView photoEditorView;
  private Timer hideTimer = null;
  private Runnable hideControlsTask;

  private boolean isPhotoEditorShown = false;
    private enum ViewType {
      ViewNone,
      ViewTrying,
      ViewInCall,
      ViewTermwait,
      ViewReconnecting
  }

  private View overlayView2;


  private com.norlevan.rtsp.RtspClient rtspClient;

  private LayoutInflater inflater;

  private Measuring measuring;
  private PlaneDiscoveryController planeDiscovery;

  boolean hasExternalCamera = false;
  boolean cameraBusy2 =  false;
  boolean remoteVideoOn=false;

  boolean callActive=false;
  DialogInputBinding mediaSession = null;

  int callState = 0;


  private PhonecallReceiver phoneReceiver=null;

  private boolean audioOnly;
  private boolean cameraSwitching;

  private boolean isActivityRotated = false;

  private long startTime;


  private int displayMode = 1;
  private float currentZoom = 1.0f;

  private PointF lastTouchPoint2 = new PointF();

  private List pendingItems = new ArrayList<>();

  // 3D stuffs ------------------------------------------------------------------------------
  Anchor anchor = null;
  private boolean isAnchorChosen=false;


    /**
     * Callbacks from the glasses SDK, kept in a field so the same listener instance can be
     * registered and later removed; a() runs on connect, b() on disconnect.
     */
    ZenraVo.f glassesListener = new ZenraVo.f() {
      @Override public void a() {
        AppLog.info("OnZenraVoConnect, Will Display the content");
        // The SDK may call back off the main thread, so all view and renderer work for a connect
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ScreenAV.setAudioFocused(ScreenAV.this, true);
            // On the first connect the conference view is created and its renderer becomes the
            // local renderer; on a reconnect only the renderer is rebuilt on the current EGL
            // context.
            if ( ScreenAV.getRemoteVideoController(ScreenAV.this)  == null) {
              ScreenAV.setUiMenu(ScreenAV.this, new ConferenceView(ScreenAV.this));
              ScreenAV.getRemoteVideoController(ScreenAV.this).initConference(ScreenAV.getSipSession(ScreenAV.this));
              ScreenAV.setLocalRenderer(ScreenAV.this, ScreenAV.getRemoteVideoController(ScreenAV.this).videoRenderer);
            } else {
              EglBase eglBase = ScreenAV.getSipSession(ScreenAV.this)  .getEglBase();
              // Without an EGL context the existing renderer is left as it is rather than released
              // with nothing to re-init it on.
              if (eglBase != null) {
                ScreenAV.getLocalRendererOf(ScreenAV.this).release();
                ScreenAV.getLocalRendererOf(ScreenAV.this).init(eglBase.getEglBaseContext(), null);
              }
            }

            if (cameraBusy2) {
              ScreenAV.getLocalRendererOf(ScreenAV.this).setVisibility(View.VISIBLE);
            } else {
              ScreenAV.getLocalRendererOf(ScreenAV.this).setVisibility(View.GONE);
            }

            ScreenAV.getRemoteVideoController(ScreenAV.this).setCameraNotOpenedVisible(cameraBusy2);


            // While the photo editor is running, the glasses view mirrors it and is synced at
            // once, so it shows the current drawing.
            if(ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).isPhotoEditorStarted()) {
              ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(ScreenAV.getRemoteVideoController(ScreenAV.this).photoEditorView);
              ScreenAV.getPhotoEditorView(ScreenAV.this).syncMirror();
              ScreenAV.refreshVideoVisibility(ScreenAV.this);
            }

            // Stream choice: a pending freeze uses the second freeze id, active guidance uses the
            // guidance stream, and otherwise the local stream name is used only when the camera
            // flag is set and local sharing is on; in all other cases the fifth freeze id stays.
            String streamId =  ScreenAV.getFreezeId5(ScreenAV.this);
            if( ! ScreenAV.isPendingFlag(ScreenAV.this) && ! ScreenAV.isGuidanceActive(ScreenAV.this))
            { if(cameraBusy2 && ScreenAV.isSharingLocal(ScreenAV.this))
              streamId = ScreenAV.getStreamName(ScreenAV.this);
            }
            else {
              streamId = ScreenAV.isPendingFlag(ScreenAV.this)  ? ScreenAV.getFreezeId2(ScreenAV.this)
                      : ScreenAV.getRemoteGuidanceInfo(ScreenAV.this).getmStreamId();
            }
            ScreenAV.updateCallInfo(ScreenAV.this, ScreenAV.isPendingFlag(ScreenAV.this),
                    ScreenAV.isPendingFlag(ScreenAV.this) || ScreenAV.isGuidanceActive(ScreenAV.this), streamId);

            // Hands the conference root view to the glasses for display, after the view and its
            // contents are fully set up.
            ZenraVo.x().I(ScreenAV.getRemoteVideoController(ScreenAV.this).rootView);

            if(ScreenAV.getPreviewImage(ScreenAV.this) != null)
              ScreenAV.getPreviewImage(ScreenAV.this).setVisibility(View.VISIBLE);
            // Stream state is forwarded only for an in-call video session using the external
            // camera, with screen share active and no remote video.
            if( hasExternalCamera && ScreenAV.isScreenShareActive3(ScreenAV.this) && !remoteVideoOn
                    && ScreenAV.getViewType(ScreenAV.this) == ViewType.ViewInCall && ScreenAV.isVideoMode(ScreenAV.this)) {
              // No forward once a hangup has been requested.
              if( ! ScreenAV.getHangupRequested(ScreenAV.this).get())
               ScreenAV.forwardStreamState(ScreenAV.this, true, 1);
            }

          }
        });
      }

      @Override
      public void b() {
        // Runs on the SDK's thread, not posted to the UI thread like the connect path.
        AppLog.info("OnZenraVoDisconnect, Destroy the content");

        // Mirrors are detached before the renderer is released and the menu cleared, so nothing
        // keeps drawing into a view that is being dropped.
        if(ScreenAV.getPhotoEditorView(ScreenAV.this) != null) {
          ScreenAV.getPhotoEditorView(ScreenAV.this).setMirrorPhotoEditorView(null);
        }
        if(ScreenAV.getAnnotationCanvas(ScreenAV.this) != null)
          ScreenAV.getAnnotationCanvas(ScreenAV.this).setMirrorCanavs(null);


        if(ScreenAV.getLocalRendererOf(ScreenAV.this) != null)
        ScreenAV.getLocalRendererOf(ScreenAV.this).release();

        ScreenAV.setAudioFocused(ScreenAV.this, false);
        // Clearing the menu makes the next connect build a new conference view.
        ScreenAV.setUiMenu(ScreenAV.this, null);
      }
    };

}
