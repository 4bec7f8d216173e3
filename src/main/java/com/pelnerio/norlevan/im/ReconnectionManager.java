/*
 * Singleton that owns one Reconnection at a time and reacts to its state changes. The first
 * reconnect creates it and schedules an attempt after computeNextDelay. Later calls, unless
 * stopped or connected, replace a terminated Reconnection and retry immediately. The listener
 * counts failures and reschedules with a growing delay, broadcasts the connecting and connected
 * states, and sets the stop flag once connected. stop sets that flag and cancels the current
 * attempt, and clearStop must run before reconnect retries again.
 */
package com.pelnerio.norlevan.im;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelnerio.norlevan.im.Reconnection.ReconnectionState;

import org.norlevan.ngn.utils.AppLog;

public class ReconnectionManager {
	
	private Reconnection mReconnection;
	/**
	 * Created lazily by resetFailuresTo, which reconnect calls before the first Reconnection
	 * exists.
	 */
	private AtomicInteger mFailureCount;
	/**
	 * Set by stop and on CONNECTED; while set, failures are not retried and reconnect skips an
	 * existing Reconnection.
	 */
	private AtomicBoolean mIsStopReconnect = new AtomicBoolean(false);
	/**
	 * True only around the retryIn call inside reconnect, making computeNextDelay return 0.
	 */
	private AtomicBoolean mIsImmediateRetry = new AtomicBoolean(false);
	private AtomicInteger mThreadIdSeed;
	private static ReconnectionManager instance;
	private static final Object instanceLock = new Object();
	private AtomicBoolean isConnected = new AtomicBoolean(false);
	
	/**
	 * Backoff value carried from one attempt to the next.
	 */
	private int delay = 1000; // 1 sec
	
	private void cancelCurrent() {
		AppLog.D("ReconnectionManager: cancel");
		if( mReconnection != null && getState() != ReconnectionState.TERMINATED ) {
			mReconnection.cancel();
			AppLog.D("ReconnectionManager: cancelled");
		}
	}
	
	/**
	 * From 1000 the plain sequence is 2000, 4000, 8000, then 5000 on every later call. After an
	 * immediate retry leaves it at 0, the next call gives 1000. The stop flag resets it to 1000.
	 */
	private int computeNextDelay() {
		if( mIsImmediateRetry.get() ) {
			delay = 0;
		} else if( mIsStopReconnect.get() ) {
			delay = 1000; // 1 sec
		} else {
			if (delay < 5000) {
				delay = (delay != 0) ? delay * 2 : 1000;
			} else {
				delay = 5000;			
			}
		}
		return delay;
	}
	
	private void createReconnection() {
		mReconnection = new Reconnection(nextThreadId());
		mReconnection.setListener( new Reconnection.ConnectionStateListener() {
			@Override
			public void onStateChanged(long threadId, ReconnectionState newState) {				
				AppLog.D("ReconnectionManager: Thread " + threadId + ", name " + Thread.currentThread().getName() + " is " + newState.name());
				switch( newState ) {
				case CONNECTING:
					broadcastConnectionState("state_connecting");
					break;
				case CONNECTING_NOK:
					// After stop, a failed attempt is not rescheduled.
					if( mIsStopReconnect.get() ) {
						//no retry
					} else {
						mFailureCount.incrementAndGet();
						// The cap is Integer.MAX_VALUE failures; below it every failure
						// reschedules.
						if( isMaxReached() ) {
							cancelCurrent();
						} else {
							//retry in 
							retryIn(computeNextDelay());	
						}												
					}									
					break;
				case  TERMINATED:
					AppLog.D("ReconnectionManager: thread terminated..." + mIsStopReconnect.get());
					// Resets the count to 0 and, unless stopped, wakes any thread waiting on the
					// counter's monitor.
					resetFailuresTo(!mIsStopReconnect.get());
					break;
				case CONNECTED:
					// The stop flag makes later reconnect calls skip until clearStop;
					// computeNextDelay then sees it and resets the delay to 1000.
					mIsStopReconnect.set(true);
					computeNextDelay();
					broadcastConnectionState("state_connected");					
					break;
				default:
					break;
				}
			}
		});		
	}
	
	public static ReconnectionManager getInstance() {
		if( instance == null ) {
			synchronized(instanceLock) {
				// Repeated inside the lock so callers that raced past the first check do not each
				// construct an instance.
				if( instance == null ) {
					instance = new ReconnectionManager();
				}
			}
		}
		return instance;
	}
	
	private ReconnectionState getState() {
		return mReconnection.getReconnectionState();
	}
	
	/**
	 * Ids start at 0 and increase by one per created Reconnection.
	 */
	private int nextThreadId() {
		if( mThreadIdSeed == null ) {
			mThreadIdSeed = new AtomicInteger(0);
		}
		return mThreadIdSeed.getAndIncrement();
	}
	
	private synchronized boolean isMaxReached() {
		boolean isMaxReached = false;
		if( mFailureCount.get() >= Integer.MAX_VALUE ) {
			isMaxReached = true;
		}
		AppLog.D("ReconnectionManager: @isMAx?" + isMaxReached + "," + mFailureCount.get());
		return isMaxReached;
	}
	
	private void broadcastConnectionState(String state) {
		AppLog.D("ReconnectionManager: broadcastConnectionState = " + state);
		IMService.broadcastConnectionState(state);		
	}
	
	private void resetFailureCount() {
		resetFailuresTo(false);
	}
	
	private void resetFailuresTo(boolean toAsynCall) {
		// The first call only creates the counter at 0; there is nothing to notify yet.
		if( mFailureCount == null ) {
			mFailureCount = new AtomicInteger(0);
		} else {
			synchronized (mFailureCount) {
				mFailureCount.set(0);
				if( toAsynCall ) {
					mFailureCount.notify();
				}
			}									
		}		
	}
	
	private void retryIn(int delay) {
		// Ignored when no Reconnection exists or its thread has terminated.
		if( mReconnection == null || getState() == ReconnectionState.TERMINATED ) {
			// no reconnection or thread terminated, do nothing here.
		} else {
			mReconnection.scheduleReconnect(delay);		
		}
	}

	public boolean isConnected() {
		return isConnected.get();
	}
	
	public synchronized void reconnect() {		
		AppLog.D("ReconnectionManager: @reconnect with mReconnection null ? " + (mReconnection == null ? true : false));
		if( mReconnection == null ) {
			// First call: with the stop flag clear and the delay at 1000, computeNextDelay
			// schedules the attempt after 2000 ms.
			resetFailureCount();
			
			createReconnection();
			
			mReconnection.scheduleReconnect(computeNextDelay());
			
		} else {
			ReconnectionState state = getState();	
			AppLog.D("ReconnectionManager: @reconnect with state = " + state + ", mIsStopReconnect ? " + mIsStopReconnect.get());
			if (mIsStopReconnect.get() || state == ReconnectionState.CONNECTED) {
				//  skip
			} else {
				if (state == ReconnectionState.TERMINATED) {
					createReconnection();
				}
			
				// The flag is set only for this call, so the retry runs with no delay; the next
				// backoff step starts again from 1000.
				mIsImmediateRetry.set(true);
				retryIn(computeNextDelay());
				mIsImmediateRetry.set(false);
			}			
		}
	}
	
	public void setConnected(boolean connected) {
		// Only changed by callers; the state listener never updates it.
		isConnected.set(connected);		
	}
	
	public void clearStop() {
		mIsStopReconnect.set(false);
	}
	
	public void stop() {
		AppLog.D("ReconnectionManager: stop");
		mIsStopReconnect.set(true);
		cancelCurrent();
	}
	
}
