package app.sms;

import android.content.Context;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import upload.UploadManager;

/**
 * One conversation's handle on its attachment transfers, kept per jid across chat screens
 * (ChatUtils.registerUploadManager); context is the screen that shows the conversation now.
 */
public class SmsUploadManager {

	public Context context;

	public SmsUploadManager(Context context) {
		this.context = context;
	}

	/** Stops the event's upload, if it is still running. */
	public void cancelUpload(NgnHistorySMSEvent event) {
		if (context != null) {
			UploadManager.from(context).forParty(event.getRemoteParty()).cancel(event);
		}
	}

	/** The screen is gone: the handle stays registered but no longer holds it. */
	public void shutdown() {
		context = null;
	}
}
