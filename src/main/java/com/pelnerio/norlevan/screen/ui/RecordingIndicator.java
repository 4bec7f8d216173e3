/*
 * Shows a recording badge with a GPU-rendered preview of pushed camera frames and an elapsed-time
 * counter. The constructor inflates one of two layouts and hides the counter; startTimer shows the
 * counter and ticks once a second, and stopTimer hides it and cancels the ticks.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenravo.ZenraVo;
import com.pelnerio.facepro.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.norlevan.ngn.utils.DateTimeUtils;

public class RecordingIndicator {
	public View view;
	private Activity activity;
	private GPUImageView videoRenderer;
	private TextView durationView;
	private Handler handler;
	private Runnable timerTask;
	
	public RecordingIndicator(Activity activity) {
		this.activity = activity;
		setupView();
	}
	
	private void setupView() {
		if (ZenraVo.getInstance().isSupported()) {
			view = LayoutInflater.from(activity).inflate(R.layout.selvovel_recording, null);
		} else {
			view = LayoutInflater.from(activity).inflate(R.layout.selvovel_recording_pro, null);
		}
		videoRenderer = (GPUImageView) view.findViewById(R.id.video_renderer);
		durationView = (TextView) view.findViewById(R.id.tvDuration);
		// The Handler binds to the looper of the thread that builds this object, and each tick
		// sets text on durationView directly, so the object must be built on the UI thread.
		handler = new Handler();
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ViewGroup)durationView.getParent()).setVisibility(View.GONE);
				
				if (videoRenderer != null) {
					videoRenderer.setRenderMode(1);
					videoRenderer.setRotation(Rotation.NORMAL);
					videoRenderer.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
				}
			}
		});
	}
	
	public void pushFrame(byte[] data, int width, int height) {
		// Frames are dropped when the inflated layout has no renderer view.
		if (videoRenderer != null) {
			videoRenderer.updatePreviewFrame(data, width, height);
		}
	}
	
	public void startTimer() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ViewGroup)durationView.getParent()).setVisibility(View.VISIBLE);
				durationView.setText("00:00");
			}
		});
		
		timerTask = new Runnable() {
			// The count lives inside this Runnable, so each call to startTimer starts again from
			// zero.
			int time = 0;
			@Override
			public void run() {
				time++;
				int mili = time * 1000;
				durationView.setText(DateTimeUtils.formatDuration(mili));
				// Each tick reposts itself, so the counter keeps running until stopTimer removes
				// it.
				handler.postDelayed(this, 1000);
			}
		};
		
		handler.postDelayed(timerTask, 1000);
	}

	public void stopTimer() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ViewGroup)durationView.getParent()).setVisibility(View.GONE);
				durationView.setText("00:00");
			}
		});
		
		handler.removeCallbacks(timerTask);
	}
	
}
