package com.pelnerio.norlevan.screen;

import android.content.DialogInterface;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ImHistoryManager;

import org.norlevan.ngn.sip.AvCallSession;

/**
 * The "leave this group chat" confirmation: leaves the room on a worker thread, then, when the
 * server confirmed it, drops the conversation's history if asked to and closes the chat screen.
 */
class LeaveGroupClickListener implements DialogInterface.OnClickListener
	{
	final ScreenChat screen;
	final boolean clearHistory;
	final AvCallSession session;

	LeaveGroupClickListener(ScreenChat screen, boolean clearHistory, AvCallSession session)
		{
		this.screen = screen;
		this.clearHistory = clearHistory;
		this.session = session;
		}

	@Override
	public void onClick(DialogInterface dialog, int which)
		{
		final ChatSession chat = ScreenChat.getChatService(screen);
		new Thread("leave " + chat.getTargetJid())
			{
			@Override
			public void run()
				{
				final boolean left = chat.leaveChat();
				screen.runOnUiThread(new Runnable()
					{
					@Override
					public void run()
						{
						if (!left)
							{
							Toast.makeText(screen, R.string.failed, Toast.LENGTH_SHORT).show();
							return;
							}
						if (clearHistory)
							{
							ImHistoryManager.getInstance().clearConversation(chat.getTargetJid());
							}
						screen.finish();
						}
					});
				}
			}.start();
		}
	}
