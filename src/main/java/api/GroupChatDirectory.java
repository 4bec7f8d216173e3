package api;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnDorvoRia;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.utils.HistoryNotifier;
import org.norlevan.ngn.utils.ObservableContactList;

/**
 * The history of calls and chats, with the group chats and meeting groups (implemented by
 * HistoryServiceImpl).
 */
public interface GroupChatDirectory {
    NgnGroupChat getGroupChat(String groupId);

    boolean addEvent(NgnHistoryEvent event, boolean save2db);

    NgnDorvoRia getDorvoRia(String groupId);

    boolean addMissedCall(NgnHistoryEvent event);

    boolean addEventAndSave(NgnHistoryEvent event);

    boolean addDorvoRia(NgnDorvoRia group);

    boolean addMeetingGroups(List<NgnDorvoRia> groups);

    void addGroupChat(NgnGroupChat groupChat);

    boolean deleteEvent(NgnHistoryEvent event);

    boolean updateTopCallEvent(NgnHistoryEvent event);

    boolean updateEvent(NgnHistoryEvent event);

    NgnHistoryEvent findEventByDbId(String key, long idDb);

    boolean deleteCallEvents(List<NgnHistoryEvent> eventList);

    boolean hasMissedCallWithSameCode(NgnHistoryEvent event);

    boolean updateDorvoRia(NgnDorvoRia group);

    void updateGroupChat(NgnGroupChat groupChat);

    Map updateDorvoRiaPriorities(List<NgnDorvoRia> groups);

    boolean clearCallHistory();

    boolean clearMeetingGroups(String status);

    boolean deleteChatHistory(String remoteParty);

    void deleteGroupChat(String chatId);

    NgnDorvoRia deleteDorvoRia(String groupId);

    int replaceDisplayName(String identity, String newDisplayName);

    boolean load();

    boolean stop();

    ObservableContactList getDorvoRiaCache();

    HistoryNotifier getCallEventsMap();

    HistoryNotifier getChatEventsMap();

    boolean isLoaded();

    boolean isLoading();

    List<NgnGroupChat> getGroupChats();

    List<NgnDorvoRia> getMeetingGroups();

    // The names the history's other users call for the members above.

    HistoryNotifier getHistoryNotifier();

    HistoryNotifier getNotifier();

    HistoryNotifier getMapCallHistory();

    HistoryNotifier getIndex();

    NgnHistoryEvent findEvent(String key, long idDb);

    void saveEvents(List<NgnHistoryEvent> events);

    boolean deleteEventsByParty(String remoteParty);

    boolean clear();

    NgnGroupChat findGroupChat(String groupId);

    void saveGroupChat(NgnGroupChat groupChat);

    boolean add(NgnDorvoRia group);

    boolean addAll(List<NgnDorvoRia> groups);

    NgnDorvoRia get(String groupId);

    List<NgnDorvoRia> getAll();

    NgnDorvoRia remove(String groupId);

    boolean removeWithStatus(String status);

    boolean update(NgnDorvoRia group);

    void saveHistoryEvent(NgnHistoryEvent event);

    void removeGroupChat(String chatId);

    List<NgnGroupChat> listGroupChats();
}
