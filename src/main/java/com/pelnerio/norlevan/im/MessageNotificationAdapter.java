/*
 * Keeps incoming chat events as NotificationItems in a list and renders only the first three,
 * using a text layout for types 0 and 1 and a picture layout for type 2. addMessage drops outgoing
 * events and other types, then appends under a lock on the list and refreshes the view. Binding a
 * row hands the holder to its item, which posts a removal task on the main-thread handler 14
 * seconds after its first bind. That task fades the row out over 500 ms, then removes the item
 * from the shared list and refreshes, so the oldest entries drop away and queued ones move into
 * the visible three.
 */
package com.pelnerio.norlevan.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;

import java.io.File;
import java.util.ArrayList;

import app.chat.EventDirection;
import app.databinding.shared.EmojiHelper;
import image.glide2.ImageLoader;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

/**
 * MessageNotificationAdapter shows at most three recent messages in arrival order,
 *         top message is older.
 */
public class MessageNotificationAdapter extends RecyclerView.Adapter{
	
	private Context context ;
	/**
	 * Shared with each NotificationItem, which removes itself from it; addMessage and
	 * fadeOutAndRemove both lock on this list.
	 */
	ArrayList<NotificationItem> notifications ;
	/**
	 * Bound to the main looper, so removal tasks posted by NotificationItem.bind run on the UI
	 * thread.
	 */
	Handler handler ;

	public MessageNotificationAdapter(Context context) {
		this.context = context ;
		notifications = new ArrayList<NotificationItem>() ;
		handler = new Handler(Looper.getMainLooper()) ;
	}

	public void addMessage(NgnHistorySMSEvent event) {
		if (EventDirection.isOutgoing(event)) {
			return;
		}
		
		// Only types 0, 1 and 2 are kept, matching the cases handled in onBindViewHolder.
		if (event.getImType() == 1 || event.getImType() == 0 || event.getImType() == 2 ) {
			synchronized (notifications) {				
				notifications.add(new NotificationItem(this, event)) ;
				notifyDataSetChanged() ;
			}
		}
	}
	
	@Override
	public int getItemCount() {
		
		// Items past index 2 are never bound, so their 14-second timers only start once earlier
		// items are removed and they move into view.
		if (notifications.size() > 3) {
			return 3 ;
		}
				
		return notifications.size();
	}

	@Override
	public int getItemViewType(int position) {
		NotificationItem item = notifications.get(position);
		// The message type doubles as the view type that onCreateViewHolder maps to a layout.
		return item.event.getImType() ;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NotificationItem item = notifications.get(position);
		NgnHistorySMSEvent event = item.event ;
		switch (event.getImType()) {
		
		case 1:
		case 0:
			TextViewHolder tHolder = (TextViewHolder) holder ;
			
			tHolder.content.setText(event.getContent());
			String content = event.getContent();
			// Content carrying the html/body marker is parsed as HTML before emoji conversion;
			// otherwise the raw string is converted.
			if (content.contains("<html><body>")) {
				tHolder.content.setText(EmojiHelper.toEmojiSpannable(context, Html.fromHtml(content)));
			}
			else {
				tHolder.content.setText(EmojiHelper.toEmojiSpannable(context, content));
			}
			
			// Stores the holder and, on the first bind only, schedules this item's removal.
			item.bind(holder) ;			
			break;
			
		case 2:
			PictureViewHolder pHolder = (PictureViewHolder) holder ;
			
			// bind image content
			String path = event.getLocalPath() ;
			// With no local file the hint is shown instead of the image; the item is still bound so
			// its removal task is scheduled.
			if (TextUtils.isEmpty(path)) {
				// no local image file.
				pHolder.hint.setVisibility(View.VISIBLE);
				pHolder.image.setVisibility(View.GONE) ;
				((View) pHolder.image.getParent()).setBackgroundResource(R.drawable.bg_sign_in_button) ;
				
				item.bind(holder) ;
			}else {
				// load image
				ImageLoader.createGlide(context).load(new File(path))//
				.placeholder(R.drawable.ic_placeholder_landscape)//
				.into(pHolder.image) ;
				
				((View) pHolder.image.getParent()).setBackground(null) ;
				pHolder.hint.setVisibility(View.GONE);
				pHolder.image.setVisibility(View.VISIBLE);
				
				// Bound after the image path is set.
				item.bind(holder) ;
			}
			break ;
			
		default:
			break;
		}
		
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder  ;
		// Types 0 and 1 get the text layout; every other type, including 2, gets the picture
		// layout.
		switch (viewType) {
		case 1:
		case 0:
			// text content
			View v = LayoutInflater.from(parent.getContext()) 
					.inflate(R.layout.view_text_message_notification_4_glass, parent, false) ;
			holder = new TextViewHolder(v) ;
			break;
		default:
			// picture content
			v = LayoutInflater.from(parent.getContext()) 
					.inflate(R.layout.view_picture_message_notification_4_glass, parent, false) ;
			holder = new PictureViewHolder(v) ;
			break;
		}
		
		return holder;
	}

	/**
	 * Wraps a message together with its view holder and a delayed fade-out removal task.
	 */
	public class NotificationItem {
		
		NgnHistorySMSEvent event ;
		/**
		 * Null until the first bind; while null, fadeOutAndRemove removes the item at once without
		 * animating.
		 */
		RecyclerView.ViewHolder holder ;
		boolean attached ; // indicate if triggered inner expiration task 
		MessageNotificationAdapter adapter ;
		Animation fadeAnimation ;
		Runnable removeTask ;
		
		public NotificationItem(MessageNotificationAdapter adapter, NgnHistorySMSEvent event ) {
			this.adapter = adapter ;
			this.event = event ;
			// Fades from fully opaque to transparent over 500 ms.
			fadeAnimation = new AlphaAnimation(1.0f, 0f) ;
			fadeAnimation.setDuration(500) ;
			
			removeTask = new Runnable() {
				
				@Override
				public void run() {
					fadeOutAndRemove();
				}
			} ;
		}
		
		public void fadeOutAndRemove() {
			// Locks the same list that addMessage appends to.
			synchronized (adapter.notifications) {
				if (holder != null) {
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Removal waits for the fade to end, so the row stays visible until
							// then; the refresh rebinds the remaining rows, possibly into
							// different holders.
							NotificationItem.this.adapter.notifications.remove(NotificationItem.this) ;
							NotificationItem.this.adapter.notifyDataSetChanged() ;
						}
					}) ;
					
					holder.itemView.startAnimation(fadeAnimation);
				}else {
					adapter.notifications.remove(this) ;
					adapter.notifyDataSetChanged() ;
				}
			}
		}
		
		/**
		 * The holder is replaced on every bind because the view may be rebound to another holder,
		 * but the timer is posted once. For example, bound at 0 s and rebound at 5 s, the item
		 * still starts fading at 14 s.
		 */
		public void bind(RecyclerView.ViewHolder holder) {
			this.holder = holder ;
			if (attached) { 
				return ;
			}
			
			attached = true ;
			// schedule task
			handler.postDelayed(removeTask, 14000) ;
		}
	}
	
	
	public class PictureViewHolder extends RecyclerView.ViewHolder {

		ImageView image ;
		TextView hint ;
		
		public PictureViewHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.ivChatContent) ;
			hint  = itemView.findViewById(R.id.tvHint) ;
			
		}
	}
	
	public class TextViewHolder extends RecyclerView.ViewHolder {

		TextView content ;
		
		public TextViewHolder(View itemView) {
			super(itemView);
			
			content = itemView.findViewById(R.id.tvChatContent) ;
		}
	}
	
}
