package com.pelnerio.norlevan.im;

import com.pelnerio.norlevan.screen.ScreenChat;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

import app.util.StringParts;

/** 
 * Manages burn-after-read messages (one-to-one and group).
 * Messages to be burned are queued in burnSet and removed from history in 'burnNow()'.
 */
public class BurnManager
{
	
	/**
	 * Lazily created without locking, so two threads calling getInstance() at once could each
	 * build their own manager; the constructor is also public, so extra instances can exist
	 * anyway.
	 */
	private static BurnManager instance;
	/**
	 * TreeSet orders and de-duplicates by compareTo, so queued events must be mutually Comparable
	 * or add() throws ClassCastException; guarded by synchronizing on the set itself.
	 */
	private Set burnSet = new TreeSet();
	
	public BurnManager(){}
	
	public static BurnManager getInstance(){
		if (instance == null){
			instance = new BurnManager();
		}			
		return instance;
	}
	
	/**
	 * Removes all queued messages from history on a background thread, then empties the queue.
	 */
	public void burnNow(){
		(new Thread(){
			@Override
			public void run() {
				super.run();
				// Holds the set's lock for the whole pass, so events queued meanwhile wait and are
				// not lost by the clear() below.
				synchronized (burnSet){
					ChatSession.writeBurnLog("BURN @burnNow, list size = "+burnSet.size());
					ImHistoryManager manager = ImHistoryManager.getInstance();
					
					Iterator<NgnHistorySMSEvent> iterator = burnSet.iterator();
					while (iterator.hasNext()) {
						NgnHistorySMSEvent e = iterator
								.next();
						boolean result = manager.removeMessageById(
								e.getRemoteParty(), e.getUniqueId());
						ChatSession.writeBurnLog("BURN burn after I read it! Result = "
								+ result + " for " + e.getRemoteParty() + ", "
								+ e.getUniqueId());

					}
					// Cleared even when a removal returned false, so a failed burn is not retried.
					burnSet.clear();
				}
			}				
		}).start();
	}
	
	/**
	 * A seen signal for a message: while its chat is on screen the message is only queued until
	 * the next burnNow(); otherwise it is removed from history immediately. The resource after a
	 * slash in 'from' is dropped before comparing with the open chat.
	 */
	public void checkBurnAfterSeenSignal(String from, String messageId){
		NgnHistorySMSEvent event = null;
		String jid = StringParts.getPrefixBeforeSlash(from);
		ChatSession.writeBurnLog("BURN @checkBurnAfterReceivedSeenSignal this message: "+jid+", mid="+messageId+", current chat-jid="+ScreenChat.getCurrentChatJid());
		//check whether the chat with this contact is currently open
		if ((ScreenChat.getCurrentChatJid()!=null) && 
				ScreenChat.getCurrentChatJid().equals(jid)){
			//chat is open: queue the message to be burned later
			ImHistoryManager im = ImHistoryManager.getInstance();
			event = im.findMessage(messageId);
				
			ChatSession.writeBurnLog("HEHE user is in chat screen now! Event NULL ? "+ (event==null));
			// If the message is not found in history nothing is queued and nothing is removed.
			if (event!=null){					
				prepareToBurnOwn(event);
			}
		}else{
			//chat is not open: remove this message from the DB right away
			boolean result = ImHistoryManager.getInstance().removeMessageById(jid, messageId);
			ChatSession.writeBurnLog("HEHE burn it now! Result = "+result);
		}
	}
	
	//queues a received burn-after-read message
	public void prepareToBurnFromFriend(NgnHistorySMSEvent event)
	{
		//put this event into burnSet; it is removed on the next burnNow()
		synchronized (burnSet){
			burnSet.add(event);
			ChatSession.writeBurnLog("BURN @prepareToBurnMessageFromFriend for: "+event.getRemoteParty()
								+", id="+ event.getUniqueId()
								+", "+event.getContent());
		}
	}
	
	public void prepareToBurnOwn(NgnHistorySMSEvent event){
		//put this event into burnSet; it is removed on the next burnNow()
		synchronized (burnSet){
			burnSet.add(event);
			ChatSession.writeBurnLog("BURN @prepareToBurnYourMessage for: "+event.getRemoteParty()
								+", id="+ event.getUniqueId()
								+", "+event.getContent());
		}
	}
	
}
