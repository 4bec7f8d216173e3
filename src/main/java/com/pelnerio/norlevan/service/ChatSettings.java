/*
 * Keeps per-contact chat flags (block, mute, burn) as booleans in a SharedPreferences file chosen
 * by the logged-in user identity, and forwards engine status queries to ChatEngine. One lazily
 * created instance opens that file in its constructor through refreshSettings. refreshSettings
 * must run again after the identity changes so later reads and writes go to the new user's file.
 * Burn and notice changes can be sent to observers as a Bundle holding an "action" string and the
 * jid.
 */
package com.pelnerio.norlevan.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelnerio.norlevan.im.ChatEngine;
import com.pelnerio.norlevan.im.ChatSession;

import app.ar.ChatUtils;
import app.notification.AppContext;
import app.notification.NotificationEngine;

import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.ManagerBase;

public class ChatSettings extends ManagerBase{
    private static ChatSettings instance;

    /**
     * Identity whose preferences file is open. It is null until the first refresh, and
     * refreshSettings compares it with the current identity to detect a user switch.
     */
    private String profileId;
    private SharedPreferences preferences;
    /**
     * The editor is taken once per opened file and reused by putFlag for every write.
     */
    private SharedPreferences.Editor preferencesEditor;

    private ChatSettings() {
        super();
        AppLog.log("CHAT_SETTING constructor");

        refreshSettings();
    }

    /**
     * A flag that was never written reads as false, so an unknown contact counts as not blocked,
     * not muted and not burn-enabled.
     */
    private boolean getFlag(String key) {
        return preferences.getBoolean(key, false);
    }

    public static ChatSettings getInstance() {
        if (instance == null) {
            instance = new ChatSettings();
        }
        return instance;
    }

    /**
     * A key is the type, an underscore and the ChatUtils.toBareJid form of the jid. For example,
     * type "mute" with a bare form "a@b" gives "mute_a@b", so jids that toBareJid maps to the same
     * value share one flag.
     */
    private String buildPrefKey(String type, String jid) {
        jid = ChatUtils.toBareJid(jid);
        return String.format("%s_%s", type, jid);
    }

    private void putFlag(String key, boolean value) {
        // commit writes synchronously, so a getFlag right after this call sees the new value.
        preferencesEditor.putBoolean(key, value).commit();
    }

    public void addBlock(String jid) {
        putFlag(buildPrefKey("block", jid), true);
    }

    public void addBurn(String jid, boolean notify) {
        // The log reads the old value before the write, which records whether burn was already on.
        ChatSession.writeBurnLog("ADD burn jid = " + jid + ", had before ? " + getFlag(buildPrefKey("burn", jid)));
        putFlag(buildPrefKey("burn", jid), true);

        if (notify) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "add");
            bundle.putString("jid", jid);

            setChangedAndNotifyObservers(bundle);
        }
    }

    public void addMute(String jid) {
        putFlag(buildPrefKey("mute", jid), true);
    }

    /**
     * A new ChatSession for the jid sends the notice. Observers hear of it only when sending
     * returned true and notify is set, and the send result is returned either way.
     */
    public boolean changeNotice(String jid, String notice, boolean notify) {

        ChatSession session = new ChatSession(jid);
        boolean result = session.sendNotice(notice);

        if (result && notify) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "changenotice");
            bundle.putString("jid", jid);
            bundle.putString("notice", notice);

            setChangedAndNotifyObservers(bundle);
        }

        return result;
    }

    public boolean isAutoTranslation(String jid) {
        // Read from NotificationEngine's preferences rather than the per-user chat file, with a
        // default of false.
        boolean autoTranslation = NotificationEngine.getInstance().getPrefs().getBoolean("auto_translation", false);
        return autoTranslation;
    }

    public boolean isBlocked(String jid) {
        return getFlag(buildPrefKey("block", jid));
    }

    public boolean isChatEngineActive() {
        return ChatEngine.isEngineActive();
    }

    public boolean isMuted(String jid) {
        return getFlag(buildPrefKey("mute", jid));
    }

    public boolean isBurn(String jid) {
        ChatSession.writeBurnLog("CHECK burn jid = " + jid + ", had before ? " + getFlag(buildPrefKey("burn", jid)));
        return getFlag(buildPrefKey("burn", jid));
    }

    public boolean isChatFeatureEnabled() {
        return ChatEngine.isFeatureEnabled();
    }

    public void refreshSettings() {
        String profileId = NotificationEngine.getInstance().getUserIdentity();
        AppLog.log ("CHAT_SETTING @refreshChatSettings mProfileId = " + this.profileId + ", loggedInId = " + profileId);
        // The file is reopened only when the identity differs, so repeated calls for the same user
        // keep the existing editor. On a switch, preferences and editor are replaced together; for
        // example, identity "u1" opens "u1_chat_pref".
        if (this.profileId == null || !this.profileId.equals(profileId)) {
            this.profileId = profileId;
            String prefName = String.format("%s_chat_pref", this.profileId);
            this.preferences = AppContext.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            this.preferencesEditor = this.preferences.edit();
        }
    }

    public void removeBlock(String jid) {
        putFlag(buildPrefKey("block", jid), false) ;
    }

    public boolean removeBurn(String jid, boolean notify) {
        ChatSession.writeBurnLog("REMOVE burn jid = " + jid + ", had before ? " + getFlag(buildPrefKey("burn", jid)));
        putFlag(buildPrefKey("burn", jid), false);

        // The flag is read back after the write and returned, so a removal that was stored returns
        // false.
        boolean removeResult = getFlag(buildPrefKey("burn", jid));
        if (notify) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "remove");
            bundle.putString("jid", jid);

            setChangedAndNotifyObservers(bundle);
        }

        return removeResult;
    }

    public void removeMute(String jid) {
        putFlag(buildPrefKey("mute", jid), false);
    }

    public boolean isChatEngineStopped() {
        return !(ChatEngine.isEngineStarted());
    }

    public void setAutoTranslation(String jid, boolean autoTranslation) {
        NotificationEngine.getInstance().getPrefs().putBoolean("auto_translation", autoTranslation, true);
    }

    public boolean isChatEngineRunning() {
        return ChatEngine.isEngineRunning();
    }
}
