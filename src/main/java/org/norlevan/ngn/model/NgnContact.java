/*
 * Models one contact: a Norlevan account, a phone-book entry, a Cug entry or an H.323/SIP
 * endpoint, and also a group node in a contact tree through treeElement. Observers registered
 * through ManagerBase are notified by the setters for display name, presence, status message and
 * avatar URL, but only when the value really changes. H.323 details are held as one raw JSON
 * string, and every H.323 getter parses that string again. Phone-book contacts come from
 * newPhoneContact, which also builds the number list and the sort index used for alphabetical
 * grouping.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;
import android.util.Size;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnApplication;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.media.camera.CameraUtils;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.CollectionUtils;
import org.norlevan.ngn.utils.ManagerBase;
import org.norlevan.ngn.utils.StringUtil;

import com.pelnerio.facepro.R;

public class NgnContact extends ManagerBase implements Serializable, Comparable<NgnContact> {
    public static final String H323_GROUP_NAME = "H.323/SIP";
    /**
     * Keys looked up in the JSON held in mH323Information. Each H.323 getter reads exactly one of
     * them.
     */
    public static final String H323_IP_ADDRESS = "ip";
    public static final String H323_E_164 = "e164";
    public static final String H323_ALIAS = "alias";
    public static final String GATEWAY_VIDEO_SIZE_VALUE = "gateway_video_size_value";
    public static final String H323_DISPLAY_NAME = "display_name";
    public static final String H323_SIP_URI = "sip_uri";
    public static final String GATEWAY_BANDWIDTH_VALUE = "snd_bw";
    public static final String CALL_BANDWIDTH_VALUE = "recv_bw";

    public enum Type {
        Norlevan,
        Phone,
        Cug,
        H323
    }

    private static final long serialVersionUID = 1L;

    private String userId;
    private Type mType;
    private String mDisplayName;
    private String accountName = "";
    private NgnPresenceStatus presence = NgnPresenceStatus.None;
    private String statusMessage = "";
    private String avatarRemoteUrl = "";

    private String email = "";
    private String title = "";
    private int priority = 0;

    private long phoneId;
    private String phoneNumber = "";
    private List<NgnPhoneNumber> mPhoneNumbers;

    private String groupId = "";
    private String groupName = "";
    /**
     * Holds one of TREE_LEAF, TREE_BRANCH or TREE_ROOT. isGroup and isGroupRoot read it, and
     * refineTreeElement turns server text into these values.
     */
    private int treeElement = NgnContact.TREE_LEAF;
    private boolean isSelected = false;
    private int groupUserCount = 0;
    private int subgroupUserCount = 0;

    public final static int TREE_LEAF = 0;
    public final static int TREE_BRANCH = 1;
    public final static int TREE_ROOT = 2;

    /**
     * Raw JSON text. An empty string makes every H.323 getter return "", and getGatewayVideoSize
     * return null.
     */
    private String mH323Information = "";
    private boolean canLoadAvatarUrl = false;
    /**
     * Becomes true on the first setCanLoadAvatarUrl call, so callers can tell "not yet checked"
     * apart from "checked and cannot load".
     */
    private boolean isCheckedAvatarUrl = false;

    /**
     * -1 means no color has been picked yet. getBackgroundColor fills it in the first time it is
     * asked.
     */
    private int bgColor = -1;
    private String sortIndex, avatarName;
    private boolean isSubContact;

    public NgnContact(String userId, String displayName) {
        // The user id is also passed as the formatted name, which the four-argument constructor
        // never stores.
        this(userId, userId, displayName, Type.Norlevan);
    }

    public NgnContact(String userId, String displayName, String groupName) {
        this(userId, displayName, groupName, Type.Norlevan);
    }

    @Override
    public int compareTo(NgnContact another) {
        // Ordering uses the user id alone, so two contacts with the same id compare as equal
        // whatever their names.
        return getUserId().compareTo(another.getUserId());
    }

    public NgnContact(String userId, String formatedName, String displayName, Type type) {
        this.userId = userId;
        // The notification pseudo-contact always gets its localized name from resources, and the
        // given display name is ignored.
        if (!"system_notification".equals(userId)) {
            this.mDisplayName = displayName;
        } else {
            this.mDisplayName = NgnApplication.getInstance().getString(R.string.str_system_notification);
        }
        this.mType = type;
        // Phone contacts keep the None presence. Every other type starts Offline.
        if (type != Type.Phone) {
            this.presence = NgnPresenceStatus.Offline;
        }

        if (mType == Type.H323) {
            setGroupName(H323_GROUP_NAME);
        }
    }

    /**
     * The JSON must be stored first, because getH323Id and getH323DisplayName read it. With empty
     * JSON both the user id and the display name end up "".
     */
    public NgnContact(String h323Information) {
        setH323Information(h323Information);
        setType(Type.H323);
        setUserId(getH323Id());
        setDisplayName(getH323DisplayName());
        setGroupName(H323_GROUP_NAME);
    }

    public NgnContact(String userId, String formatedName, String displayName, Type type, String avatarRemoteUrl) {
        this(userId, formatedName, displayName, type);
        this.avatarRemoteUrl = avatarRemoteUrl;
    }

    /**
     * displayName must be non-empty, since its first character becomes the sort index. A Chinese
     * first character maps to the first pinyin letter, and anything that ends up not a letter
     * becomes "#". The userId is empty, so hasNorlevanId is false.
     */
    public static NgnContact newPhoneContact(int formatName, String displayName, String photoUri) {
        // This constructor sets presence to Offline before mType is switched to Phone, so phone
        // contacts made here show Offline, not None.
        NgnContact contact = new NgnContact("", displayName);
        contact.mType = Type.Phone;
        contact.avatarRemoteUrl = photoUri;
        // Only contacts made here get a number list. addPhoneNumber adds to it, so it needs a
        // contact built by this method.
        contact.mPhoneNumbers = new ArrayList<>();
        String sortIndex = String.valueOf(displayName.charAt(0));
        if (StringUtil.startsWithChinese(sortIndex)) {
            String sortIndexPinyin = StringUtil.toPinyin(sortIndex);
            if (!sortIndexPinyin.isEmpty()) {
                sortIndex = "" + sortIndexPinyin.charAt(0);
            } else {
                sortIndex = "#";
            }
        }
        if (StringUtil.isLetters(sortIndex)) {
            sortIndex = sortIndex;
        } else {
            sortIndex = "#";
        }
        contact.sortIndex = sortIndex;
        return contact;
    }

    /**
     * Only in a customized project does one leading zero get removed: "0123" becomes "123", while
     * "00123" becomes "0123". Empty or null ids come back unchanged.
     */
    public static String getCustomizedUserId(String userId) {
        if (TextUtils.isEmpty(userId)
                || !NgnProject.isCustomizedProject()) {
            return userId;
        }
        if (userId.startsWith("0")) {
            return userId.substring(1);
        } else {
            return userId;
        }
    }


    /**
     * A numeric string is returned as its number, with no range check. Text such as "Root" or
     * "BRANCH" is matched ignoring case and gives 2 or 1. Anything else, including "-1", falls
     * through to 0, which is a leaf.
     */
    public static int refineTreeElement(String treeElement) {
        int element = -1;
        try {
            element = Integer.parseInt(treeElement);
        } catch (Exception e) {
        }
        if (element == -1) {
            String lowerCase = treeElement.toLowerCase();
            if (lowerCase.equals("root")) {
                element = 2;
            } else if (lowerCase.equals("branch")) {
                element = 1;
            } else {
                element = 0;
            }
        }

        return element;
    }

    public String getKey() {
        return getUserId();
    }

    public String getSipId() {
        return getUserId();
    }

    public boolean hasNorlevanId() {
        return !TextUtils.isEmpty(userId);
    }

    public void addPhoneNumber(NgnPhoneNumber.PhoneType type, String number, String tag) {
        NgnPhoneNumber phoneNumber = new NgnPhoneNumber(type, number, tag);
        if (type == NgnPhoneNumber.PhoneType.MOBILE) {
            // Mobile numbers go to the front and others to the end. The most recently added mobile
            // number is therefore listed first.
            mPhoneNumbers.add(0, phoneNumber);
        } else {
            mPhoneNumbers.add(phoneNumber);
        }
    }

    /**
     * Never returns 0: equal names give 1, so a contact is treated as greater than another with
     * the same name.
     */
    public int compareName(NgnContact ngnContact) {
        int result = getDisplayName().compareTo(ngnContact.getDisplayName());
        if (result == 0) {
            result = 1;
        }
        return result;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAvatarName() {
        // Initials are computed on first use and cached. An empty result is not cached, so it is
        // computed again on the next call.
        if (TextUtils.isEmpty(avatarName)) {
            avatarName = StringUtil.getContactInitials(this);
        }
        return avatarName;
    }

    public String getAvatarRemoteUrl() {
        return avatarRemoteUrl;
    }

    public int getBackgroundColor() {
        // A random color is drawn once per instance, so a contact keeps the same avatar background
        // for its lifetime.
        if (bgColor == -1) {
            bgColor = StringUtil.randomColor();
        }
        return bgColor;
    }

    public String getCallBandwidth() {
        // Returns "" when there is no H.323 JSON, the key is missing or the JSON cannot be parsed.
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(CALL_BANDWIDTH_VALUE, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getDisplayName() {
        // A null name reads as "". A name equal to the user id is shown in its customized form, so
        // with id and name both "0123" a customized project shows "123". Any other name is
        // returned as stored.
        return mDisplayName == null ? "" : mDisplayName.equals(userId) ? getCustomizedUserId(userId) : mDisplayName;
    }

    public String getGeneralInfo() {
        return getType().name() + ", is group ? " + isGroup() + ", " + getUserId() + "_" + getDisplayName() + "_" + getGroupId() + "_" + getGroupName();
    }

    public String getGatewayBandwidth() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(GATEWAY_BANDWIDTH_VALUE, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps the stored level to a resolution: 1 QCIF, 2 CIF, 3 VGA, 4 HD, 5 Full HD, 6 4K, 7 8K.
     * Returns null when there is no H.323 JSON or the JSON cannot be parsed.
     */
    public Size getGatewayVideoSize() {
        String gatewayVideoSizeValue = getGatewayVideoSizeValue();
        if (TextUtils.isEmpty(gatewayVideoSizeValue)) {
            return null;
        }
        // A value that is not a number, such as "hd", falls back to 4 and gives the HD size.
        int videoSizeValue = 4;
        try {
            videoSizeValue = Integer.parseInt(gatewayVideoSizeValue);
        } catch (Exception e) {
            //ignore
        }

        int width = 0;
        int height = 0;
        if (videoSizeValue == 1) {
            width = CameraUtils.VideoGraphicSize.QCIF.width;
            height = CameraUtils.VideoGraphicSize.QCIF.height;
        } else if (videoSizeValue == 2) {
            width = CameraUtils.VideoGraphicSize.CIF.width;
            height = CameraUtils.VideoGraphicSize.CIF.height;
        } else if (videoSizeValue == 3) {
            width = CameraUtils.VideoGraphicSize.VGA.width;
            height = CameraUtils.VideoGraphicSize.VGA.height;
        } else if (videoSizeValue == 4) {
            width = CameraUtils.VideoGraphicSize.HD.width;
            height = CameraUtils.VideoGraphicSize.HD.height;
        } else if (videoSizeValue == 5) {
            width = CameraUtils.VideoGraphicSize.FULLHD.width;
            height = CameraUtils.VideoGraphicSize.FULLHD.height;
        } else if (videoSizeValue == 6) {
            width = CameraUtils.VideoGraphicSize.V4K.width;
            height = CameraUtils.VideoGraphicSize.V4K.height;
        } else if (videoSizeValue == 7) {
            width = CameraUtils.VideoGraphicSize.V8K.width;
            height = CameraUtils.VideoGraphicSize.V8K.height;
        }
        // A level outside 1 to 7, for example 9, leaves both sizes at 0 and gives null.
        if (width != 0 && height != 0) {
            return new Size(width, height);
        }
        return null;
    }

    public String getGatewayVideoSizeValue() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            // A missing key defaults to "4", so valid JSON without a size still gives HD. Only
            // empty or unparseable JSON gives "".
            return jsonObject.optString(GATEWAY_VIDEO_SIZE_VALUE, "4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupUserCount() {
        return groupUserCount;
    }

    public String getH323Alias() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(H323_ALIAS, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getH323DisplayName() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(H323_DISPLAY_NAME, "");
        } catch (JSONException e) {
            // Unlike the other H.323 getters, unparseable JSON is rethrown unchecked here, so the
            // H.323 constructor fails on it instead of using a blank name.
            throw new RuntimeException(e);
        }
    }

    public String getH323E164() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(H323_E_164, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Picks the first available identity in this order: alias@ip when both exist, then ip, then
     * alias, then e164, then the SIP URI. Alias "room1" with ip "gw" gives "room1@gw".
     */
    public String getH323Id() {
        String alias = getH323Alias();
        String e164 = getH323E164();
        String ip = getH323IpAddress();
        String sipUri = getH323SipUri();

        String id;
        if (!TextUtils.isEmpty(alias) && !TextUtils.isEmpty(ip)) {
            id = alias + "@" + ip;
        } else if (!TextUtils.isEmpty(ip)) {
            id = ip;
        } else if (!TextUtils.isEmpty(alias)) {
            id = alias;
        } else if (!TextUtils.isEmpty(e164)) {
            id = e164;
        } else {
            id = sipUri;
        }
        return id;
    }

    public String getH323Information() {
        return mH323Information;
    }

    public String getH323IpAddress() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(H323_IP_ADDRESS, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getH323SipUri() {
        if (TextUtils.isEmpty(getH323Information())) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(getH323Information());
            return jsonObject.optString(H323_SIP_URI, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public long getPhoneId() {
        return phoneId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<NgnPhoneNumber> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public NgnPresenceStatus getPresence() {
        return presence;
    }

    public String getPrimaryNumber() {
        // Returns null when no number passes the primary-number filter.
        NgnPhoneNumber number = (NgnPhoneNumber) CollectionUtils.findFirst(mPhoneNumbers, new NgnPhoneNumber.PrimaryNumberFilter());
        return number != null ? number.getNumber() : null;
    }

    public int getPriority() {
        return priority;
    }

    public String getRegisterEmail() {
        return email;
    }

    public String getSortIndex() {
        // The stored index is kept as given and upper-cased only on read, so "a" is grouped under
        // "A".
        return sortIndex.toUpperCase();
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getSubgroupUserCount() {
        return subgroupUserCount;
    }

    public String getTitle() {
        return title;
    }

    public int getTreeElement() {
        return treeElement;
    }

    public Type getType() {
        return mType;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isCanLoadAvatarUrl() {
        return canLoadAvatarUrl;
    }

    public boolean isCheckedAvatarUrl() {
        return isCheckedAvatarUrl;
    }

    public boolean isGroup() {
        // Both root and branch nodes count as groups. Only leaves are individual contacts.
        return treeElement == TREE_ROOT || treeElement == TREE_BRANCH;
    }

    public boolean isGroupRoot() {
        return treeElement == TREE_ROOT;
    }

    /**
     * True only when a SIP URI is present together with at least one H.323 address: alias, E.164
     * or IP.
     */
    public boolean isIncludeSipAndH323Information() {
        return !TextUtils.isEmpty(getH323SipUri()) &&
                (!TextUtils.isEmpty(getH323Alias())
                        || !TextUtils.isEmpty(getH323E164())
                        || !TextUtils.isEmpty(getH323IpAddress()));
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isSubContact() {
        return isSubContact;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAvatarRemoteUrl(final String avatarRemoteUrl) {
        // Comparison is null-aware, so switching between null and a URL counts as a change and
        // notifies observers.
        if (!TextUtils.equals(avatarRemoteUrl, this.avatarRemoteUrl)) {
            this.avatarRemoteUrl = avatarRemoteUrl;
            super.setChangedAndNotifyObservers(this);
        }
    }

    public void setCanLoadAvatarUrl(boolean canLoadAvatarUrl) {
        // Records that the check has run, whatever its outcome.
        this.isCheckedAvatarUrl = true;
        this.canLoadAvatarUrl = canLoadAvatarUrl;
    }

    public void setDisplayName(String displayName) {
        // Null is stored as "", so getDisplayName never sees a null set through here.
        if (displayName == null) {
            displayName = "";
        }
        if (!displayName.equals(this.mDisplayName)) {
            this.mDisplayName = displayName;
            super.setChangedAndNotifyObservers(this);
        }
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupUserCount(int groupUserCount) {
        this.groupUserCount = groupUserCount;
    }

    public void setH323Information(String h323Information) {
        mH323Information = h323Information;
    }

    public void setPhoneId(long phoneId) {
        this.phoneId = phoneId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPresence(final NgnPresenceStatus presence) {
        // Observers hear about presence only when the status actually moves to a different value.
        if (presence != this.presence) {
            this.presence = presence;
            super.setChangedAndNotifyObservers(this);
        }
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public void setRegisterEmail(final String email) {
        this.email = email;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSortIndex(String sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setStatusMessage(final String msg) {
        // Setting the same message again is a no-op and sends no notification.
        if (!msg.equals(statusMessage)) {
            statusMessage = msg;
            super.setChangedAndNotifyObservers(this);
        }
    }

    public void setSubContact(boolean subContact) {
        isSubContact = subContact;
    }

    public void setSubgroupUserCount(int subgroupUserCount) {
        this.subgroupUserCount = subgroupUserCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No range check: values other than the TREE_* constants make isGroup false.
     */
    public void setTreeElement(int treeElement) {
        this.treeElement = treeElement;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
