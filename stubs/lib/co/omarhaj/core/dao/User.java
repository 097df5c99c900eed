// Stand-in for the chat SDK's co.omarhaj.core.dao.User (Chat SDK v4 renamed; not served): a chat account's user.
package co.omarhaj.core.dao;

public final class User {
    private final String email;
    private String name;

    public User(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
