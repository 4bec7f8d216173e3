package com.pelnerio.norlevan.customview.dialer;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the dial screen's list: a contact, a call-history event, or something else, with the object it
 * stands for.
 */
public class DialItem {
    public enum Type { Contact, History, Unknown }

    private final Type type;
    private final Object data;

    public DialItem(Object data) {
        this.data = data;
        if (data instanceof NgnContact) {
            type = Type.Contact;
        } else if (data instanceof NgnHistoryEvent) {
            type = Type.History;
        } else {
            type = Type.Unknown;
        }
    }

    public Type getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /** Wraps each object of the list; a null list gives an empty one. */
    public static List<DialItem> fromList(List<?> objects) {
        List<DialItem> items = new ArrayList<>();
        if (objects != null) {
            for (Object o : objects) {
                items.add(new DialItem(o));
            }
        }
        return items;
    }
}
