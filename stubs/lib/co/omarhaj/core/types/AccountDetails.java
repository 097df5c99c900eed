// Stand-in for the chat SDK's co.omarhaj.core.types.AccountDetails (Chat SDK v4 renamed; not served): what a
// sign-in (Type.Username) or a registration (Type.Register) is made with.
package co.omarhaj.core.types;

import java.util.HashMap;
import java.util.Map;

public final class AccountDetails {
    public enum Type {
        Username,
        Register
    }

    public Type type;
    public String username;
    public String password;
    public final Map<String, String> meta = new HashMap<>();

    public static AccountDetails username(String username, String password) {
        AccountDetails d = new AccountDetails();
        d.type = Type.Username;
        d.username = username;
        d.password = password;
        return d;
    }

    /** A value for the new user's profile (e.g. "name"), used on registration. */
    public void setMetaValue(String key, String value) {
        meta.put(key, value);
    }
}
