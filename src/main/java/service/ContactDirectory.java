package service;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.ObservableContactList;

/**
 * The contacts: the personal list, the company directory (CUG groups and members), the H323
 * devices and the phone's address book (implemented by ContactService).
 */
public interface ContactDirectory {
    boolean stop();

    ObservableContactList getObservablePersonalAndH323Contacts();

    ObservableContactList getPersonalContacts();

    List getMyContacts();

    ObservableContactList getH323Contacts();

    ObservableContactList getPhoneContacts();

    Map<String, List<NgnContact>> getCugGroups();

    Map<String, NgnContact> getCugContacts();

    Map<String, List<NgnContact>> getPhoneContactMap();

    Map<String, List<NgnContact>> getCugTree(NgnContact rootCug);

    List<NgnContact> getContactsByIdList(List contactIds);

    List<NgnContact> getContactsByIds(String[] contactIds);

    boolean updateDisplayName(String contactId, String name);

    boolean importPhoneContacts();

    boolean deleteH323Contact(String contactId);

    boolean addH323Contact(NgnContact c);

    List<String> getGroupNames();

    boolean updateContactGroupName(String groupId, String nameToUpdate);

    boolean renameGroup(String oldName, String newName);

    boolean addUserToGroup(String id, String group);

    NgnContact getContact(String cid);

    boolean load(boolean download);

    boolean addPendingContact(NgnContact c);

    boolean isInPersonalList(String cid);

    NgnContact getContactByUri(String uri);

    boolean deletePersonalContacts(String[] ids);

    boolean movePendingToPersonal(NgnContact c);

    boolean updatePresence(String cid, NgnPresenceStatus status, String note);

    // The names the contacts' other users call for the members above.

    NgnContact findContact(String idOrUri);

    NgnContact findContactById(String id);

    NgnContact getContactById(String id);

    NgnContact getContactByUserId(String id);

    NgnContact getContactByJid(String jid);

    boolean hasContact(String id);

    boolean containsContact(String id);

    boolean isFriend(String id);

    ObservableContactList getContactsObservable();

    ObservableContactList getContactList();

    List<NgnContact> getContactsByUserIds(List contactIds);

    List<NgnContact> getContactsForUserIds(List contactIds);

    Map<String, List<NgnContact>> getGroupedContactsOf(NgnContact group);

    Map<String, List<NgnContact>> getAllGroupedContacts();

    Map<String, NgnContact> getGroupsById();

    boolean reload(boolean download);

    /** Whether the contact is a device without a chat account (H.323/SIP), which takes no files. */
    boolean isRestricted(String id);

    /**
     * The list the contact screen follows besides the personal one: the H.323/SIP devices, shown
     * as their own group (reloads of the company directory notify through the personal list).
     */
    ObservableContactList getContactGroupsObservable();
}
