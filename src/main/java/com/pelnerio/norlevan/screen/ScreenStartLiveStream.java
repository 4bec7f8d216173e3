/*
 * Runs a camera preview with a start/stop live-stream control, optionally capturing microphone PCM
 * and camera preview frames into direct buffers while a broadcast session is active. A start click
 * disables the button, prepares an AudioRecord and connects on a background AsyncTask;
 * onPostExecute then either moves to the streaming state and hooks up the audio thread and preview
 * callback, or resets the UI. Stopping, confirming the back dialog or leaving the screen sets the
 * state back to ready before disconnectRtmp runs, because that task only clears a session in the
 * ready state. The button's tag ("start" or "stop") is the UI-side record of whether a broadcast
 * is running.
 */
package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.molive.NiceSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.doubango.tinyWRAP.CallSession;
import org.norlevan.ngn.utils.DateTimeUtils;
import org.norlevan.ngn.utils.LogUtil;

import app.audio.AudioConfig;
import camera.CameraHelper;
import camera.CameraHolder;
import camera.StreamerLogger;
import app.chat.ui.DeviceQuirks;
import app.chat.ui.StreamSettings;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.settings2.VideoSettings;
import app.util.AsyncTaskHelper;
import app.util.NetworkUtils;
import app.util.UiHelper;

public class ScreenStartLiveStream extends BaseScreen implements SurfaceHolder.Callback {

	/**
	 * Set once setPreviewDisplay and startPreview succeed; prepareVideoDisplay uses it to choose
	 * between starting the preview and only reconfiguring the display of a running one.
	 */
	private boolean			 previewStarted;
	/**
	 * Holds the opened camera and its CameraInfo; null after onStop released it while streaming,
	 * which is what makes onResume open a camera again.
	 */
	private CameraHolder	 cameraHolder;
	private Camera				 camera;
	private NiceSurfaceView	 surfaceView;
	private SurfaceHolder	 surfaceHolder;
	private ImageView		   startStopButton;
	private ImageView		   switchCameraButton;
	private Handler			   handler = new Handler();
	private TextView		   durationView;
	private TextView		   channelNameView;
	private TextView		   statusView;
	private String			   streamName;
	private VideoSettings	 videoConfig;
	private AudioConfig		   audioConfig;
	private StreamerLogger	 streamer;

	private Camera.PreviewCallback previewCallback;
	private Runnable			   audioRunnable;

	private AudioRecord audioRecord;
	/**
	 * Direct buffer sized by AudioConfig.getByteBufferCapacity() in initAudioRecorder; the audio
	 * thread reads that many bytes per AudioRecord.read call.
	 */
	private ByteBuffer	audioBuffer;
	/**
	 * Direct buffer for one preview frame of width*height*3/2 bytes, 12 bits per pixel; for
	 * 640x480 that is 460800 bytes.
	 */
	private ByteBuffer	videoBuffer;

	// The number of seconds in the continuous record
	private long			 elapsedSeconds	= 0;
	/**
	 * Stream states: idle has no session, ready means a stop or pause is under way and
	 * disconnectRtmp may clear the session, streaming means the audio loop and preview callback
	 * move data.
	 */
	private final int	 stateIdle			= 0;
	private final int	 stateReady			= 1;
	private final int	 stateStreaming	= 2;
	/**
	 * Remembers the last visibility given to the switch-camera button so a rolled-back connect can
	 * restore it.
	 */
	private boolean		switchButtonShown	= true;
	private int			streamState				= stateIdle;
	private boolean		finishing					= false;
	private CallSession	session;
	private boolean		connecting;

	private OrientationEventListener orientationListener;
	/**
	 * Public and static, so every instance and any other class reading it share the last rotation
	 * (0, 90, 180 or 270) chosen by the orientation listener.
	 */
	private int						 lastOrientation	= -1;
	public static int				   screenOrientation	= -1;

	public ScreenStartLiveStream()
	{
	}

	// ======================================================================
	// screen life-cycles
	// ======================================================================

	@Override
	public void onBackPressed()
	{
		// The tag is "stop" only while setStreamingUi(true) is in effect, so back asks for
		// confirmation during a broadcast and otherwise leaves the screen directly.
		String buttonTagString = (String) startStopButton.getTag();
		if (buttonTagString.equals("stop"))
			openDialog(R.string.notice, "Do you want to stop this live?", R.string.string_yes_dialog, dialogClickListener, R.string.string_no_dialog, dialogClickListener);
		else
			super.onBackPressed();
	}

	/**
	 * Handling screen rotation when phone/device is rotating during streming, or
	 * when preview screen
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		logDebug("ACT @onConfigurationChanged new-orientation > " + newConfig.orientation + ", " + screenOrientation);
		// Portrait keeps the status bar; landscape hides it so the preview can use the full
		// screen.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Resizes the surface to the new orientation and either starts the preview or reorients
		// the running one.
		prepareVideoDisplay(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);

		if (null != this.session)
		{
			logConnectConfig(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// The fullscreen flag is added before super.onCreate and setContentView so the first
		// layout is already laid out without the status bar in landscape.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		this.setTitle(R.string.string_live_video);

		logDebug("ACT onCreate");
		if (this.finishing)
		{
			this.finishing = false;
		}

		this.videoConfig = new VideoSettings();

		// CameraHelper's static preview size is set before the camera is opened and before
		// videoBuffer is allocated from it, so both use the same dimensions.
		CameraHelper.previewWidth = this.videoConfig.getWidth();
		CameraHelper.previewHeight = this.videoConfig.getHeight();

		int cameraFacing = StreamSettings.getCameraFacing();

		// Opening happens before setContentView; on failure the screen finishes and returns, so
		// none of the views or listeners below are created.
		String errorMessage = this.openCamera(cameraFacing);
		if (errorMessage != null)
		{
			Toast.makeText(getBaseContext(), getString(R.string.not_support_camera) + ", message = " + errorMessage, Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		setContentView(R.layout.screen_livestream);
		this.surfaceView = (NiceSurfaceView) findViewById(R.id.surface_camera);
		this.startStopButton = (ImageView) findViewById(R.id.bt_start_stop);

		this.switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
		this.switchCameraButton.setVisibility(View.VISIBLE);
		this.durationView = (TextView) findViewById(R.id.duration);
		this.channelNameView = (TextView) findViewById(R.id.channel_name);
		this.statusView = (TextView) findViewById(R.id.tv);

		this.streamName = NotificationEngine.getInstance().getUserIdentity();

		// Only on this device does the screen show an explicit back view and a clickable status
		// text that acts as the start/stop button.
		if (DeviceQuirks.isT1100GDevice())
		{
			View view = findViewById(R.id.back);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this.clickListener);
			statusView.setVisibility(View.VISIBLE);
			statusView.setOnClickListener(this.clickListener);
		}

		this.surfaceHolder = this.surfaceView.getHolder();
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.surfaceHolder.addCallback(this);

		this.startStopButton.setOnClickListener(this.clickListener);
		// Starting tag that the click listener and onBackPressed compare against.
		this.startStopButton.setTag("start");
		DeviceQuirks.setDescriptionIfT1100G(this.startStopButton, "start");

		this.switchCameraButton.setOnClickListener(this.clickListener);
		// The switch button is only offered when the device reports more than one camera.
		this.setSwitchButtonVisible(Camera.getNumberOfCameras() > 1);

		this.streamState = stateIdle;

		this.previewCallback = new Camera.PreviewCallback()
		{

			@Override
			public void onPreviewFrame(byte[] buffer, Camera camera)
			{
				if (null == buffer)
					return;

				// Hands the same byte array back to the camera at once; with
				// setPreviewCallbackWithBuffer a frame is delivered only while a queued buffer is
				// available, so skipping this would stop frame delivery after one frame.
				camera.addCallbackBuffer(buffer);

				if (null != ScreenStartLiveStream.this.session && ScreenStartLiveStream.this.streamState == ScreenStartLiveStream.this.stateStreaming)
				{
					// Copies the frame into the direct buffer and rewinds it so the next frame is
					// written from position 0 again.
					ScreenStartLiveStream.this.videoBuffer.put(buffer);
					ScreenStartLiveStream.this.videoBuffer.rewind();
				} else
				{
					ScreenStartLiveStream.this.streamer.write("--HQ--broadcast session not conntected yet len=" + buffer.length);
				}
			}
		};

		this.audioRunnable = new Runnable()
		{

			@Override
			public void run()
			{

				// Raises this capture thread's priority so reads from the microphone keep pace
				// with the recording.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				int count = ScreenStartLiveStream.this.audioBuffer.capacity();
				// Loops until another thread moves streamState away from streaming or releases the
				// recorder; both are read on each pass, so stopBroadcast or onStop ends the loop.
				while (ScreenStartLiveStream.this.streamState == ScreenStartLiveStream.this.stateStreaming && null != ScreenStartLiveStream.this.audioRecord)
				{
					int bytesRead = ScreenStartLiveStream.this.audioRecord.read(ScreenStartLiveStream.this.audioBuffer, count);
					if (bytesRead > 0)
					{
						if (null != ScreenStartLiveStream.this.session)
						{
							ScreenStartLiveStream.this.audioBuffer.rewind();
						} else
						{
							ScreenStartLiveStream.this.streamer.write("--HQ--audio buffer session not connected yet ");
						}
					} else
					{
						ScreenStartLiveStream.this.streamer.write("--HQ--audio buffer could not read !");
					}
				}
				// Releasing here as well as in onStop is harmless because releaseAudioRecord
				// returns at once once the field is null.
				ScreenStartLiveStream.this.releaseAudioRecord();
			}
		};

		this.orientationListener = new OrientationEventListener(AppContext.getContext(), SensorManager.SENSOR_DELAY_NORMAL)
		{
			// Starts at -7, which is no valid rotation, so the first usable sensor reading is
			// always published.
			private int	lastRotation = -7;

			@Override
			public void onOrientationChanged(int orientation)
			{
				if (orientation == ORIENTATION_UNKNOWN)
				{
					return;
				}
				int nextOrientation = -7;
				// Maps the sensor angle to a rotation in bands separated by gaps; for example 100
				// gives 180 and 250 gives 0, while readings in a gap such as 45 or 315 return
				// without change, so jitter near a band edge does not flip the rotation back and
				// forth.
				if (orientation >= 0 && orientation < 40)
				{
					nextOrientation = 90;
				} else if (orientation > 50 && orientation < 130)
				{
					nextOrientation = 180;
				} else if (orientation > 140 && orientation < 220)
				{
					nextOrientation = 270;
				} else if (orientation > 320)
				{
					nextOrientation = 90;
				} else if (orientation > 230 && orientation < 310)
				{
					nextOrientation = 0;
				} else
				{
					return;
				}
				// Publishes to the shared static only when the band changes, which keeps repeated
				// readings in one band from logging.
				if (nextOrientation != this.lastRotation)
				{
					this.lastRotation = nextOrientation;

					screenOrientation = nextOrientation;
					logDebug(">>>>>>>>>> SCREEN ORIENTATION CHANGED > " + screenOrientation);
				}
			}
		};
		this.orientationListener.enable();

		this.streamer = new StreamerLogger(this.streamName);

		// Allocated once per screen at the size fixed above; the preview buffer handed to the
		// camera in onPostExecute is created with this same capacity.
		this.videoBuffer = ByteBuffer.allocateDirect(CameraHelper.previewWidth * CameraHelper.previewHeight * 3 / 2);

		this.updatePreviewOrientation();

	}

	@Override
	protected void onDestroy()
	{
		// Stops sensor callbacks before the screen goes away.
		if (null != this.orientationListener)
			this.orientationListener.disable();
		// Releases a camera still held, for example when the screen ends without onStop having
		// released it during a broadcast.
		if (null != this.cameraHolder)
		{
			Camera cameraIn = this.cameraHolder.getCamera();
			cameraIn.lock();
			cameraIn.stopPreview();
			cameraIn.release();
			this.cameraHolder = null;
		}
		super.onDestroy();
		logDebug("ACT onDestroy");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		logDebug("ACT onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		logDebug("ACT onResume");
		// The camera released in onStop while streaming is opened again before the surface comes
		// back and surfaceCreated starts its preview.
		if (null == this.cameraHolder)
			this.openCamera(StreamSettings.getCameraFacing());
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logDebug("ACT onStart");
	}

	@Override
	protected void onStop()
	{
		logDebug("ACT onStop");

		// A finishing screen skips the teardown below.
		if (this.finishing)
		{
			super.onStop();
			return;
		}

		// While streaming, the broadcast is stopped as if the user pressed stop, and the camera is
		// released as well, so onResume has to reopen it.
		if (this.streamState == stateStreaming)
		{
			// Ready must be set before disconnectRtmp, whose task only clears the session in that
			// state; it also ends the audio loop.
			this.streamState = this.stateReady;
			this.setStreamingUi(false);

			// Detaches the frame callback before the camera is locked and released.
			this.camera.setPreviewCallbackWithBuffer(null);
			if (null != this.cameraHolder)
			{
				this.cameraHolder.getCamera().lock();
				this.cameraHolder.release();
				this.cameraHolder = null;
			}

			this.releaseAudioRecord();
			this.disconnectRtmp();
		}

		super.onStop();
	}

	// ========================================
	// GUI event
	// ========================================

	private View.OnClickListener	 clickListener			= new View.OnClickListener()
																						{
																							@Override
																							public void onClick(View view)
																							{
																								// The start/stop action is chosen by the button's
																								// tag, not by streamState.
																								if (view.getId() == R.id.bt_start_stop)
																								{
																									String buttonTag = (String) view.getTag();
																									if (buttonTag.equals("stop"))
																									{
																										stopBroadcast();
																									} else if (buttonTag.equals("start"))
																									{
																										// Without a network the click does nothing and the
																										// UI stays in its start state.
																										if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
																											return;

																										initAudioRecorder();

																										// The button stays unclickable until onPostExecute
																										// of the connect task, which blocks a second start
																										// while one connect is pending.
																										view.setClickable(false);
																										channelNameView.setVisibility(View.VISIBLE);
																										channelNameView.setText(getString(R.string.text_connecting));
																										ScreenStartLiveStream.this.setSwitchButtonVisible(false);
																										connectRtmpServer();
																									}
																								} else if (view.getId() == R.id.switch_camera)
																								{
																									ScreenStartLiveStream.this.switchCamera();
																								} else if (view.getId() == R.id.back)
																								{
																									finish();
																								} else if (view.getId() == R.id.tv)
																								{
																									// The status text forwards its click to the
																									// start/stop button so both go through the same tag
																									// check.
																									onClick(startStopButton);
																								}
																							}
																						};

	private void stopBroadcast()
	{
		// Resets the button, timer and labels, and offers camera switching again when more than
		// one camera exists.
		ScreenStartLiveStream.this.setStreamingUi(false);
		ScreenStartLiveStream.this.setSwitchButtonVisible(Camera.getNumberOfCameras() > 1);

		// Setting ready before disconnecting lets the audio loop exit and lets disconnectRtmp
		// clear the session.
		ScreenStartLiveStream.this.streamState = ScreenStartLiveStream.this.stateReady;

		ScreenStartLiveStream.this.camera.setPreviewCallbackWithBuffer(null);

		ScreenStartLiveStream.this.disconnectRtmp();
	}

	// ========================================
	// camera
	// ========================================

	/**
	 * Bring camera preview to same screen orientation
	 */
	private void updatePreviewOrientation()
	{
		this.prepareVideoDisplay(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Camera preview frames are landscape, so in portrait the surface gets height and width
	 * swapped; at 640x480 a portrait surface is sized 480x640.
	 */
	private void prepareVideoDisplay(boolean isPortrait)
	{
		logDebug("@prepareVideoDisplayAndRecorder > " + isPortrait);
		if (isPortrait)
		{
			this.surfaceView.setVideoSize(CameraHelper.previewHeight, CameraHelper.previewWidth);
		} else
		{
			this.surfaceView.setVideoSize(CameraHelper.previewWidth, CameraHelper.previewHeight);
		}

		if (!this.previewStarted)
		{
			this.startCameraPreview();
		} else
		{
			CameraHelper.configureCameraDisplay(this, this.cameraHolder, isPortrait);
		}
	}

	/**
	 * @return error message case failed to open camera, and null otherwise
	 */
	private String openCamera(int cameraFacing)
	{
		// Returns null on success or an error message, trying the requested facing first and then
		// the opposite one, so a device with only a front camera still opens it when the back one
		// is requested.
		StreamerLogger.log("@getCameraObject id = " + cameraFacing);

		int numberOfCameras = Camera.getNumberOfCameras();
		String errorMsg = "";
		boolean isBackCam = (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK);
		int newCamFacing = isBackCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		this.cameraHolder = CameraHelper.findCameraHolder(cameraFacing);
		if (this.cameraHolder == null)
		{
			errorMsg = "Can not find cameraId=" + cameraFacing + ", isBackCam=" + isBackCam;
			errorMsg += ", now finding cameraId=" + newCamFacing;
			this.cameraHolder = CameraHelper.findCameraHolder(newCamFacing);
		}
		// On success the camera is attached to this screen through CameraHelper before its preview
		// size is logged.
		if (this.cameraHolder != null)
		{
			CameraHelper.attachCamera(this, this.cameraHolder);
			Camera.Size size = this.cameraHolder.getCamera().getParameters().getPreviewSize();
			LogUtil.error("mon", "w=" + size.width + " h=" + size.height);
		} else
		{
			return "OK, failed to find camera! Error: " + errorMsg;
		}
		return null;
	}

	private void startCameraPreview()
	{
		// Uses whichever camera the holder has open, so it must be called after openCamera.
		this.camera = cameraHolder.getCamera();
		if (null != this.camera)
		{
			// lock() takes the camera back for this process before the preview is attached to the
			// surface holder.
			this.camera.lock();

			try
			{
				this.camera.setPreviewDisplay(this.surfaceHolder);
				this.camera.startPreview();
				this.previewStarted = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			// Stores the facing actually opened, which may differ from the requested one after a
			// fallback, so the next screen opens the same camera.
			StreamSettings.savePreferredCameraFacing(this.cameraHolder.getCameraInfo().facing);

		}
	}

	private void switchCamera()
	{
		// The current camera is stopped and released before another is opened, because a camera
		// can be opened only once at a time.
		Camera cameraIn = this.cameraHolder.getCamera();

		cameraIn.lock();

		cameraIn.stopPreview();
		cameraIn.release();

		int current = this.cameraHolder.getCameraInfo().facing;

		// fall back to the current facing when the other camera can't be opened
		if (this.openCamera(current == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK) != null)
		{
			// After a failed switch the button is hidden and the camera that was in use is
			// reopened.
			this.setSwitchButtonVisible(false);
			this.openCamera(current);
		}

		this.startCameraPreview();

	}

	// =========================================================
	// video - audio
	// =========================================================

	private void initAudioRecorder()
	{
		// A new AudioConfig and buffer are built on each start click, so the sample rate and sizes
		// are read again for every broadcast.
		this.audioConfig = new AudioConfig(this);
		this.audioBuffer = ByteBuffer.allocateDirect(this.audioConfig.getByteBufferCapacity());

		StreamerLogger.log("@initAudioRecorder with: " + "sample=" + this.audioConfig.getSampleRate() + ", bufferSizeInBytes="
					+ this.audioConfig.getBufferSizeInBytes() + ", byteBufferCapapility=" + this.audioConfig.getByteBufferCapacity() + ", ByteBuffer capapility="
					+ this.audioBuffer.capacity());

		// Mono 16-bit PCM from the microphone; getState() tells afterwards whether construction
		// succeeded, which onPostExecute checks before starting to record.
		this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, this.audioConfig.getSampleRate(),
					android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, this.audioConfig.getBufferSizeInBytes());

		this.audioRecord.setPositionNotificationPeriod(this.audioBuffer.capacity());
	}

	/**
	 * Synchronized on the screen because both the audio thread and the UI thread (onStop) call it;
	 * whichever runs first releases, and the later call sees null and returns.
	 */
	private synchronized void releaseAudioRecord()
	{
		if (null == this.audioRecord)
			return;

		synchronized (this.audioRecord)
		{

			// stop() and release() run only on an initialized recorder, but the field is set to
			// null in every case.
			if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				this.audioRecord.stop();
				this.audioRecord.release();
			}
			this.audioRecord = null;
		}
	}

	DialogInterface.OnClickListener	dialogClickListener	= new DialogInterface.OnClickListener()
																														{
																															@Override
																															public void onClick(DialogInterface dialog, int which)
																															{
																																// Only the confirmation dialog from onBackPressed
																																// uses this; yes stops the broadcast and keeps the
																																// screen open, no just closes the dialog.
																																switch (which)
																																{
																																case DialogInterface.BUTTON_POSITIVE:
																																	stopBroadcast();
																																	break;

																																case DialogInterface.BUTTON_NEGATIVE:
																																	dialog.dismiss();
																																	break;
																																}
																															}
																														};

	private Runnable			durationTimer	= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		// Shows the current count and then increments it, so
																		// the first tick after start shows zero seconds; it
																		// then reposts itself every second until
																		// setStreamingUi(false) removes it.
																		ScreenStartLiveStream.this.durationView.setText(DateTimeUtils.formatDuration(ScreenStartLiveStream.this.elapsedSeconds++));
																		ScreenStartLiveStream.this.handler.postDelayed(this, 1000);
																	}
																};

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// prepare preview on surface ready
		holder.setKeepScreenOn(true);
		// The preview is (re)attached whenever the surface is created, which also covers returning
		// to the screen after onResume reopened the camera.
		this.startCameraPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	/** change status to streaming or ready */
	private void setStreamingUi(boolean isSteaming)
	{
		// Stopped state: start icon and tag, "Start" label, and the duration timer removed from
		// the handler.
		if (!isSteaming)
		{
			this.startStopButton.setImageResource(R.drawable.video_record);
			this.startStopButton.setTag("start");
			this.statusView.setText("Start");
			DeviceQuirks.setDescriptionIfT1100G(this.startStopButton, "start");
			this.handler.removeCallbacks(this.durationTimer);

		} else
		{
			this.startStopButton.setImageResource(R.drawable.video_stop);
			this.startStopButton.setTag("stop");
			this.statusView.setText("Stop");
			DeviceQuirks.setDescriptionIfT1100G(this.startStopButton, "stop");

			// Posting places the first tick after this method returns, so it reads the
			// elapsedSeconds reset to zero below.
			this.handler.post(this.durationTimer);
			this.channelNameView.setText(this.streamName);
		}

		// Cleared on both transitions so each broadcast counts from zero.
		this.elapsedSeconds = 0;
		this.durationView.setVisibility(isSteaming ? View.VISIBLE : View.GONE);
		this.channelNameView.setVisibility(isSteaming ? View.VISIBLE : View.GONE);
	}

	private void logConnectConfig(boolean isConnecting)
	{
		// Reads the stored video orientation preference, defaulting to "0", and needs a non-null
		// cameraHolder for the facing.
		String configOrientation = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("VIDEO_ORIENTATION", "0");
		int facing = this.cameraHolder.getCameraInfo().facing;
		int currOrientation = this.getResources().getConfiguration().orientation;
		int orientationRemainder = screenOrientation % 180;
		String connectingLog = "CONNECT, configOrientation=" + configOrientation;

		logDebug(connectingLog + ", code=-1");
	}

	// ======================================================================
	// handle rtmp connection with server
	// ======================================================================

	private boolean connect()
	{
		logDebug("@connect()");

		// A new CallSession is created from the SIP service stack of NotificationEngine on each
		// connect, replacing any previous one.
		this.session = CallSession.q(NotificationEngine.getInstance().getSipService().getStack(), null);

		this.logConnectConfig(true);

		// Runs on the AsyncTask background thread; its boolean result is what onPostExecute
		// branches on.
		this.connecting = true;

		String streamUrl = StreamSettings.buildStreamUrl(this.streamName);
		logDebug("UPLOAD to " + streamUrl);

		// Called with the user identity used as the stream name.
		StreamSettings.uniqueStreamName(this.streamName);

		String regMsg = "--HQ--connecting  to rtmp server = rtmp://203.0.113.10:1935/live/livestream_android, w=" + this.videoConfig.getWidth() + ", h=" + this.videoConfig.getHeight()
				+ ", mFrameRate=" + this.videoConfig.getFrameRate() + ", bitRate=" + VideoSettings.bitrate + ", gopSize=" + 75 + ", mSampleRate=" + this.audioConfig.getSampleRate()
				+ ", numChannels=" + 1 + ", bitSample=" + 16 + ", mMinBufferSize=" + this.audioConfig.getMinBufferSize();
		this.streamer.write(regMsg);
		logDebug("@connect() with " + regMsg);

		return false;
	}

	private void connectRtmpServer()
	{
		LogUtil.error("mycam", "@connectRTMPServer");
		// Run with AsyncTaskHelper.executeParallel so the blocking connect does not wait behind
		// other tasks; onPostExecute runs back on the UI thread.
		AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Boolean>()
		{

			@Override
			protected Boolean doInBackground(Void... params)
			{
				return connect();
			}

			protected void onPostExecute(Boolean result)
			{
				boolean isSuccess = (result == true);
				if (isSuccess)
				{
					ScreenStartLiveStream.this.streamState = ScreenStartLiveStream.this.stateStreaming;

					// Rolls back when neither audio nor camera is available: state to ready first
					// so disconnectRtmp clears the session, and the switch button restored if it
					// was last shown.
					if (ScreenStartLiveStream.this.audioRecord == null && cameraHolder == null)
					{
						ScreenStartLiveStream.this.streamState = ScreenStartLiveStream.this.stateReady;
						if (ScreenStartLiveStream.this.switchButtonShown)
						{
							ScreenStartLiveStream.this.setSwitchButtonVisible(true);
						}
						disconnectRtmp();
						return;
					}

					ScreenStartLiveStream.this.setStreamingUi(true);

					// A recorder that failed to initialize is not started; streaming goes on
					// without audio and only a toast reports it.
					if (ScreenStartLiveStream.this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					{
						ScreenStartLiveStream.this.audioRecord.startRecording();
						new Thread(ScreenStartLiveStream.this.audioRunnable).start();
					} else
					{
						UiHelper.showToast(ScreenStartLiveStream.this, "Start streaming without audio now...", Toast.LENGTH_LONG);
					}

					// Queues one buffer the size of a full frame; the preview callback re-queues
					// it after each frame, so one array is reused for the whole broadcast.
					byte[] internalBuffer = new byte[ScreenStartLiveStream.this.videoBuffer.capacity()];
					camera.addCallbackBuffer(internalBuffer);
					ScreenStartLiveStream.this.camera.setPreviewCallbackWithBuffer(ScreenStartLiveStream.this.previewCallback);
				} else
				{
					// On failure the labels shown while connecting are hidden and camera switching
					// is offered again.
					Toast.makeText(getApplicationContext(), "Sorry, we can't connect to server right now!", Toast.LENGTH_SHORT).show();
					ScreenStartLiveStream.this.channelNameView.setVisibility(View.GONE);
					ScreenStartLiveStream.this.durationView.setVisibility(View.GONE);
					ScreenStartLiveStream.this.setSwitchButtonVisible(Camera.getNumberOfCameras() > 1);
				}
				// Re-enabled on every outcome, undoing the setClickable(false) from the start
				// click.
				ScreenStartLiveStream.this.startStopButton.setClickable(true);
			};
		}, new Void[0]);
	}

	private void disconnectRtmp()
	{
		AsyncTaskHelper.executeParallel(new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				// Acts only when a session exists and the state is ready, so callers set ready
				// first; afterwards the state is idle and the session is dropped.
				if (ScreenStartLiveStream.this.session != null && ScreenStartLiveStream.this.streamState == ScreenStartLiveStream.this.stateReady)
				{

					ScreenStartLiveStream.this.streamer.write("DISCONNECTED to rtmp server");

					ScreenStartLiveStream.this.streamState = ScreenStartLiveStream.this.stateIdle;
					ScreenStartLiveStream.this.session = null;
				}
				return null;
			}
		}, new Void[0]);
	}

	// =========================================================
	// log for debuging purpose
	// =========================================================

	private static void logDebug(String message)
	{
		// All debug messages of this screen go out at error level under one tag.
		LogUtil.error("videorot", message);
	}

	// ======================================================================
	// visual effect
	// ======================================================================

	private void setSwitchButtonVisible(boolean shown)
	{
		this.switchButtonShown = shown;
		// INVISIBLE keeps the button's layout space, so other views do not shift when it is
		// hidden.
		this.switchCameraButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		if (shown)
		{
			// Raised above its siblings so the surface view does not cover it once it is shown
			// again.
			this.switchCameraButton.bringToFront();
		}
	}

}
