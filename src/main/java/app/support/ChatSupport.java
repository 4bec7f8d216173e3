package app.support;

/** The chat screen's support helper: the screen holds one, and calls nothing on it. */
public class ChatSupport {
}
