/*
 * Stores one signed-in user's call history, chat messages, contacts, group chats and DorvoRia
 * groups in a SQLite file for that user, and phone contacts in a LocalContact.db file that all
 * users share. getInstance keeps one cached object per session user name. The constructor opens
 * both databases, which may run HistoryDbHelper.onUpgrade, and only then checks the flag that the
 * upgrade may set to re-encrypt stored rows. Writers turn model objects into ContentValues through
 * the ToValues helpers, encrypting identity and content columns with the shared AesCipher. Readers
 * rebuild objects from cursors by fixed column positions. Lookups on encrypted columns compare
 * stored ciphertext, so they find rows only when encrypt gives the same output for the same input.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.utils.ConfigDefaults;

import app.engine.SessionManager;
import storage.AesCipher;

public class ChatDatabase {

    /**
     * Cached object returned by getInstance. It is replaced whenever the current session user name
     * differs from its userId.
     */
    static ChatDatabase instance;
    private HistoryDbHelper historyHelper;
    private ContactDbHelper contactHelper;
    /**
     * Handle to the per-user history file. Every history, chat, contact and group method uses it,
     * and openDatabases assigns it only after getWritableDatabase returns.
     */
    private SQLiteDatabase writableDb;
    /**
     * Handle to LocalContact.db. It is read only through queryTable with isWriteable false, and
     * isLocalOpen guards it.
     */
    private SQLiteDatabase localContactDb;
    /**
     * Session user name this object was built for. It names the history file, and getInstance
     * compares it with the session to decide whether to rebuild.
     */
    String userId;
    /**
     * One cipher object encrypts values on every write path and decrypts them on every read path.
     * Stored rows can only be read back by the same cipher setup.
     */
    private AesCipher cipher;
    boolean released = false;
    /**
     * Becomes true only when onUpgrade sees a file older than version 13. The constructor reads it
     * once, after both databases are open.
     */
    private boolean migrationNeeded = false;

    // NorlevanHistoryTbl column indexes
    final int HISTORY_ID = 0;
    /**
     * Positions in NorlevanHistoryTbl rows fetched with all columns. They follow the CREATE order,
     * with _id at 0. HISTORY_ID is also used for _id when cursorToSmsEvent reads IMHistoryTbl.
     */
    final int HISTORY_MEDIA_TYPE = 1;
    final int HISTORY_REMOTE_PARTY = 2;
    final int HISTORY_DISPLAY_NAME = 3;
    final int HISTORY_STATUS_TYPE = 4;
    final int HISTORY_START_TIME = 5;
    final int HISTORY_END_TIME = 6;

    // IMHistoryTbl column indexes
    final int IM_REMOTE_PARTY = 2;
    /**
     * Positions in IMHistoryTbl rows fetched with all columns. Position 1 is media_type, the same
     * as in NorlevanHistoryTbl. From 15 onward these positions match the order in which onUpgrade
     * appends columns with ALTER, so upgraded and fresh files read alike. A new column must go
     * last in both onCreate and a new upgrade step, and take the next index here.
     */
    final int IM_DISPLAY_NAME = 3;
    final int IM_STATUS_TYPE = 4;
    final int IM_START_TIME = 5;
    final int IM_UNIQUE_ID = 6;
    final int IM_SENDER = 7;
    final int IM_CONTENT = 8;
    final int IM_TYPE = 9;
    final int IM_LOCAL_PATH = 10;
    final int IM_REMOTE_URL = 11;
    final int IM_INFO = 12;
    final int IM_SEEN = 13;
    final int IM_END_TIME = 14;
    final int IM_FILE_NAME = 15;
    final int IM_FILE_SIZE = 16;
    final int IM_FILE_MIME = 17;
    final int IM_IMAGE_THUMNAIL = 18;
    final int IM_IMAGE_DIMENSION = 19;
    final int IM_BURNING = 20;
    final int IM_HAS_OPENED = 21;
    final int IM_IMAGE_THUMBNAIL_REMOTE = 22;
    final int IM_PATH_URL = 23;
    final int IM_VIEWER_URL = 24;
    final int IM_CHANNEL_ID = 25;
    final int IM_CONTENT_VI = 26;
    final int IM_CONTENT_KO = 27;
    final int IM_CONTENT_CN = 28;
    final int IM_CONTENT_TW = 29;
    final int IM_CONTENT_EN = 30;
    final int IM_PRIVATE = 31;
    final int IM_PRIVATE_STATE = 32;
    final int IM_PRIVATE_TYPE = 33;

    // NorlevanContactTbl column indexes
    final int CONTACT_USER_ID = 1;
    /**
     * Positions in NorlevanContactTbl, with _id at 0. h323Info at 15 is also where the ALTER in
     * onUpgrade appends it on files from version 8 onward.
     */
    final int CONTACT_USER_NAME = 2;
    final int CONTACT_USER_EMAIL = 3;
    final int CONTACT_LOCAL_AVATAR = 4;
    final int CONTACT_REMOTE_AVATAR = 5;
    final int CONTACT_USER_TYPE = 6;
    final int CONTACT_USER_GROUP = 7;
    final int CONTACT_USER_GID = 8;
    final int CONTACT_ELEMENT = 9;
    final int CONTACT_PRIORITY = 10;
    final int CONTACT_TITLE = 11;
    final int CONTACT_GROUP_USER_COUNT = 12;
    final int CONTACT_SUBGROUP_USER_COUNT = 13;
    final int CONTACT_ACCOUNT_NAME = 14;
    final int CONTACT_H323_INFO = 15;

    // PhoneContactTbl column indexes
    final int PHONE_USER_ID = 1;
    /**
     * Positions in PhoneContactTbl, with _id at 0, in its CREATE order.
     */
    final int PHONE_USER_NAME = 2;
    final int PHONE_LOCAL_AVATAR = 3;
    final int PHONE_SORT_INDEX = 4;
    final int PHONE_HAS_USED_NORLEVAN = 5;
    final int PHONE_NUMBER = 6;

    // GroupChatTbl column indexes
    final int GROUP_MEETING_ID = 1;
    /**
     * Positions in GroupChatTbl, whose key column id sits at 0. On files from version 11 onward,
     * mode, endMeetingTime, meetingRoomPermission and targetReceiver are appended by ALTER in this
     * same order, so the indexes hold for both fresh and upgraded files.
     */
    final int GROUP_MEETING_NAME = 2;
    final int GROUP_CREATOR_ID = 3;
    final int GROUP_CREATED_TIME = 4;
    final int GROUP_AVATAR = 5;
    final int GROUP_MEMBERS = 6;
    final int GROUP_MODE = 7;
    final int GROUP_END_MEETING_TIME = 8;
    final int GROUP_ROOM_PERMISSION = 9;
    final int GROUP_TARGET_RECEIVER = 10;


    private ChatDatabase(Context context, String username) {
        userId = username;
        cipher = new AesCipher();
        // Each user name gets its own file, so a session user u1 reads and writes u1.db. A user
        // switch in getInstance therefore shows a different set of history and contacts.
        historyHelper = new HistoryDbHelper(context, userId + ".db");
        contactHelper = new ContactDbHelper(context, "LocalContact.db");
        // This must run before the flag check. getWritableDatabase is what runs onUpgrade, and
        // onUpgrade is the only place that sets migrationNeeded to true.
        openDatabases();
        if (migrationNeeded) {
            // The re-encryption runs on the already upgraded tables through writableDb, which was
            // only just assigned by openDatabases.
            reencodeAll();
        }

    }

    private NgnGroupChat toGroupChat(Cursor cursor) {
        final String id = cursor.getString(GROUP_MEETING_ID);
        final String name = cursor.getString(GROUP_MEETING_NAME);
        final String creatorId = cursor.getString(GROUP_CREATOR_ID);
        final long createdTime = cursor.getLong(GROUP_CREATED_TIME);
        final String avatar = cursor.getString(GROUP_AVATAR);
        final String members = cursor.getString(GROUP_MEMBERS);
        final int mode = cursor.getInt(GROUP_MODE);
        final long endMeetingTime = cursor.getLong(GROUP_END_MEETING_TIME);
        final int roomPermission = cursor.getInt(GROUP_ROOM_PERMISSION);
        final String receiverId = cursor.getString(GROUP_TARGET_RECEIVER);
        final NgnGroupChat group = new NgnGroupChat(id);
        group.setAvatar(avatar);
        group.setCreatedTime(createdTime);
        group.setCreatorId(creatorId);
        group.setMembers(members);
        group.setName(name);
        group.setMode(mode);
        group.setEndMeetingTime(endMeetingTime);
        group.setRoomPermission(roomPermission);
        group.setReceiverId(receiverId);
        return group;
    }

    /**
     * Reads DorvoRiaTbl by fixed positions 1 to 7, which follow the order in its CREATE
     * statement. The status column added by ALTER in old upgrades also lands at 7. createdTime is
     * normalised to milliseconds here.
     */
    private NgnDorvoRia toDorvoRia(Cursor cursor) {
        final String id = cursor.getString(1);
        final String name = cursor.getString(2);
        final String creatorId = cursor.getString(3);
        final long createdTime = cursor.getLong(4);
        final String avatar = cursor.getString(5);
        final String members = cursor.getString(6);
        final String status = cursor.getString(7);
        final NgnDorvoRia group = new NgnDorvoRia(id);
        group.setAvatar(avatar);
        group.setCreatedTime(toMillis(createdTime));
        group.setCreatorId(creatorId);
        group.setMembers(members);
        group.setName(name);
        group.setStatus(status);
        return group;
    }

    /**
     * A stored 1,500,000,000 is below the threshold, so it is taken as seconds and becomes
     * 1,500,000,000,000. A stored 1,500,000,000,000 is already at or above the threshold and is
     * returned unchanged.
     */
    private static long toMillis(long timeToSanity) {
        // values below 1e12 are taken as seconds
        if (timeToSanity < 1E12F) {
            return timeToSanity * 1000L;
        }
        return timeToSanity;
    }

    /**
     * The method is static and takes the target object because it is called from the inner
     * HistoryDbHelper with ChatDatabase.this. The flag therefore lands on the object whose
     * constructor is still running.
     */
    static void setMigrationNeeded(ChatDatabase instance, boolean needed) {
        instance.migrationNeeded = needed;
    }

    /**
     * Encrypts the key, display name, e-mail, group id, account name and H323 text. Group name,
     * type, remote avatar URL, tree element and counters stay in plain text, which is why WHERE
     * clauses on userGroup and userType pass raw values. userLocalAvatar is always written as
     * empty text.
     */
    private ContentValues contactToValues(NgnContact contact) {
        ContentValues args = new ContentValues();
        args.put("userID", cipher.encrypt(contact.getKey()));
        args.put("userName", cipher.encrypt(contact.getDisplayName()));
        args.put("userGroup", contact.getGroupName());
        args.put("userType", contact.getType().name());
        args.put("userEmail", cipher.encrypt(contact.getRegisterEmail()));
        args.put("userLocalAvatar", "");
        args.put("userRemoteAvatar", contact.getAvatarRemoteUrl());
        args.put("userGid", cipher.encrypt(contact.getGroupId()));
        args.put("element", String.valueOf(contact.getTreeElement()));
        args.put("priority", contact.getPriority());
        args.put("title", contact.getTitle());
        args.put("groupUserCount", contact.getGroupUserCount());
        args.put("subGroupUserCount", contact.getSubgroupUserCount());
        args.put("accountName", cipher.encrypt(contact.getAccountName()));
        // h323Info is put only when present. An update then leaves any existing stored value
        // untouched, and an insert leaves the column null.
        if (contact.getH323Information() != null) {
            args.put("h323Info", cipher.encrypt(contact.getH323Information().toString()));
        }
        return args;
    }

    /**
     * Reads the user name from the current session on every call. When there is no cached object,
     * or its userId differs, a new one is built; that opens the user's file and may run the
     * upgrade and re-encryption before returning.
     */
    public static ChatDatabase getInstance() {
        Context context = NgnApplication.getContext();
        String username = SessionManager.getInstance().getSession().getUserName();

        if ((instance == null) || (!instance.getUserId().equals(username))) {
            instance = new ChatDatabase(context, username);
        }
        return instance;
    }

    /**
     * Returns null when the history database is closed and an empty list when GroupChatTbl has no
     * rows, so callers can tell the two cases apart. The cursor is closed on both branches.
     */
    public List loadGroupChats() {
        if (!isWritableOpen()) return null;
        List<NgnGroupChat> groups = new ArrayList<NgnGroupChat>();
        Cursor cursor = writableDb.rawQuery("select * from GroupChatTbl", null);
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                groups.add(toGroupChat(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return groups;
    }

    /**
     * Dispatches on the value at position 1, which is media_type in both history tables, so rows
     * from either table can be passed in. That value is an NgnMediaType ordinal, and one outside
     * the enum range throws ArrayIndexOutOfBoundsException.
     */
    public NgnHistoryEvent cursorToHistoryEvent(Cursor cursor) {
        final NgnMediaType mediaType = NgnMediaType.values()[cursor.getInt(HISTORY_MEDIA_TYPE)];

        // Chat rows have the longer IMHistoryTbl layout, so they are read with the IM_ positions.
        if (mediaType == NgnMediaType.Chat) {
            return cursorToSmsEvent(cursor);
        }
        final long eventId = cursor.getLong(HISTORY_ID);
        // Both values are decrypted because historyToValues encrypts remote_party and
        // display_name.
        final String remoteParty = cipher.decrypt(cursor.getString(HISTORY_REMOTE_PARTY));
        final String displayName = cipher.decrypt(cursor.getString(HISTORY_DISPLAY_NAME));
        // Status and media type are stored as ordinals. Reordering or inserting constants in those
        // enums would change the meaning of rows already on disk.
        final NgnHistoryEvent.StatusType status = NgnHistoryEvent.StatusType.values()[cursor.getInt(HISTORY_STATUS_TYPE)];
        final long start = cursor.getLong(HISTORY_START_TIME);
        final long end = cursor.getLong(HISTORY_END_TIME);

        final NgnHistoryEvent ev = new NgnHistoryEvent(mediaType, remoteParty);
        ev.setStatus(status);
        ev.setDBId(eventId);
        ev.setDisplayName(displayName);
        ev.setStartTime(start);
        ev.setEndTime(end);
        return ev;
    }

    /**
     * Reads an IMHistoryTbl row. Only remote party, sender, content and remote URL are decrypted,
     * which matches the columns imEventToValues encrypts; display name and the other columns are
     * stored in plain text.
     */
    public NgnHistorySMSEvent cursorToSmsEvent(Cursor cursor) {
        final long eventId = cursor.getLong(HISTORY_ID);
        final String remoteParty = cipher.decrypt(cursor.getString(IM_REMOTE_PARTY));
        final String displayName = cursor.getString(IM_DISPLAY_NAME);
        final NgnHistoryEvent.StatusType status = NgnHistoryEvent.StatusType.values()[cursor.getInt(IM_STATUS_TYPE)];
        final long start = cursor.getLong(IM_START_TIME);
        final String messageId = cursor.getString(IM_UNIQUE_ID);
        final String sender = cipher.decrypt(cursor.getString(IM_SENDER));
        final String content = cipher.decrypt(cursor.getString(IM_CONTENT));
        final int mime = cursor.getInt(IM_TYPE);
        final String local = cursor.getString(IM_LOCAL_PATH);
        final String remote = cipher.decrypt(cursor.getString(IM_REMOTE_URL));
        final String info = cursor.getString(IM_INFO);
        // im_seen and im_has_opened hold booleans that ContentValues stores as 1 or 0, so any
        // non-zero value reads as true.
        final boolean seen = cursor.getShort(IM_SEEN) != 0;
        final long end = cursor.getLong(IM_END_TIME);
        final String fileName = cursor.getString(IM_FILE_NAME);
        final String fileSize = cursor.getString(IM_FILE_SIZE);
        final String fileMime = cursor.getString(IM_FILE_MIME);
        final String imageThumnail = cursor.getString(IM_IMAGE_THUMNAIL);
        final String imageDimension = cursor.getString(IM_IMAGE_DIMENSION);
        final int burning = cursor.getInt(IM_BURNING);
        final boolean hasOpened = cursor.getShort(IM_HAS_OPENED) != 0;
        final String thumnailRemote = cursor.getString(IM_IMAGE_THUMBNAIL_REMOTE);
        final String pathUrl = cursor.getString(IM_PATH_URL);
        final String viewerUrl = cursor.getString(IM_VIEWER_URL);
        final String channelId = cursor.getString(IM_CHANNEL_ID);
        final String contentVi = cursor.getString(IM_CONTENT_VI);
        final String contentKo = cursor.getString(IM_CONTENT_KO);
        final String contentCn = cursor.getString(IM_CONTENT_CN);
        final String contentTw = cursor.getString(IM_CONTENT_TW);
        final String contentEn = cursor.getString(IM_CONTENT_EN);
        final String privateTargetId = cursor.getString(IM_PRIVATE);
        final String privateState = cursor.getString(IM_PRIVATE_STATE);
        final String privateType = cursor.getString(IM_PRIVATE_TYPE);

        final NgnHistorySMSEvent ev = new NgnHistorySMSEvent(remoteParty, status);
        ev.setDBId(eventId);
        ev.setDisplayName(displayName);
        ev.setStartTime(start);
        ev.setEndTime(end);

        ev.setUniqueId(messageId);
        ev.setSender(sender);
        ev.setContent(content);
        ev.setImType(mime);
        ev.setLocalPath(local);
        ev.setRemoteUrl(remote);
        ev.setInfo(info);
        ev.setSeen(seen);
        ev.setImageThumbnail(imageThumnail);

        ev.setFileName(fileName);
        // im_file_size is a text column and must hold decimal digits, or parseLong throws
        // NumberFormatException out of this method. Null or empty text leaves the event's file
        // size unset.
        if (!TextUtils.isEmpty(fileSize)) {
            ev.setFileSize(Long.parseLong(fileSize));
        }
        ev.setFileMime(fileMime);
        // Dimension and remote thumbnail are set only when non-empty. Rows written before those
        // columns were added by ALTER hold null there and keep the event's own defaults.
        if (!TextUtils.isEmpty(imageDimension)) {
            ev.setImageDimension(imageDimension);
        }
        ev.setBurningDelay(burning);
        ev.setOpened(hasOpened);
        if (!TextUtils.isEmpty(thumnailRemote)) {
            ev.setImageThumbnailRemote(thumnailRemote);
        }
        ev.setPathUrl(pathUrl);
        ev.setViewerUrl(viewerUrl);
        ev.setChannelId(channelId);
        ev.setContentVi(contentVi);
        ev.setContentKo(contentKo);
        ev.setContentCn(contentCn);
        ev.setContentTw(contentTw);
        ev.setContentEn(contentEn);
        ev.setPrivateTargetId(privateTargetId);
        ev.setPrivateState(privateState);
        ev.setPrivateType(privateType);
        return ev;
    }

    public List loadMeetingGroups() {
        if (!isWritableOpen()) return null;
        List<NgnDorvoRia> groups = new ArrayList<NgnDorvoRia>();
        Cursor cursor = writableDb.rawQuery("select * from DorvoRiaTbl", null);
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                groups.add(toDorvoRia(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return groups;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns -7 when the database is closed. Otherwise it returns SQLiteDatabase.insert's row id,
     * which is -1 if the insert fails. The table has no unique constraint, so inserting the same
     * contact twice gives two rows.
     */
    public long insertContact(NgnContact contact) {
        if (!isWritableOpen()) return -7;
        ContentValues args = contactToValues(contact);
        return writableDb.insert("NorlevanContactTbl", null, args);
    }

    /**
     * Returns the list size, not the number of rows stored, because a failed insert returns -1
     * without stopping the loop. All inserts share one transaction, which commits when
     * endTransaction follows setTransactionSuccessful. The list is locked while it is iterated, so
     * code that synchronizes on the same list cannot change it midway. Elements must be
     * NgnContact.
     */
    public long insertContacts(List contacts) {
        if (!isWritableOpen()) return -1;
        long count = 0;
        count = contacts.size();
        writableDb.beginTransaction();

        synchronized (contacts) {
            Iterator<NgnContact> it = contacts.iterator();
            while (it.hasNext()) {
                NgnContact contact = it.next();
                ContentValues args = contactToValues(contact);
                writableDb.insert("NorlevanContactTbl", null, args);
            }
        }
        writableDb.setTransactionSuccessful();
        writableDb.endTransaction();

        return count;
    }

    /**
     * Returns -1 both for a closed database and for a failed insert, so the two cases look the
     * same to callers.
     */
    public long insertGroupChat(NgnGroupChat group) {
        if (!isWritableOpen()) return -1;

        ContentValues args = groupChatToValues(group);
        return writableDb.insert("GroupChatTbl", null, args);
    }

    /**
     * Chat events are routed before the open check, so insertImHistoryEvent applies its own check
     * and return code. The row id is written back into the event, so later updates and deletes
     * match it by _id instead of by field values.
     */
    public long insertHistoryEvent(NgnHistoryEvent e) {
        if (e.getMediaType() == NgnMediaType.Chat) {
            return insertImHistoryEvent((NgnHistorySMSEvent) e);
        }
        if (!isWritableOpen()) return -7;

        ContentValues args = historyToValues(e);

        long rowId = writableDb.insert("NorlevanHistoryTbl", null, args);
        e.setDBId(rowId);
        return rowId;
    }
    /**
     * Writes the row built by imEventToValues and stores the returned id on the event. After a
     * failed insert that id is -1, which makes later updates and deletes of this event use the
     * remote party, status and start time match.
     */
    public long insertImHistoryEvent(NgnHistorySMSEvent e) {
        if (!isWritableOpen()) return -7;

        Log.e("mydb", "@insertIMHistoryEvent: " + e.getMessageInDetails());
        ContentValues args = imEventToValues(e);

        long rowId = writableDb.insert("IMHistoryTbl", null, args);
        e.setDBId(rowId);
        Log.e("mydb", "@insertIMHistoryEvent return " + rowId+" with e="+e.getMessageInDetails());
        return rowId;
    }

    /**
     * Same pattern as insertContacts for DorvoRiaTbl: one transaction for all rows, the list
     * locked while iterated, and the list size returned whatever the individual inserts return.
     */
    public long insertMeetingGroups(List groups) {
        if (!isWritableOpen()) return -1;
        long count = groups.size();
        writableDb.beginTransaction();
        synchronized (groups) {
            Iterator<NgnDorvoRia> it = groups.iterator();
            while (it.hasNext()) {
                NgnDorvoRia group = it.next();
                ContentValues args = dorvoRiaToValues(group);
                writableDb.insert("DorvoRiaTbl", null, args);
            }
        }
        writableDb.setTransactionSuccessful();
        writableDb.endTransaction();
        return count;
    }

    /**
     * Inserts one DorvoRiaTbl row and returns its row id, or -1 when the database is closed or the
     * insert fails.
     */
    public long insertDorvoRia(NgnDorvoRia group) {
        if (!isWritableOpen()) return -1;

        ContentValues args = dorvoRiaToValues(group);
        return writableDb.insert("DorvoRiaTbl", null, args);
    }

    /**
     * Guard used by most public methods. It is false when writableDb is not assigned or the handle
     * is closed.
     */
    public boolean isWritableOpen() {
        return (writableDb != null) && writableDb.isOpen();
    }

    public boolean isLocalOpen() {
        return (localContactDb != null) && localContactDb.isOpen();
    }

    /**
     * getWritableDatabase creates each file if needed and runs onCreate, onUpgrade or onDowngrade.
     * The first call after an app update is therefore where schema migration happens, and it
     * blocks until that finishes.
     */
    public void openDatabases() {
        writableDb = historyHelper.getWritableDatabase();
        localContactDb = contactHelper.getWritableDatabase();
    }

    /**
     * Matches by encrypted key plus plain type name, so a contact with the same key but another
     * type is left alone. Returns the number of rows changed, or 0 when none match.
     */
    public int updateContact(NgnContact contact) {
        if (!isWritableOpen()) return -1;
        ContentValues args = contactToValues(contact);
        String where = "userID =?  and " + "userType =?";
        String[] whereArgs = new String[]{cipher.encrypt(contact.getKey()), contact.getType().name()};
        return writableDb.update("NorlevanContactTbl", args, where, whereArgs);
    }

    /**
     * Moves every row with this key to the new group, whatever its type. A null key returns -1
     * before anything is encrypted.
     */
    public int updateContactGroup(String userId, String newGroupName) {
        if (!isWritableOpen()) return -1;
        if (userId == null) return -1;
        ContentValues args = new ContentValues();
        args.put("userGroup", newGroupName);
        String where = "userID =?";
        String[] whereArgs = new String[]{cipher.encrypt(userId)};
        return writableDb.update("NorlevanContactTbl", args, where, whereArgs);
    }

    /**
     * Matches by the plain meetingID and rewrites every column of each matching row from the group
     * object.
     */
    public int updateGroupChat(NgnGroupChat group) {
        if (!isWritableOpen()) return -1;
        ContentValues args = groupChatToValues(group);
        String where = "meetingID = ?";
        String[] whereArgs = new String[]{group.getId()};
        return writableDb.update("GroupChatTbl", args, where, whereArgs);
    }

    /**
     * Only userGroup is compared, so contacts of every type in the old group are renamed. Plain
     * comparison works because contactToValues stores group names unencrypted.
     */
    public int renameContactGroup(String oldGroupName, String newGroupName) {
        if (!isWritableOpen()) return -1;
        ContentValues args = new ContentValues();
        args.put("userGroup", newGroupName);
        String where = "userGroup =?";
        String[] whereArgs = new String[]{oldGroupName};
        return writableDb.update("NorlevanContactTbl", args, where, whereArgs);
    }

    /**
     * With a database id of 0 or more, the event is matched by _id. With a negative id, for
     * example -1 after a failed insert, it is matched by encrypted remote party plus media type
     * ordinal, status ordinal and start time. In that case every row sharing those four values is
     * updated.
     */
    public int updateHistoryEvent(NgnHistoryEvent e) {
        Log.e("mydb", "@@@updateHistoryEvent");

        if (e.getMediaType() == NgnMediaType.Chat) {
            return updateImHistoryEvent((NgnHistorySMSEvent) e);
        }
        if (!isWritableOpen()) return -1;

        ContentValues args = historyToValues(e);
        String where;
        String[] whereArgs;
        if (e.getDBId() < 0) {
            where = "remote_party =? and " + "media_type =? and " + "status_type =? and " + "start_time =? ";
            whereArgs = new String[]{cipher.encrypt(e.getRemoteParty()), String.valueOf(e.getMediaType().ordinal()), String.valueOf(e.getStatus().ordinal()), String.valueOf(e.getStartTime())};
        } else {
            where = "_id =?";
            whereArgs = new String[]{String.valueOf(e.getDBId())};
        }
        return writableDb.update("NorlevanHistoryTbl", args, where, whereArgs);
    }

    /**
     * The fallback match uses remote party, status and start time without media type, because
     * imEventToValues stores the same media type for these events. All columns except _id are
     * overwritten.
     */
    public int updateImHistoryEvent(NgnHistorySMSEvent e) {
        if (!isWritableOpen()) return -1;
        Log.e("mydb", "@updateIMHistoryEvent with e= " + e.getMessageInDetails());
        ContentValues args = imEventToValues(e);
        String where;
        String[] whereArgs;
        if (e.getDBId() < 0) {
            where = "remote_party =? and " + "status_type =? and " + "start_time =? ";
            whereArgs = new String[]{cipher.encrypt(e.getRemoteParty()), String.valueOf(e.getStatus().ordinal()), String.valueOf(e.getStartTime())};
        } else {
            where = "_id =?";
            whereArgs = new String[]{String.valueOf(e.getDBId())};
        }
        Log.e("mydb", "@updateIMHistoryEvent: whereClause=" + where + ", whereArgs=" + whereArgs);
        return writableDb.update("IMHistoryTbl", args, where, whereArgs);
    }

    /**
     * Matches DorvoRiaTbl rows by plain meetingID and returns the number of rows changed.
     */
    public int updateDorvoRia(NgnDorvoRia group) {
        if (!isWritableOpen()) return -1;
        ContentValues args = dorvoRiaToValues(group);
        String where = "meetingID = ?";
        String[] whereArgs = new String[]{group.getId()};
        return writableDb.update("DorvoRiaTbl", args, where, whereArgs);
    }

    /**
     * Reads the five identity columns as stored and writes each back through cipher.encrypt, keyed
     * by _id. It runs when onUpgrade flagged a file older than 13, turning those columns into the
     * form cursorToContact decrypts. Each run encrypts whatever text is stored, so a second run
     * would leave values that one decrypt cannot restore. Nothing happens when queryTable returns
     * null.
     */
    public void reencodeContacts() {
        Cursor cursor = queryTable("NorlevanContactTbl", new String[]{"_id", "userID", "userName", "userEmail", "userGid", "accountName"}, true);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String sql = "UPDATE NorlevanContactTbl SET userID=?,userName=?,userEmail=?,userGid=?,accountName=? "
                            + "WHERE _id=?";
                    writableDb.execSQL(sql, new Object[]{cipher.encrypt(cursor.getString(1)),
                            cipher.encrypt(cursor.getString(2)),
                            cipher.encrypt(cursor.getString(3)),
                            cipher.encrypt(cursor.getString(4)),
                            cipher.encrypt(cursor.getString(5)),
                            cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

    }

    /**
     * Converts remote_party and display_name, the same pair historyToValues encrypts and
     * cursorToHistoryEvent decrypts.
     */
    public void reencodeHistory() {
        Cursor cursor = queryTable("NorlevanHistoryTbl", new String[]{"_id", "remote_party", "display_name"}, true);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String sql = "UPDATE NorlevanHistoryTbl SET remote_party=?,display_name=? "
                            + "WHERE _id=?";
                    writableDb.execSQL(sql, new Object[]{cipher.encrypt(cursor.getString(1)),
                            cipher.encrypt(cursor.getString(2)),
                            cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Removes every call history row. IMHistoryTbl and the contact and group tables are left
     * untouched.
     */
    public int clearHistory() {
        if (!isWritableOpen()) return -1;
        return writableDb.delete("NorlevanHistoryTbl", null, null);
    }
    /**
     * Converts remote party, sender, content and remote URL, the set cursorToSmsEvent decrypts.
     * Translated content and file columns stay as they are.
     */
    public void reencodeImHistory() {
        Cursor cursor = queryTable("IMHistoryTbl",
                new String[]{"_id", "remote_party", "im_sender", "im_content", "im_remote_url"}, true);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String sql = "UPDATE IMHistoryTbl SET remote_party=?,im_sender=?,im_content=?,im_remote_url=? "
                            + "WHERE _id=?";
                    writableDb.execSQL(sql, new Object[]{cipher.encrypt(cursor.getString(1)),
                            cipher.encrypt(cursor.getString(2)),
                            cipher.encrypt(cursor.getString(3)),
                            cipher.encrypt(cursor.getString(4)),
                            cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * status is plain text. Rows in files upgraded at version 10 or 11 received the ALTER default
     * value for it.
     */
    public int deleteMeetingGroupsByStatus(String status) {
        if (!isWritableOpen()) return -1;

        String where = "status = ?";
        String[] whereArgs = new String[]{status};
        return writableDb.delete("DorvoRiaTbl", where, whereArgs);
    }


    /**
     * Called by the constructor only when migrationNeeded is set. Each step converts its own
     * table, so their order does not matter.
     */
    public void reencodeAll() {
        reencodeContacts();
        reencodeHistory();
        reencodeImHistory();
        // Thêm vào khi bổ sung DB
    }


    public void release() {
    }

    // removes every contact whose type is not H323
    public int deleteH323Contacts() {
        if (!isWritableOpen()) return -1;
        // The NOT IN list holds one bound value, the H323 type name, so Norlevan and all other
        // typed rows are removed. A row with a null userType does not satisfy NOT IN and stays.
        String whereX = "userType not in (?) ";
        String[] wherePattern = new String[]{NgnContact.Type.H323.name()};
        int deletedX = writableDb.delete("NorlevanContactTbl", whereX, wherePattern);
        return deletedX;
    }

    /**
     * Matches encrypted key and plain group name together, so the same contact listed under
     * another group stays.
     */
    public int deleteContact(NgnContact contact) {
        if (!isWritableOpen()) return -1;
        String where = "userID =? and " + "userGroup =? ";
        String[] whereArgs = new String[]{cipher.encrypt(contact.getKey()), contact.getGroupName()};
        return writableDb.delete("NorlevanContactTbl", where, whereArgs);
    }

    /**
     * Returns -1 for a null or empty array. Otherwise it returns the total rows removed across all
     * ids, limited to Norlevan contacts.
     */
    public int deleteNorlevanContacts(String[] userIds) {
        // The open check comes before the empty check, so a closed database and an empty array
        // both return -1. For example, ids a and b with one stored Norlevan row each return 2, and
        // an id with no match adds 0.
        if (!isWritableOpen()) return -1;
        int rows = 0;
        if ((userIds == null) || (userIds.length == 0)) return -1;
        String where = "userID =? and " + "userType =? ";
        for (int i = 0; i < userIds.length; i++) {
            String[] whereArgs = new String[]{cipher.encrypt(userIds[i]), NgnContact.Type.Norlevan.name()};
            rows += writableDb.delete("NorlevanContactTbl", where, whereArgs);
        }
        return rows;
    }

    /**
     * Deletes GroupChatTbl rows by plain meetingID and returns SQLiteDatabase.delete's result.
     */
    public int deleteGroupChat(String groupChatId) {
        if (!isWritableOpen()) return -1;
        String where = "meetingID = ?";
        String[] whereArgs = new String[]{groupChatId};
        return writableDb.delete("GroupChatTbl", where, whereArgs);
    }

    /**
     * Each delete called inside joins the one transaction started here, so the batch commits
     * together at endTransaction. Chat elements are deleted from IMHistoryTbl, and the return
     * value adds up all per-event results.
     */
    public int deleteHistoryEvents(List events) {
        if (!isWritableOpen()) return -1;
        int count = 0;
        writableDb.beginTransaction();

        synchronized (events) {
            Iterator<NgnHistoryEvent> it = events.iterator();
            while (it.hasNext()) {
                NgnHistoryEvent he = it.next();
                count += deleteHistoryEvent(he);
            }
        }
        writableDb.setTransactionSuccessful();
        writableDb.endTransaction();
        return count;
    }
    /**
     * Uses the same matching as updateHistoryEvent: _id when the event has a database id,
     * otherwise encrypted remote party with media type, status and start time, which can match
     * several rows.
     */
    public int deleteHistoryEvent(NgnHistoryEvent e) {
        if (e.getMediaType() == NgnMediaType.Chat) {
            return deleteImHistoryEvent((NgnHistorySMSEvent) e);
        }
        if (!isWritableOpen()) return -1;
        String where;
        String[] whereArgs;
        if (e.getDBId() < 0) {
            where = "remote_party =? and " + "media_type =? and " + "status_type =? and " + "start_time =? ";
            whereArgs = new String[]{cipher.encrypt(e.getRemoteParty()), String.valueOf(e.getMediaType().ordinal()), String.valueOf(e.getStatus().ordinal()), String.valueOf(e.getStartTime())};
        } else {
            where = "_id =?";
            whereArgs = new String[]{String.valueOf(e.getDBId())};
        }
        return writableDb.delete("NorlevanHistoryTbl", where, whereArgs);
    }

    /**
     * Removes every IM row whose stored remote party equals the encrypted argument, whatever its
     * status or time.
     */
    public int deleteImHistoryByRemote(String remote) {
        if (!isWritableOpen()) return -1;
        String where;
        String[] whereArgs;
        where = "remote_party =?";
        whereArgs = new String[]{cipher.encrypt(remote)};
        return writableDb.delete("IMHistoryTbl", where, whereArgs);
    }

    /**
     * Uses _id when known, otherwise remote party, status and start time, as in
     * updateImHistoryEvent.
     */
    public int deleteImHistoryEvent(NgnHistorySMSEvent e) {
        if (!isWritableOpen()) return -1;
        String where;
        String[] whereArgs;
        if (e.getDBId() < 0) {
            where = "remote_party =? and " + "status_type =? and " + "start_time =? ";
            whereArgs = new String[]{cipher.encrypt(e.getRemoteParty()), String.valueOf(e.getStatus().ordinal()), String.valueOf(e.getStartTime())};
        } else {
            where = "_id =?";
            whereArgs = new String[]{String.valueOf(e.getDBId())};
        }
        return writableDb.delete("IMHistoryTbl", where, whereArgs);
    }

    /**
     * Deletes DorvoRiaTbl rows by plain meetingID.
     */
    public int deleteDorvoRia(String meetingId) {
        if (!isWritableOpen()) return -1;
        String where = "meetingID = ?";
        String[] whereArgs = new String[]{meetingId};
        return writableDb.delete("DorvoRiaTbl", where, whereArgs);
    }


    /**
     * Returns all columns in table order, so the HISTORY_ positions and cursorToHistoryEvent
     * apply. The caller owns the cursor and must close it. Returns null when the database is
     * closed.
     */
    public Cursor queryHistory() {
        if (isWritableOpen()) {
            return writableDb.query("NorlevanHistoryTbl", null, null, null, null, null, null);
        } else {
            return null;
        }
    }

    /**
     * Returns all columns in IMHistoryTbl order, so cursorToSmsEvent can read each row. The caller
     * must close the cursor.
     */
    public Cursor queryImHistory() {
        if (isWritableOpen()) {
            return writableDb.query("IMHistoryTbl", null, null, null, null, null, null);
        } else {
            return null;
        }
    }

    /**
     * isWriteable picks which file is queried, not an access mode: true queries the user's history
     * file, false queries LocalContact.db. Returns null when the chosen database is closed, which
     * the reencode methods treat as nothing to do.
     */
    public Cursor queryTable(String tableName, String[] columnsName, boolean isWriteable) {
        if (isWriteable) {
            if (isWritableOpen()) {
                return writableDb.query(tableName, columnsName, null, null, null, null, null);
            } else {
                return null;
            }
        } else {
            if (isLocalOpen()) {
                return localContactDb.query(tableName, columnsName, null, null, null, null, null);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Each distinct group name of Norlevan contacts is returned once.
     */
    public Cursor queryContactGroups() {
        // Returns one userGroup column per row with no ordering, since no orderBy is given.
        if (!isWritableOpen()) return null;
        String[] colums = new String[]{"userGroup"};
        String selection = "userType =? ";
        String[] selectionArgs = new String[]{NgnContact.Type.Norlevan.name()};
        String groupBy = "userGroup";
        return writableDb.query("NorlevanContactTbl", colums, selection, selectionArgs, groupBy, null, null);
    }

    /**
     * Returns all columns in table order, sorted by plain group name, so cursorToContact can read
     * each row.
     */
    public Cursor queryNorlevanContacts() {
        if (!isWritableOpen()) return null;
        String where = "userType =? ";
        String[] wherePattern = new String[]{NgnContact.Type.Norlevan.name()};
        return writableDb.query("NorlevanContactTbl", null, where, wherePattern, null, null, "userGroup ASC");
    }

    /**
     * Returns every contact row of every type, with all columns, in no particular order.
     */
    public Cursor queryAllContacts() {
        if (isWritableOpen()) {
            return writableDb.query("NorlevanContactTbl", null, null, null, null, null, null);
        }

        return null;
    }

    /**
     * userType must hold an exact NgnContact.Type name, as contactToValues writes it with name().
     * Any other text makes valueOf throw IllegalArgumentException, and null throws as well. The
     * decrypted key is passed as both of the first two constructor arguments.
     */
    public NgnContact cursorToContact(Cursor cursor) {
        final String userId = cipher.decrypt(cursor.getString(CONTACT_USER_ID));
        final String userName = cipher.decrypt(cursor.getString(CONTACT_USER_NAME));
        final String userEmail = cipher.decrypt(cursor.getString(CONTACT_USER_EMAIL));
        final String userAvatarRemote = cursor.getString(CONTACT_REMOTE_AVATAR);
        final String userType = cursor.getString(CONTACT_USER_TYPE);
        final String groupName = cursor.getString(CONTACT_USER_GROUP);
        final String groupId = cipher.decrypt(cursor.getString(CONTACT_USER_GID));
        final String treeElement = cursor.getString(CONTACT_ELEMENT);
        final int priority = cursor.getInt(CONTACT_PRIORITY);
        final String title = cursor.getString(CONTACT_TITLE);
        final int groupUserCount = cursor.getInt(CONTACT_GROUP_USER_COUNT);
        final int subgroupUserCount = cursor.getInt(CONTACT_SUBGROUP_USER_COUNT);
        final String accountName = cipher.decrypt(cursor.getString(CONTACT_ACCOUNT_NAME));
        final String h323Info = cursor.getString(CONTACT_H323_INFO);

        NgnContact contact = new NgnContact(userId, userId, userName, NgnContact.Type.valueOf(userType), userAvatarRemote);
        contact.setRegisterEmail(userEmail);
        contact.setGroupName(groupName);
        contact.setGroupId(groupId);
        contact.setTreeElement(NgnContact.refineTreeElement(treeElement));
        contact.setPriority(priority);
        contact.setTitle(title);
        contact.setGroupUserCount(groupUserCount);
        contact.setSubgroupUserCount(subgroupUserCount);
        contact.setAccountName(accountName);
        // h323Info is decrypted only when non-empty. Rows without H323 data, or from before the
        // ALTER that added the column, hold null.
        if (!TextUtils.isEmpty(h323Info)) {
            contact.setH323Information(cipher.decrypt(h323Info));
        }
        return contact;
    }

    /**
     * Enums go in as ordinals, and remote party and display name are encrypted. _id is left out,
     * so the same values serve for insert and for update.
     */
    ContentValues historyToValues(NgnHistoryEvent e) {
        ContentValues args = new ContentValues();

        args.put("media_type", e.getMediaType().ordinal());
        args.put("remote_party", cipher.encrypt(e.getRemoteParty()));
        args.put("display_name", cipher.encrypt(e.getDisplayName()));
        args.put("status_type", e.getStatus().ordinal());
        args.put("start_time", e.getStartTime());
        args.put("end_time", e.getEndTime());
        return args;
    }

    /**
     * Every GroupChatTbl column is stored in plain text, including meetingID, which update and
     * delete match on.
     */
    ContentValues groupChatToValues(NgnGroupChat group) {
        ContentValues args = new ContentValues();
        args.put("meetingID", group.getId());
        args.put("meetingName", group.getName());
        args.put("creatorId", group.getCreatorId());
        args.put("createdTime", group.getCreatedTime());
        args.put("avatar", group.getAvatar());
        args.put("members", group.getMembers());
        args.put("mode", group.getMode());
        args.put("endMeetingTime", group.getEndMeetingTime());
        args.put("meetingRoomPermission", group.getRoomPermission());
        args.put("targetReceiver", group.getReceiverId());
        return args;
    }

    /**
     * Encrypts remote party, sender, content and remote URL, and stores booleans as 1 or 0. Every
     * column except _id is put, so an update replaces the whole stored message, including
     * translations and file fields.
     */
    ContentValues imEventToValues(NgnHistorySMSEvent e) {
        ContentValues args = new ContentValues();
        args.put("media_type", e.getMediaType().ordinal());
        args.put("remote_party", cipher.encrypt(e.getRemoteParty()));
        args.put("display_name", e.getDisplayName());
        args.put("status_type", e.getStatus().ordinal());
        args.put("start_time", e.getStartTime());
        args.put("end_time", e.getEndTime());
        args.put("im_unique_id", e.getUniqueId());
        args.put("im_sender", cipher.encrypt(e.getSender()));
        args.put("im_content", cipher.encrypt(e.getContent()));
        args.put("im_type", e.getImType());
        args.put("im_local_path", e.getLocalPath());
        args.put("im_remote_url", cipher.encrypt(e.getRemoteUrl()));
        args.put("im_info", e.getInfo());
        args.put("im_seen", e.isSeen());
        args.put("burning", e.getBurningDelay());
        args.put("im_image_thumnail", e.getImageThumbnail());
        args.put("im_file_name", e.getFileName());
        args.put("im_file_size", e.getFileSize());
        args.put("im_file_mime", e.getFileMime());
        args.put("im_image_dimension", e.getImageDimension());
        args.put("im_has_opened", e.hasOpened());
        args.put("im_image_thumbnail_remote", e.getImageThumbnailRemote());
        args.put("im_path_url", e.getPathUrl());
        args.put("im_viewer_url", e.getViewerUrl());
        args.put("im_channel_id", e.getChannelId());
        args.put("im_content_translated_vi", e.getContentVi());
        args.put("im_content_translated_ko", e.getContentKo());
        args.put("im_content_translated_cn", e.getContentCn());
        args.put("im_content_translated_tw", e.getContentTw());
        args.put("im_content_translated_en", e.getContentEn());
        args.put("im_private", e.getPrivateTargetId());
        args.put("im_private_state", e.getPrivateState());
        args.put("im_private_type", e.getPrivateType());
        return args;
    }

    /**
     * createdTime is written as the object holds it; toMillis on read accepts either seconds or
     * milliseconds.
     */
    ContentValues dorvoRiaToValues(NgnDorvoRia group) {
        ContentValues args = new ContentValues();
        args.put("meetingID", group.getId());
        args.put("meetingName", group.getName());
        args.put("creatorId", group.getCreatorId());
        args.put("createdTime", group.getCreatedTime());
        args.put("avatar", group.getAvatar());
        args.put("members", group.getMembers());
        args.put("status", group.getStatus());
        return args;
    }

    /**
     * The helper is an inner class, not a static one, so onUpgrade can reach the enclosing object
     * through ChatDatabase.this. Its schema version is 30: older files go through onUpgrade and
     * newer ones through onDowngrade.
     */
    private class HistoryDbHelper extends SQLiteOpenHelper {
        public HistoryDbHelper(Context context, String name) {
            super(context, name, null, 30);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Opening a file from a higher schema version drops all five tables and recreates them
            // empty, so stored history, messages, contacts and groups are lost.
            db.execSQL("DROP TABLE IF EXISTS NorlevanContactTbl");
            db.execSQL("DROP TABLE IF EXISTS NorlevanHistoryTbl");
            db.execSQL("DROP TABLE IF EXISTS IMHistoryTbl");
            db.execSQL("DROP TABLE IF EXISTS DorvoRiaTbl");
            db.execSQL("DROP TABLE IF EXISTS GroupChatTbl");

            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets onUpgrade call this for files older than 10, creating only
            // missing tables and leaving existing ones with their old columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS NorlevanHistoryTbl ( " +
                    "_id integer primary key autoincrement, " +
                    "media_type tinyint not null, " + // 1
                    "remote_party varchar not null, " + // 2
                    "display_name varchar not null, " + // 3
                    "status_type tinyint not null, " + // 4
                    "start_time bigint not null, " +  // 5
                    "end_time bigint" +  // 6
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS IMHistoryTbl ( " +
                    "_id integer primary key autoincrement, " +
                    "media_type tinyint not null, " +       // 1
                    "remote_party varchar not null, " +     // 2
                    "display_name varchar not null, " +     // 3
                    "status_type tinyint not null, " +      // 4
                    "start_time bigint not null, " +        // 5
                    "im_unique_id varchar not null, " +     // 6
                    "im_sender varchar not null, " +        // 7
                    "im_content varchar not null, " +       // 8
                    "im_type tinyint not null, " +          // 9
                    "im_local_path varchar, " +             // 10
                    "im_remote_url varchar, " +             // 11
                    "im_info varchar, " +                   // 12
                    "im_seen bool, " +                      // 13
                    "end_time bigint, " +                   // 14
                    "im_file_name varchar, " +              //15
                    "im_file_size varchar, " +              //16
                    "im_file_mime varchar, " +              //17
                    "im_image_thumnail varchar, " +         //18
                    "im_image_dimension varchar, " +        //19
                    "burning integer default -1," +         //20
                    "im_has_opened bool default false, " +   //21
                    "im_image_thumbnail_remote varchar, " +   //22
                    "im_path_url varchar, " +               //23
                    "im_viewer_url varchar, " +             //24
                    "im_channel_id varchar, " +            //25
                    "im_content_translated_vi varchar, " +  //26
                    "im_content_translated_ko varchar, " +  //27
                    "im_content_translated_cn varchar, " +  //28
                    "im_content_translated_tw varchar, " +  //29
                    "im_content_translated_en varchar, " +   //30
                    "im_private varchar, " +                //31
                    "im_private_state varchar, " +            //32
                    "im_private_type varchar " +              //33
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS NorlevanContactTbl ( " +
                    "_id integer primary key autoincrement, " +
                    "userID text(64) not null, " +        // 1
                    "userName text(64) not null, " +      // 2
                    "userEmail text(64), " +              // 3
                    "userLocalAvatar text(192), " +       // 4
                    "userRemoteAvatar text(192), " +      // 5
                    "userType text(16), " +               // 6
                    "userGroup text(64), " +              // 7
                    "userGid varchar, " +                 // 8
                    "element text(10), " +                // 9
                    "priority int, " +                    // 10
                    "title text(64), " +                  // 11
                    "groupUserCount int, " +              // 12
                    "subGroupUserCount int, " +           // 13
                    "accountName text(64), " +            // 14
                    "h323Info varchar " +                // 15
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS DorvoRiaTbl ( " +
                    "id integer primary key autoincrement, " +
                    "meetingID varchar not null, " +
                    "meetingName varchar not null, " +
                    "creatorId varchar not null, " +
                    "createdTime bigint not null, " +
                    "avatar varchar, " +
                    "members varchar not null, " +
                    "status varchar" +
                    ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS GroupChatTbl ( " +
                    "id integer primary key autoincrement, " +
                    "meetingID varchar not null, " +
                    "meetingName varchar not null, " +
                    "creatorId varchar not null, " +
                    "createdTime bigint not null, " +
                    "avatar varchar, " +
                    "members varchar not null, " +
                    "mode integer default 0, "+
                    "endMeetingTime integer default 0, "+
                    "meetingRoomPermission integer default 3, "+
                    "targetReceiver varchar " +
                    ");");



            // Queries IMHistoryTbl only to log its column count and names, which shows whether a
            // fresh file lines up with the IM_ positions.
            Cursor te = db.query("IMHistoryTbl", null, null, null, null, null, null);
            if (te != null) {
                int cc = te.getColumnCount();
                String colNames = "";
                for (int i = 0; i < cc; i++) {
                    colNames+=te.getColumnName(i)+",";
                }
                Log.e("mydb","ON_CREATE Column count="+cc+", columns = "+colNames);
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step is an independent if tested against oldVersion, so a file several versions
            // behind runs every step whose range covers it, in the order written. For example, a
            // file at version 20 skips everything before the endMeetingTime step. It then runs
            // that step and each later step up to the h323Info ALTER.
            if (oldVersion < 8) {
                // The contact table is dropped here, and the step for versions below 10 then
                // recreates it with every current column, h323Info included.
                db.execSQL ("DROP TABLE IF EXISTS NorlevanContactTbl");
            }
            if (oldVersion < 10) {
                // Creates any table missing from a file older than 10 with its current full
                // definition.
                onCreate(db);
            }
            if (oldVersion < 11) {
                // The table is created with every current column, which is why each later
                // GroupChatTbl ALTER is limited to oldVersion 11 and up, where the table already
                // existed with fewer columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS GroupChatTbl ( " +
                        "id integer primary key autoincrement, " +
                        "meetingID varchar not null, " +
                        "meetingName varchar not null, " +
                        "creatorId varchar not null, " +
                        "createdTime bigint not null, " +
                        "avatar varchar, " +
                        "members varchar not null, " +
                        "mode integer default 0, "+
                        "endMeetingTime integer default 0, "+
                        "meetingRoomPermission integer default 3, "+
                        "targetReceiver varchar " +
                        ");");
            }
            if (oldVersion == 11 || oldVersion == 10) {
                // The status column is added only for files at version 10 or 11. A failure is
                // printed and the remaining steps still run.
                try {
                    db.execSQL("alter table DorvoRiaTbl add status varchar  default 'created_ok'" );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(oldVersion<13) {
                // This only sets the flag. The re-encryption needs writableDb, which is assigned
                // only after getWritableDatabase returns, so the constructor runs it later.
                setMigrationNeeded(ChatDatabase.this, true);
            }
            if(oldVersion<=13)
            {
                // Rows whose im_type is 10 get media_type 0, which cursorToHistoryEvent reads back
                // as the first NgnMediaType constant.
                ContentValues args=new ContentValues();
                args.put("media_type", 0);
                db.update("IMHistoryTbl",args,"im_type = ?",new String[] {"10"} );
            }
            if(oldVersion<=14){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_file_name varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_file_size varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_file_mime varchar ");
            }
            if(oldVersion>=11 && oldVersion<=15){
                db.execSQL("alter table GroupChatTbl add COLUMN mode integer default 0 ");
            }
            if(oldVersion<=16){
                // IM rows with im_type 8 are deleted, and the deleted count is recorded through
                // HistoryServiceImpl.logHistory.
                int nn= db.delete("IMHistoryTbl","im_type =?",new String[]{"8"});
                HistoryServiceImpl.logHistory("DB","DELETED IM rows = "+nn);
            }
            if(oldVersion<=17){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_image_thumnail varchar ");
            }
            if(oldVersion<=18){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_image_dimension varchar ");
            }
            if(oldVersion<=19){
                db.execSQL("alter table IMHistoryTbl add COLUMN burning integer default -1");
                        Log.e("mydb","ON UPGRADE old-version <= 19");
            }
            if(oldVersion>=11 && oldVersion<=20){
                db.execSQL("alter table GroupChatTbl add COLUMN endMeetingTime integer default 0 ");
            }
            if(oldVersion<=21){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_has_opened bool default false");
            }
            if(oldVersion<=22){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_image_thumbnail_remote varchar ");
            }
            if(oldVersion<=23){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_path_url varchar ");
            }
            if(oldVersion<=24){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_viewer_url varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_channel_id varchar ");
            }
            if(oldVersion<=25){
                db.execSQL("alter table IMHistoryTbl add COLUMN im_content_translated_vi varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_content_translated_ko varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_content_translated_cn varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_content_translated_tw varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_content_translated_en varchar ");
            }
            if(oldVersion<=26)
            {
                db.execSQL("alter table IMHistoryTbl add COLUMN im_private varchar ");
                // The GroupChatTbl columns are added only from version 11 up, because older files
                // received the table with these columns from the step for versions below 11.
                if (oldVersion >= 11) {
                    db.execSQL("alter table GroupChatTbl add COLUMN meetingRoomPermission integer default 3 ");
                    db.execSQL("alter table GroupChatTbl add COLUMN targetReceiver varchar ");
                }
            }
            if(oldVersion<=27)
            {
                db.execSQL("alter table IMHistoryTbl add COLUMN im_private_state varchar ");
                db.execSQL("alter table IMHistoryTbl add COLUMN im_private_type varchar ");
            }
            if(oldVersion<=28){
                // This step changes app configuration rather than the schema. It writes the
                // default screen-share mode through the session's configuration service, so it
                // relies on SessionManager being available while the database opens.
                SessionManager.getInstance().getConfigurationService().putValue("MISC_SCREENSHARE_MODE", ConfigDefaults.DEFAULT_SCREENSHARE_MODE, true);
            }
            if(oldVersion>=8 && oldVersion<=29){
                // Files older than 8 had the contact table recreated with h323Info already
                // present, so only versions 8 to 29 need this ALTER.
                db.execSQL("alter table NorlevanContactTbl add COLUMN h323Info varchar ");
            }
            // Logs the resulting IMHistoryTbl columns with the starting version, so a mismatch
            // with the IM_ positions shows in the log.
            Cursor te = db.query("IMHistoryTbl", null, null, null, null, null, null);
            if (te != null) {
                int cc = te.getColumnCount();
                String colNames = "";
                for (int i = 0; i < cc; i++) {
                    colNames+=te.getColumnName(i)+",";
                }
                Log.e("mydb","Column count="+cc+" oldVersion="+oldVersion+", columns = "+colNames);
            }
        }
    }

    /**
     * Manages LocalContact.db, shared across all users, at schema version 30.
     */
    private class ContactDbHelper extends SQLiteOpenHelper {
        public ContactDbHelper(Context context, String name) {
            super(context, name, null, 30);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade drops and recreates PhoneContactTbl, so the table starts empty.
            db.execSQL("DROP TABLE IF EXISTS PhoneContactTbl");
            onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS PhoneContactTbl ( " +
                    "_id integer primary key autoincrement, " +
                    "userID text(64) not null, " +       // 1
                    "userName text(64) not null, " +      // 2
                    "userLocalAvatar text(192), " +       // 3
                    "sortIndex text(1), " +               // 4
                    "hasUsedNorlevan int, " +               // 5
                    "phoneNumber text(64) " +             // 6
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade also drops and recreates PhoneContactTbl rather than altering it, so its
            // rows do not survive a version change and the table starts empty.
            db.execSQL("DROP TABLE IF EXISTS PhoneContactTbl");
            onCreate(db);
        }
    }
}
