/*
 * Shows a chat for a meeting named by the "meetingId" intent extra. onCreate binds the views, then
 * builds a ChatSession, a ChatAdapter bound to it, and a ChatStartingTask whose result may replace
 * that session. The screen observes the shared ImHistoryManager: update receives Bundles keyed
 * "add", "update" or "delete" and applies matching events to the adapter on the UI thread. Sending
 * goes through the current session and hands the event to the history manager; onDestroy stops
 * observing and leaves the chat.
 */
package com.pelnerio.molive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;
import com.pelnerio.norlevan.im.ChatStartingTask;
import com.pelnerio.norlevan.im.ImHistoryManager;
import com.pelnerio.norlevan.screen.BaseScreen;

import app.ar.ChatUtils;
import app.chat.EndlessScrollListener;
import app.chat.ui.ChatAdapter;
import app.dorvoria.RoomInfoCache;
import app.notification.AppContext;
import app.util.AsyncTaskHelper;

import java.util.Observable;
import java.util.Observer;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.AvCallSession;
import org.norlevan.ngn.utils.AppLog;

public class TestLivechat extends BaseScreen implements Observer
{
	/**
	 * Holds this activity; update casts it back to Activity to post work to the UI thread.
	 */
	Context context;
	private ChatSession chat;
	ListView listView;
	EditText messageInput;
	private EndlessScrollListener scrollListener;
	private String meetingId;
	View sendButton;
	ImHistoryManager imManager;
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_livechat);

		meetingId = getIntent().getStringExtra("meetingId");
		logChat("onCreate, meetingid = " + meetingId);
		context = this;
		initViews();
		initIMChat();
	}

	/**
	 * Builds a task that is not yet started; the caller sets its extras and calls startTask. On a
	 * nonzero result code the listener replaces the session, and on zero it may show a failure
	 * toast.
	 */
	private ChatStartingTask createChatTask(Activity frag, String jid, final String jsonMsg)
	{
		logChat("@getTask > " + jid);
		final ChatStartingTask task = new ChatStartingTask(frag, jid);
		task.setListener(new ChatStartingTask.ChatStartingListener()
		{
			@Override
			public void onChatStarted(final String chatJid, final int code)
			{
				logChat("onFinish > " + chatJid + ", code = " + code);
				AppLog.debug("SCREENCHAT @getTask , chatJid = " + chatJid + ", code = " + code);
				// Any nonzero code builds a new ChatSession, which replaces the one made in
				// initIMChat. The adapter is repointed so that messages are sent through the new
				// session.
				if (code != 0)
				{
					chat = new ChatSession(chatJid);
					chat.setExtras(task.getExtras());
					if (adapter != null)
					{
						adapter.setMessageSender(chat);
					}
					AsyncTask<Void, Void, Boolean> taskChatRoom = new AsyncTask<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... params)
						{
							// Room info is fetched only for group chats, off the UI thread; a JID
							// that fails to parse is printed and the task still returns TRUE.
							if (chat.isGroup())
							{
								try
								{
									RoomInfoCache.getInstance().fetchRoomInfo(JidCreate
											.from(chatJid));
								}
								catch (XmppStringprepException e)
								{
									e.printStackTrace();
								}
							}

							return Boolean.TRUE;
						}

						@Override
						protected void onPostExecute(Boolean result)
						{
							super.onPostExecute(result);
						}
					};
					AsyncTaskHelper.executeParallel(taskChatRoom);
				}
				else if (ChatEngine.shouldNotifyFailure(chatJid))
				{
					Toast.makeText(AppContext.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
				}

			}
		});
		return task;
	}

	private void initIMChat()
	{
		logChat("initIMChat()");
		String chatJid = ChatUtils.withAltSuffix(meetingId);
		// The same Bundle serves as extras for the initial session and for the task, so both start
		// with code 0 and the clear and owner flags false.
		Bundle data = new Bundle();
		data.putInt("code", 0);
		data.putBoolean("clear", false);
		data.putBoolean("owner", false);
		chat = new ChatSession(chatJid);
		chat.setExtras(data);
		imManager = ImHistoryManager.getInstance();
		// Matched by deleteObserver in onDestroy, so the manager stops calling update once the
		// screen is destroyed.
		imManager.addObserver(this);
		adapter = new ChatAdapter(this, chat);
		listView.setAdapter(adapter);
		scrollListener = new EndlessScrollListener()
		{

			@Override
			public void onBottomChanged(boolean atBottom)
			{

			}

			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				reloadHistory(adapter.getCount());

			}
		};

		reloadHistory(0);

		// Scroll events during the first 100 ms after setup do not reach scrollListener, since it
		// is attached only when this runnable runs.
		listView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				listView.setOnScrollListener(scrollListener);
			}
		}, 100);

		initViews();
		ChatStartingTask task = createChatTask(this, chatJid, "");
		task.setExtras(data);
		task.fetchLastWeekHistory = true;
		task.startTask();

	}

	private boolean hasPendingHistory()
	{
		return false;
	}

	private void reloadHistory(int offset)
	{
		// Only offset 0 changes state: the adapter's events are cleared; any other offset leaves
		// the list untouched in this method.
		if (offset == 0)
		{
			adapter.getEvents().clear();
		}
		if (offset == 0)
		{
			hasPendingHistory();
		}
	}

	static void logChat(String message)
	{
		Log.e("livechat", message);
	}

	private void initViews()
	{
		listView = (ListView) this.findViewById(android.R.id.list);
		messageInput = (EditText) this.findViewById(R.id.message_content);
		sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content = messageInput.getText().toString();

				if (TextUtils.isEmpty(content))
				{
					return;
				}
				sendMessage(content);
			}
		});

		Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
		
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The list takes half the display height, for example 960 px on a 1920 px display.
		params.height = height / 2;
		listView.setLayoutParams(params);
		
		logChat("Listview height = " + height);

	}

	void addMessageToList(final NgnHistorySMSEvent event)
	{
		HistoryServiceImpl.logHistory("CHAT", "@addMessageToList " + event.getMessageInDetails());
		// runOnUiThread runs the runnable at once when called from the UI thread, as it is from
		// update, and posts it otherwise.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Events of type 7 are added without raising the scroll offset; every other type
				// raises it by one.
				if (event.getImType() != 7)
				{
					scrollListener.addScrollOffset(1);
				}
				adapter.addEvent(event);

				listView.smoothScrollToPosition(adapter.getCount() - 1);
			}
		});
	}

	public void sendMessage(String text)
	{
		if (TextUtils.isEmpty(text) || text.trim().length() == 0)
			return;

		// Leading and trailing spaces are dropped, so "  hi " is sent as "hi".
		text = text.trim();
		HistoryServiceImpl.logHistory("CHAT", "@sendMessage " + text);

		// chat is whichever session is current, so after a nonzero task result messages go through
		// the replacement session.
		final NgnHistorySMSEvent sms = chat.sendTextMessageTo(text, null);

		// The list is not changed here; rows reach the adapter only through addMessageToList and
		// updateMessageInList.
		imManager.addMessage(sms);
		messageInput.setText("");
	}

	void updateMessageInList(final NgnHistorySMSEvent event)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				scrollListener.addScrollOffset(1);
				adapter.addOrUpdateEvent(event);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// deleteObserver runs before super.onDestroy so the history manager stops calling update
		// for this screen; the result of leaveChat is only logged.
		imManager.deleteObserver(this);
		super.onDestroy();
		logChat("LEAVE group chat done from onDestroy > "
				+ (chat.leaveChat()) );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// The cast requires data to be a Bundle; only the first of "add", "update" and "delete"
		// that is present is handled.
		Bundle d = (Bundle) data;
		ChatSession.writeBurnLog("SCREEN_CHAT check key: " + "add="
				+ d.containsKey("add")
				+ ", update=" + d.containsKey("update")
				+ ", delete=" + d.containsKey("delete"));
		if (d.containsKey("add"))
		{
			final NgnHistorySMSEvent event = (NgnHistorySMSEvent) d
					.getSerializable("add");

			logChat("SCREEN_CHAT receeived: " + event.getMessageInDetails());
			ChatSession.writeBurnLog("SCREEN_CHAT receeived: " + event.getMessageInDetails());

			((Activity) context).runOnUiThread(
					new Runnable()
					{

						@Override
						public void run()
						{
							if (event.getRemoteParty().equalsIgnoreCase(chat.getTargetJid()))
							{
								// Events from this conversation (JID matched ignoring case) of
								// types 9 and 7 are only shown; other types also mark the
								// conversation seen, but only while the screen is not finishing
								// and no call is active.
								if (event.getImType() == 9
										|| event.getImType() == 7)
								{
									addMessageToList(event);
								}
								else
								{
									addMessageToList(event);
									boolean finished = isFinishing();
									AvCallSession call = AvCallSession.findActiveSession();
									if (!finished && call == null)
									{
										ImHistoryManager.getInstance().markAllSeen(event.getRemoteParty());
									}
								}
							}
						}
					});
		}
		else if (d.containsKey("update"))
		{
			final NgnHistorySMSEvent event = (NgnHistorySMSEvent) d
					.getSerializable("update");

			((Activity) context).runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (event.getRemoteParty().equalsIgnoreCase(
							chat.getTargetJid()))
					{
						updateMessageInList(event);
					}
				}
			});
		}
		else if (d.containsKey("delete"))
		{
			final NgnHistorySMSEvent event = (NgnHistorySMSEvent) d
					.getSerializable("delete");

			((Activity) context).runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (adapter != null)
					{
						adapter.removeEvent(event);
					}
				}
			});

		}

	}
}
