// Stand-in for the chat SDK's co.omarhaj.core.dao.Message (Chat SDK v4 renamed; not served): a text message of a
// thread.
package co.omarhaj.core.dao;

import java.util.Date;

public final class Message {
    private final User sender;
    private final String text;
    private final Date date;

    public Message(User sender, String text, Date date) {
        this.sender = sender;
        this.text = text;
        this.date = date;
    }

    public User getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}
