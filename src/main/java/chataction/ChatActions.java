package chataction;

/**
 * The actions of the chat screen's attachment panel (ChatActionMenu): each tap hands one to the
 * screen's ChatActionListener, which acts on its id (12 camera, 13 gallery, 15 voice, 16 location,
 * 17 file, 18 file chooser, 19 contact card, 20 add contact, 21 call, 22 group, 23 schedule).
 */
public class ChatActions {

    public static class Action {
        public int actionId;
    }
}
