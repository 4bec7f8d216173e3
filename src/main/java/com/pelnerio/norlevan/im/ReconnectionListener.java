/*
 * Reacts to Smack connection events and drives the shared ReconnectionManager. On authentication
 * it stops the manager, broadcasts the connected state, creates the self chat and runs onLoggedIn
 * on a new thread. On a normal close or an error, it releases DorvoRiaManager, clears the
 * manager's stop flag and asks it to reconnect, but only if isReconnectionAllowed passes. A stream
 * conflict error ends without reconnecting. The stopped flag, set by stopReconnect and cleared by
 * reloginWhenNetworkConnected, gates every reconnect request.
 */
package com.pelnerio.norlevan.im;

import java.util.Set;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

import org.norlevan.ngn.utils.AppLog;

import app.dorvoria.DorvoRiaManager;
import app.notification.AppContext;
import app.util.NetworkUtils;

public class ReconnectionListener extends AbstractConnectionListener {

	private ReconnectionManager manager;
	private XMPPConnection connection;
	private IMService service;
	private boolean stopped = false;

	protected ReconnectionListener(IMService service) {
		this.service = service;
		// Captured once; isReconnectionAllowed checks authentication on this instance, not on the
		// connection passed into the callbacks.
		this.connection = service.getConnection();
		this.manager = ReconnectionManager.getInstance();
	}

	static IMService getService(ReconnectionListener listener) {
		return listener.service;
	}

	/**
	 * @use judge if need to reconnect
	 * @return true if reconnection is allowed
	 */
	private boolean isReconnectionAllowed() {

		if (stopped) {
			AppLog.D("XMPP-ReconnectionManager @isReconnectionAllowed = false, mStopped=" + stopped);
			return false;
		}

		// No reconnect while already authenticated or while push is enabled.
		if (connection.isAuthenticated() || PushConstants.isPushEnabled()) {

			AppLog.D("XMPP-ReconnectionManager @isReconnectionAllowed = false, enableBuiltInReconnection=" + PushConstants.isPushEnabled());
			return false;
		}

		return true;
	}

	/**
	 * Counts live threads whose name contains the reconnection thread label, logging each one's
	 * state.
	 */
	private static int countReconnectionThreads() {

		Set<Thread> set = Thread.getAllStackTraces().keySet();
		int nums = 0;

		for (Thread thread : set) {

			if (thread.getName().contains("Reconnection XMPP Thread")) {
				AppLog.D("XMPP-ReconnectionManager @printReconnectionThread Thread NAME = " + thread.getName() + " " + thread.getState().name());
				nums++;
			}
		}

		return nums;
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean resumed) {
		AppLog.D("XMPP-ReconnectionManager @authenticated, user=" + connection.getUser() + ", resumed = " + resumed);
		IMService.connecting = false;

		// Login succeeded, so the manager's retry cycle is halted and its stop flag set.
		manager.stop();

		// status: successfully connected
		IMService.broadcastConnectionState("state_connected");
		service.createSelfChat();

		// onLoggedIn runs off the callback thread.
		new Thread() {
			public void run() {
				getService(ReconnectionListener.this).onLoggedIn(true);
			};
		}.start();

	}

	@Override
	public void connected(XMPPConnection connection) {

		AppLog.D("XMPP-ReconnectionManager @connected.");
	}

	@Override
	public void connectionClosed() {

		AppLog.D("XMPP-ReconnectionManager @connectionClosed");
		if (isReconnectionAllowed()) {

			DorvoRiaManager.getInstance().release();
			manager.clearStop();
			AppLog.D("XMPP-ReconnectionManager now reconnecting again, isInternetAvailable= " + NetworkUtils.checkNetworkAvailable(AppContext.getContext(), false));
			IMService.connecting = false;
			manager.reconnect();
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {

		AppLog.D("XMPP-ReconnectionManager @connectionClosedOnError, caused by " + e.getMessage());
		
		// A stream error whose condition name is conflict returns before the reconnection check;
		// every other error falls through.
		if (e instanceof XMPPException.StreamErrorException) {
			StreamError error = ((XMPPException.StreamErrorException) e).getStreamError() ;
			
			String code = error.getCondition() != null ? error.getCondition().name() : ""; {
			if ("conflict".equals(code)) {
				// conflict error, do not reconnect.
				return ;
			}
			}
		}
			
		if (isReconnectionAllowed()) {
			DorvoRiaManager.getInstance().release();
			manager.clearStop();
			AppLog.D("XMPP-ReconnectionManager now reconnecting again, isInternetAvailable= " + NetworkUtils.checkNetworkAvailable(AppContext.getContext(), false));
			IMService.connecting = false;
			manager.reconnect();
		}
	}

	public void reloginWhenNetworkConnected() {

		AppLog.D("XMPP-ReconnectionManager @reloginWhenNetworkConnected, mStopped=" + stopped);
		// Cleared before the check, so an earlier stopReconnect no longer blocks this attempt;
		// unlike the close handlers, DorvoRiaManager is not released here.
		stopped = false;
		if (isReconnectionAllowed()) {
			
			manager.clearStop();
			manager.reconnect();
		}
	}

	public void stopReconnect() {
		AppLog.D("XMPP-ReconnectionManager @stopReconnect");
		// Stays set until reloginWhenNetworkConnected, so both close handlers skip reconnecting
		// meanwhile.
		stopped = true;
		manager.stop();
	}

	@Override
	public void reconnectingIn(int seconds) {
		AppLog.D("XMPP-ReconnectionManager @reconnectingIn " + seconds + " seconds.");
	}

	@Override
	public void reconnectionFailed(Exception e) {

		AppLog.D("XMPP-ReconnectionManager @treconnectionFailed by " + e.getMessage());
	}

	@Override
	public void reconnectionSuccessful() {

		AppLog.D("XMPP-ReconnectionManager @reconnectionSuccessful");
		// Only the log output is used; the returned count is discarded.
		countReconnectionThreads();
	}
}
