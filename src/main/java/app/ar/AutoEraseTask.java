/*
 * Deletes a conversation's stored messages when its peer is on the auto-erase list and auto-erase
 * is enabled, then sends a local broadcast so listeners can react. The peer is taken from the
 * first event's remote party, so each list is treated as one conversation. Deletions go through
 * the history manager fetched when the task is built.
 */
package app.ar;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ImHistoryManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norlevan.ngn.model.NgnHistorySMSEvent;
import app.notification.AppContext;

public class AutoEraseTask implements Runnable {

	final int startIndex = 0;
	ArrayList events;
	ImHistoryManager store;
	
	public AutoEraseTask(ArrayList messageEvents) {
		events = messageEvents;
		store = ImHistoryManager.getInstance();
	}

	public void run() {
		NgnHistorySMSEvent lastWhiteImage = null;
		int size = events.size();
		String whoTo = null;
		if(size > 0)
		{
			NgnHistorySMSEvent tmpEvent = (NgnHistorySMSEvent) events.get(0);
			whoTo = tmpEvent.getRemoteParty();
		}
		
		// An empty list leaves whoTo null, so nothing is erased and no broadcast is sent.
		boolean shouldErase = whoTo != null && ChatEngine.getAutoEraseUsers().contains(ChatUtils.toBareJid(whoTo));
		
		if(shouldErase)
		{
			int length = events.size();
	        if (length <= startIndex) {
	            return;
	        }
	        
	        // With startIndex 0 the sublist spans every event: for 5 events it is subList(0, 5).
	        List newList = events.subList(startIndex, length - startIndex);
	        if(ChatEngine.isAutoEraseEnabled())
	        {
	            for (Iterator it = newList.iterator(); it.hasNext(); ) {
	                NgnHistorySMSEvent evt = null;
	                try {
	                    evt = (NgnHistorySMSEvent) it.next();
	                    // the latest event of type 8 is kept; only earlier ones are deleted
	    				if(evt.getImType() == 8)
						{
							// With type-8 events at positions 1 and 4, the first is deleted when
							// the second is reached, and the second survives.
							if(lastWhiteImage != null)
								store.deleteMessage(lastWhiteImage);
							lastWhiteImage = evt;
						}
	    				else
	    					store.deleteMessage(evt);

	                } catch (Exception e) {
	                    // A failure on one event is logged and the loop goes on with the next.
	                    Log.e("@@@autoerase:", e.toString());
	                }
	            }
	            
	            // The broadcast is sent after the loop even if some deletions failed.
	            Intent tmpIntent = new Intent( );
	            tmpIntent.setAction(ChatEngine.ACTION_MESSAGES_ERASED);
	    		LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(tmpIntent);
	        }
			
		}
	}

}
