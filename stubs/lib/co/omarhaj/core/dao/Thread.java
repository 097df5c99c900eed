// Stand-in for the chat SDK's co.omarhaj.core.dao.Thread (Chat SDK v4 renamed; not served): a chat room with its
// messages. Java, as the app reads name and entityID both as properties and through their getters.
package co.omarhaj.core.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class Thread {
    private final String entityID;
    private final String name;
    private final int type;
    private final Date creationDate;
    private final List<Message> messages = new ArrayList<>();

    public Thread(String entityID, String name, int type, Date creationDate) {
        this.entityID = entityID;
        this.name = name;
        this.type = type;
        this.creationDate = creationDate;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /** The messages, oldest first. */
    public synchronized List<Message> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    /** Stand-in internal: the network adapter adds a sent message here. */
    public synchronized void addMessage(Message message) {
        messages.add(message);
    }
}
