package app.sms;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.IMService;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.utils.AppLog;

import app.ar.ChatUtils;
import app.notification.AppContext;

/**
 * The XMPP roster of the signed-in account: removes contacts from it, and hands the presence of
 * every roster contact to the screens as the presence broadcasts IMService sends for new ones.
 */
public class RosterManager {

	private static RosterManager instance;

	private RosterManager() {
	}

	public static synchronized RosterManager getInstance() {
		if (instance == null) {
			instance = new RosterManager();
		}
		return instance;
	}

	/** Signed out: the next getInstance works on the next connection. */
	public static synchronized void resetInstance() {
		instance = null;
	}

	private Roster roster() {
		XMPPConnection connection = IMService.getInstance().getConnection();
		return connection != null && connection.isAuthenticated() ? Roster.getInstanceFor(connection) : null;
	}

	public void publishAllPresences() {
		final Roster roster = roster();
		if (roster == null) {
			return;
		}
		new Thread("roster presences") {
			@Override
			public void run() {
				try {
					if (!roster.isLoaded()) {
						roster.reloadAndWait();
					}
					for (RosterEntry entry : roster.getEntries()) {
						Presence presence = roster.getPresence(entry.getJid());
						Intent intent = new Intent(ChatEngine.ACTION_PRESENCE);
						intent.putExtra("from", entry.getJid().toString());
						intent.putExtra("type", presence.getType().name());
						LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
					}
				} catch (Exception e) {
					AppLog.info("ROSTER @publishAllPresences: " + e);
				}
			}
		}.start();
	}

	public void removeContact(final String contactId) {
		final Roster roster = roster();
		if (roster == null) {
			return;
		}
		new Thread("roster remove") {
			@Override
			public void run() {
				try {
					RosterEntry entry = roster.getEntry(JidCreate.entityBareFrom(ChatUtils.withDefaultSuffix(contactId)));
					if (entry != null) {
						roster.removeEntry(entry);
					}
				} catch (Exception e) {
					AppLog.info("ROSTER @removeContact " + contactId + ": " + e);
				}
			}
		}.start();
	}
}
