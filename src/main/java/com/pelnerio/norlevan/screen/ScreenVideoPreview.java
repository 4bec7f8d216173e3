/*
 * Shows a picked media file before it is sent, then returns its path, location, caption and MIME
 * type to the caller as an activity result. onCreate binds the views and calls loadMedia. For
 * video, loadMedia sets up a VideoView with a play/pause button whose Integer tag holds the
 * playback state: -1 not started, 0 paused, 1 playing. For images, a background task builds an
 * EXIF-rotated bitmap, and the send step saves it into the cache directory. For other files,
 * showPreviewByType picks an icon. The progressUpdater runnable and the shared elapsedSeconds
 * counter keep the "elapsed/total" text ticking once a second during playback.
 */
package com.pelnerio.norlevan.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnerio.facepro.R;

import app.ar.ChatUtils;
import app.notification.AppContext;
import image.glide2.ImageLoader;
import imaging.ThumbnailExtractor;
import org.norlevan.ngn.utils.DateTimeUtils;
import app.util.AsyncTaskHelper;
import app.util.MediaFileHelper;
import app.util.UiHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ScreenVideoPreview extends com.pelnerio.norlevan.screen.BaseScreen {
	/**
	 * Total length in milliseconds, set in onPrepared; it stays 0 until the player is prepared.
	 */
	int durationMs;
	private boolean isImageFile;
	String filePath;
	String location;
	Context context;
	/**
	 * Millisecond position to seek to on the next start; -1 until the first pause or completion.
	 */
	int resumePosition = -1;
	String caption;
	EditText captionInput;
	ImageView thumbnailView;
	android.widget.ImageView playButton;
	android.widget.VideoView videoView;
	android.widget.TextView sizeText;
	android.widget.TextView durationText;
	String mimeType;
	/**
	 * EXIF-rotated image bitmap from ThumbnailTask; the send step does nothing for images while it
	 * is null.
	 */
	private android.graphics.Bitmap thumbnailBitmap;
	private android.graphics.Bitmap videoThumbnail;
	private String savedImagePath;
	/**
	 * Counts progress ticks since playback last started or resumed; it is reset to 0 when the
	 * updater finds playback stopped.
	 */
	private int elapsedSeconds = 0;
	private android.os.Handler handler = new android.os.Handler();
	android.view.View sendButton;
	private java.lang.Runnable progressUpdater = new java.lang.Runnable() {
		@Override
		public void run() {
			// While playing, each run shows the current position and then reposts itself 1000 ms
			// later; once playback stops, it resets the counter and ends the loop.
			if (videoView.isPlaying()) {
				durationText.setText(formatProgressText(videoView.getCurrentPosition(), durationMs));
				elapsedSeconds++;
				handler.postDelayed(progressUpdater, 1000);
			} else {
				elapsedSeconds = 0;
				handler.removeCallbacks(progressUpdater);
			}
		}
	};
	android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(android.view.View v) {
			handleButtonClick(v.getId());
		}
	};

	private void scheduleHidePlayButton() {
		long delayMs = 2000;
		// Creates a new java.util.Timer for each call, so the check runs on a background thread
		// 2000 ms later and only the visibility change is posted back to the UI thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				int visibilityState = ((Integer) playButton.getTag()).intValue();
				// A negative tag means playback has not started, so the button stays visible.
				if (visibilityState < 0) return;
				// perform UI hide on main thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Rechecks playback on the UI thread, so the button stays shown if the
						// user paused within the 2 s delay.
						if (videoView.isPlaying()) {
							playButton.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}, delayMs);
	}

	/**
	 * Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. A total under 500 ms is
	 * shown as 1 second rather than 0, so a 300 ms clip reads 1 while 300 ms elapsed reads 0.
	 */
	private String formatTime(int timeMs, boolean isElapsed) {
		int seconds;
		int total = timeMs;
		if (!isElapsed && total < 500) {
			seconds = 1;
		} else {
			seconds = (total + 500) / 1000;
		}
		return DateTimeUtils.formatSeconds(seconds);
	}

	private String formatProgressText(int currentMs, int totalMs) {
		String elapsed = formatTime(currentMs, true);
		String total = formatTime(totalMs, false);
		return elapsed + "/" + total;
	}

	private void handleButtonClick(int id) {
		if (id == R.id.video_playstop) {
			// The button's tag is the playback state set by updatePlayButton.
			int tag = ((Integer) playButton.getTag()).intValue();
			if (tag == 1) { // playing -> pause
				videoView.pause();
				// Stores the pause point so the resume branch can seek back to it.
				resumePosition = videoView.getCurrentPosition();
				handler.removeCallbacks(progressUpdater);
				updatePlayButton(0);
			} else if (tag == 0) { // paused -> resume
				videoView.start();
				videoView.seekTo(resumePosition);
				updatePlayButton(1);
				// Delays the first tick to line up with the tick counter. For example,
				// elapsedSeconds 5 and resumePosition 4300 give 700 ms; 5200 gives -200, which is
				// clamped to 0.
				int offset = elapsedSeconds * 1000 - resumePosition;
				if (offset < 0) offset = 0; else offset = offset % 1000;
				handler.postDelayed(progressUpdater, offset);
			} else if (tag == -1) { // not started yet -> start
				videoView.start();
				// On the first start resumePosition is still -1.
				videoView.seekTo(resumePosition);
				updatePlayButton(1);
				handler.post(progressUpdater);
			}
		} else if (id == R.id.send) {
			if (isImageFile) {
				// Returns silently until ThumbnailTask has produced the bitmap.
				if (thumbnailBitmap == null) return;
				// Falls back to File.separator when the "path_separator" property is unset.
				String separator = System.getProperty("path_separator", File.separator);
				int index = filePath.lastIndexOf(separator);
				// Takes the last path segment with spaces turned into underscores, or a random
				// UUID when no separator is present.
				String filename = index >= 0 ? filePath.substring(index + 1).trim().replace(" ", "_") : String.valueOf(UUID.randomUUID().toString());
				// A name with a dot past its first character is replaced by a random UUID plus
				// ".jpg", so "my photo.png" becomes "<uuid>.jpg", while "photo" is kept.
				if (filename.lastIndexOf(".") > 0) {
					filename = UUID.randomUUID() + ".jpg";
				}
				File dest = new File(AppContext.getCacheDir(), filename);
				savedImagePath = dest.getAbsolutePath();
				MediaFileHelper.saveBitmap(thumbnailBitmap, dest);
			}
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
			caption = captionInput.getText().toString();
			Intent data = new Intent();
			// For images the result points to the saved cache copy, not the original file.
			data.putExtra("file_path", isImageFile ? savedImagePath : filePath);
			data.putExtra("location", location);
			data.putExtra("caption", caption);
			data.putExtra("mime", mimeType);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void updatePlayButton(int state) {
		// Makes the button visible again in case the hide timer had hidden it.
		if (!playButton.isShown()) {
			playButton.setVisibility(View.VISIBLE);
		}
		// States -1 and 0 both show the play icon; only 1 shows pause.
		if (state < 1) {
			playButton.setImageResource(R.drawable.play);
		} else {
			playButton.setImageResource(R.drawable.pause);
		}
		playButton.setTag(Integer.valueOf(state));
		// The not-started state -1 never schedules auto-hide, so the button stays up until first
		// play.
		if (state >= 0) {
			scheduleHidePlayButton();
		}
	}

	/**
	 * Runs from loadMedia for non-video files and again from ThumbnailTask once the rotated bitmap
	 * is ready. Any type other than 2, 6 or 10 leaves the views unchanged.
	 */
	private void showPreviewByType() {
		int messageType = ChatUtils.detectMessageType(filePath);
		if (messageType == 2) {
			// Glide loads the file itself; the rotated bitmap is kept only for sending.
			if (isImageFile) {
				ImageLoader.createGlide(this).load(new File(filePath)).placeholder(R.drawable.thumb_image).into(thumbnailView);
				sendButton.setEnabled(true);
			} else if (videoThumbnail == null) {
				thumbnailView.setImageResource(R.drawable.thumb_image);
				sendButton.setEnabled(false);
			}
			findViewById(R.id.video_playstop).setVisibility(View.GONE);
		} else if (messageType == 6) {
			thumbnailView.setImageResource(R.drawable.thumb_vcard);
			findViewById(R.id.video_playstop).setVisibility(View.GONE);
		} else if (messageType == 10) {
			thumbnailView.setImageResource(UiHelper.getFileIconRes(mimeType));
			sendButton.setEnabled(true);
		}
	}

	void loadMedia() {
		// Needs extras on the launching intent, since getExtras() is dereferenced; each missing
		// key becomes an empty string.
		filePath = getIntent().getExtras().getString("file_path", "");
		location = getIntent().getExtras().getString("location", "");
		mimeType = getIntent().getExtras().getString("mime", "");

		isImageFile = MediaFileHelper.isImageFile(filePath);
		if (isImageFile) {
			// Image decoding runs in parallel off the UI thread; thumbnailBitmap stays null until
			// it finishes.
			AsyncTaskHelper.executeParallel(new ThumbnailTask(), new String[]{filePath});
		}

		captionInput.setFocusableInTouchMode(true);
		captionInput.setFocusable(true);

		if (MediaFileHelper.isVideoFile(filePath)) {
			thumbnailView.setVisibility(View.GONE);
			videoView.setVideoPath(filePath);
			videoThumbnail = android.media.ThumbnailUtils.createVideoThumbnail(filePath, 1);
			// The first frame is shown as the view background until the onInfo listener clears it
			// when rendering starts.
			android.graphics.drawable.BitmapDrawable bd = new android.graphics.drawable.BitmapDrawable(getResources(), videoThumbnail);
			videoView.setBackgroundDrawable(bd);
			setupVideoListeners();
		} else {
			playButton.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			sizeText.setVisibility(View.GONE);
			durationText.setVisibility(View.GONE);
			findViewById(R.id.layout_videoinfo).setVisibility(View.GONE);
			thumbnailView.setVisibility(View.VISIBLE);
			thumbnailView.requestFocus();
			showPreviewByType();
		}
	}

	void setupVideoListeners() {
		videoView.setKeepScreenOn(true);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				File f = new File(filePath);
				sizeText.setText(UiHelper.formatSizeInMb(getBaseContext(), f.length()));
				// The duration is only known once the player is prepared, so the size and total
				// are filled in here rather than in loadMedia.
				durationMs = mp.getDuration();
				durationText.setText(formatTimeText(ScreenVideoPreview.this, durationMs, false));
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				durationText.setText(formatTimeText(ScreenVideoPreview.this, durationMs, false));
				// After completion the state becomes paused at 0, so the next tap resumes from the
				// beginning.
				resumePosition = 0;
				updatePlayButtonStatic(ScreenVideoPreview.this, 0);
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
					// Clears the thumbnail background so it no longer covers the video frames.
					videoView.setBackgroundColor(0);
				}
				return false;
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the video acts like tapping the play/stop button; returning false
				// leaves the event to other handlers.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handleClickById(ScreenVideoPreview.this, R.id.video_playstop);
				}
				return false;
			}
		});
		// Starts in the not-started state, with the play icon and no auto-hide.
		updatePlayButton(-1);
	}

	@Override
	public void onBackPressed() {
		// "Yes" finishes without setting a result; "No" has a null listener and only closes the
		// dialog.
		openDialog(R.string.confirm, R.string.recording_cancel_warning, R.string.string_yes_dialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, R.string.string_no_dialog, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_video_preview);
		context = this;

		playButton = (ImageView) findViewById(R.id.video_playstop);
		playButton.setOnClickListener(clickListener);
		playButton.setVisibility(View.VISIBLE);

		thumbnailView = (ImageView) findViewById(R.id.ivThumb);
		captionInput = (EditText) findViewById(R.id.edtCaption);
		videoView = (VideoView) findViewById(R.id.video_view);

		durationText = (TextView) findViewById(R.id.video_duration);
		sizeText = (TextView) findViewById(R.id.video_size);
		sendButton = findViewById(R.id.send);
		sendButton.setOnClickListener(clickListener);

		// Must run after all views are bound, because loadMedia and its helpers use every one of
		// them.
		loadMedia();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int position = savedInstanceState.getInt("position");
		videoView.seekTo(position);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position in milliseconds under "position", which onRestoreInstanceState seeks
		// back to, then pauses.
		outState.putInt("position", videoView.getCurrentPosition());
		videoView.pause();
	}

	/**
	 * Raw AsyncTask: doInBackground and onPostExecute cast to and from the typed helper methods.
	 */
	private class ThumbnailTask extends AsyncTask {

		ThumbnailExtractor extractThumbnail;
		String sourcePath;

		protected Bitmap extractInBackground(String... params) {
			sourcePath = params[0];
			extractThumbnail = new ThumbnailExtractor(sourcePath);
			extractThumbnail.setCacheDirectory(AppContext.getCacheDir().getAbsolutePath());
			return extractThumbnail.extract(2.0);
		}

		protected void applyThumbnail(Bitmap bitmap) {
			// Runs on the UI thread via onPostExecute. If rotation throws, the exception is
			// printed and thumbnailBitmap keeps its old value.
			super.onPostExecute(bitmap);
			if (bitmap != null) {
				try {
					File file = new File(filePath);
					thumbnailBitmap = UiHelper.applyExifRotation(bitmap, context, Uri.fromFile(file));
					updateThumbnailStatic(ScreenVideoPreview.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return extractInBackground((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			applyThumbnail((Bitmap) o);
		}
	}

	/**
	 * Static forwarders that reach this instance's private members through an explicit instance
	 * argument, for example from anonymous listener classes.
	 */
	static String formatTimeText(ScreenVideoPreview self, int timeMs, boolean isElapsed) {
		return self.formatTime(timeMs, isElapsed);
	}

	static String formatProgressTextStatic(ScreenVideoPreview self, int currentMs, int totalMs) {
		return self.formatProgressText(currentMs, totalMs);
	}

	static void handleClickById(ScreenVideoPreview self, int id) {
		self.handleButtonClick(id);
	}

	static void updatePlayButtonStatic(ScreenVideoPreview self, int state) {
		self.updatePlayButton(state);
	}

	static void updateThumbnailStatic(ScreenVideoPreview self) {
		self.showPreviewByType();
	}

	static int getElapsedSeconds(ScreenVideoPreview self) {
		return self.elapsedSeconds;
	}

	static void setElapsedSeconds(ScreenVideoPreview self, int value) {
		self.elapsedSeconds = value;
	}

	static android.os.Handler getHandler(ScreenVideoPreview self) {
		return self.handler;
	}

	static Runnable getProgressUpdater(ScreenVideoPreview self) {
		return self.progressUpdater;
	}

	static void setThumbnailBitmap(ScreenVideoPreview self, android.graphics.Bitmap bitmap) {
		self.thumbnailBitmap = bitmap;
	}
}
