// Stand-in for the chat SDK's co.omarhaj.firebase.FirebaseNetworkAdapter (Chat SDK v4 renamed; not served; the
// real one talks to Firebase). It answers ChatSDK.auth(), core(), thread() and publicThread() from a chat store
// kept in memory per root path: accounts (e-mail and password), the signed-in account, public threads and their
// messages. Results come as RxJava 2 Completable/Single, computed on subscription.
package co.omarhaj.firebase;

import com.google.firebase.auth.FirebaseAuthInvalidUserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import co.omarhaj.core.dao.Message;
import co.omarhaj.core.dao.Thread;
import co.omarhaj.core.dao.User;
import co.omarhaj.core.interfaces.ThreadType;
import co.omarhaj.core.session.ChatSDK;
import co.omarhaj.core.session.Configuration;
import co.omarhaj.core.types.AccountDetails;
import io.reactivex.Completable;
import io.reactivex.Single;

public class FirebaseNetworkAdapter {
    private static final class Account {
        final String password;
        final User user;

        Account(String password, User user) {
            this.password = password;
            this.user = user;
        }
    }

    private static final class Store {
        final Map<String, Account> accounts = new HashMap<>();
        final Map<String, Thread> threads = new LinkedHashMap<>();
        Account signedIn;
    }

    private static final Map<String, Store> stores = new HashMap<>();
    private User currentUser;

    private static Store store() {
        synchronized (stores) {
            String root = ChatSDK.config().firebaseRootPath;
            Store s = stores.get(root);
            if (s == null) stores.put(root, s = new Store());
            return s;
        }
    }

    // ---- auth() ----

    /** True when this adapter signed a user in (since ChatSDK.initialize made it). */
    public boolean isAuthenticatedThisSession() {
        return currentUser != null;
    }

    /** True when an account is signed in to the chat store (it stays signed in until logout). */
    public boolean isAuthenticated() {
        Store s = store();
        synchronized (s) {
            return s.signedIn != null;
        }
    }

    /** Resumes the account signed in to the store; fails when there is none. */
    public Completable authenticate() {
        return Completable.fromAction(() -> {
            Store s = store();
            synchronized (s) {
                if (s.signedIn == null) throw new IllegalStateException("No user is signed in");
                currentUser = s.signedIn.user;
            }
        });
    }

    /**
     * Signs in (Type.Username: the account must exist, else FirebaseAuthInvalidUserException "ERROR_USER_NOT_FOUND",
     * and the password must match) or registers (Type.Register: a new account named by the "name" meta value).
     */
    public Completable authenticate(AccountDetails details) {
        return Completable.fromAction(() -> {
            if (details == null || details.username == null || details.password == null)
                throw new IllegalArgumentException("No account details");
            String email = details.username.trim().toLowerCase();
            Store s = store();
            synchronized (s) {
                Account account = s.accounts.get(email);
                if (details.type == AccountDetails.Type.Register) {
                    // A duplicate registration fails here with a plain IllegalStateException
                    // carrying the Firebase error code in its message; Firebase Auth reports an
                    // e-mail already in use as a FirebaseAuthUserCollisionException.
                    if (account != null) throw new IllegalStateException("ERROR_EMAIL_ALREADY_IN_USE: The email address is already in use by another account.");
                    account = new Account(details.password, new User(email, details.meta.get("name")));
                    s.accounts.put(email, account);
                } else if (account == null) {
                    throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
                } else if (!account.password.equals(details.password)) {
                    // A wrong password fails here with a plain IllegalArgumentException; Firebase
                    // Auth's e-mail sign-in reports it as a
                    // FirebaseAuthInvalidCredentialsException, so code that checks the exception
                    // type sees a different class.
                    throw new IllegalArgumentException("ERROR_WRONG_PASSWORD: The password is invalid.");
                }
                s.signedIn = account;
                currentUser = account.user;
            }
        });
    }

    public Completable logout() {
        return Completable.fromAction(() -> {
            Store s = store();
            synchronized (s) {
                s.signedIn = null;
                currentUser = null;
            }
        });
    }

    // ---- core() ----

    /** The signed-in user (null before sign-in). */
    public User currentUserModel() {
        return currentUser;
    }

    // ---- publicThread() ----

    /**
     * Makes a public thread named as given, with the given entity id or a new one (an existing id answers that
     * thread). Fails unless public room creation is enabled and a user is signed in. The stand-in keeps no thread
     * meta data or image.
     */
    public Single<Thread> createPublicThreadWithName(String name, String entityID, Map<String, Object> meta, String imageURL) {
        return Single.fromCallable(() -> {
            if (!ChatSDK.config().publicRoomCreationEnabled) throw new IllegalStateException("Public room creation is disabled");
            if (currentUser == null) throw new IllegalStateException("No user is signed in");
            String id = entityID != null ? entityID : UUID.randomUUID().toString();
            Store s = store();
            synchronized (s) {
                Thread thread = s.threads.get(id);
                if (thread == null) s.threads.put(id, thread = new Thread(id, name, ThreadType.Public, new Date()));
                return thread;
            }
        });
    }

    // ---- thread() ----

    /** The threads of this type, oldest first; public ones older than the configured lifetime are left out. */
    public List<Thread> getThreads(int type) {
        Configuration config = ChatSDK.config();
        long now = System.currentTimeMillis();
        List<Thread> list = new ArrayList<>();
        Store s = store();
        synchronized (s) {
            for (Thread t : s.threads.values()) {
                if (t.getType() != type) continue;
                boolean expired = type == ThreadType.Public && config.publicChatRoomLifetimeMinutes > 0
                        && now - t.getCreationDate().getTime() > config.publicChatRoomLifetimeMinutes * 60_000L;
                if (!expired) list.add(t);
            }
        }
        return list;
    }

    /** Adds a text message from the signed-in user to the thread. */
    public Completable sendMessageWithText(String text, Thread thread) {
        return Completable.fromAction(() -> {
            if (currentUser == null) throw new IllegalStateException("No user is signed in");
            thread.addMessage(new Message(currentUser, text, new Date()));
        });
    }
}
