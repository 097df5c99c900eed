// Stand-in for the chat SDK's co.omarhaj.core.session.ChatSDK (Chat SDK v4 renamed; not served). Its network
// adapter (co.omarhaj.firebase.FirebaseNetworkAdapter) keeps accounts, sign-in and public threads in memory, and
// its interface adapter (co.omarhaj.ui.manager.BaseInterfaceAdapter) opens the plain stand-in ChatActivity.
package co.omarhaj.core.session;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

import co.omarhaj.firebase.FirebaseNetworkAdapter;
import co.omarhaj.ui.manager.BaseInterfaceAdapter;

public final class ChatSDK {
    private static ChatSDK shared;
    private static final Set<String> modules = new LinkedHashSet<>();

    private final Context context;
    private final Configuration config;
    private final FirebaseNetworkAdapter network;
    private final BaseInterfaceAdapter ui;

    private ChatSDK(Context context, Configuration config, FirebaseNetworkAdapter network, BaseInterfaceAdapter ui) {
        this.context = context;
        this.config = config;
        this.network = network;
        this.ui = ui;
    }

    /**
     * Starts the SDK with the given adapters. Initialising again with the same root path keeps the running adapters
     * (and so this session's sign-in); another root path starts afresh.
     */
    public static synchronized void initialize(Context context, Configuration config,
                                               Class<? extends FirebaseNetworkAdapter> networkAdapter,
                                               Class<? extends BaseInterfaceAdapter> interfaceAdapter) {
        if (context == null) throw new IllegalArgumentException("ChatSDK.initialize: context is null");
        if (shared != null && shared.config.firebaseRootPath.equals(config.firebaseRootPath)
                && networkAdapter.isInstance(shared.network) && interfaceAdapter.isInstance(shared.ui)) {
            shared = new ChatSDK(context.getApplicationContext(), config, shared.network, shared.ui);
            return;
        }
        try {
            shared = new ChatSDK(context.getApplicationContext(), config,
                    networkAdapter.getDeclaredConstructor().newInstance(), interfaceAdapter.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("ChatSDK.initialize: cannot make the adapters", e);
        }
    }

    public static ChatSDK shared() {
        if (shared == null) throw new IllegalStateException("ChatSDK is not initialized");
        return shared;
    }

    public Context context() {
        return context;
    }

    public static Configuration config() {
        return shared().config;
    }

    public static FirebaseNetworkAdapter auth() {
        return shared().network;
    }

    public static FirebaseNetworkAdapter core() {
        return shared().network;
    }

    public static FirebaseNetworkAdapter thread() {
        return shared().network;
    }

    public static FirebaseNetworkAdapter publicThread() {
        return shared().network;
    }

    public static BaseInterfaceAdapter ui() {
        return shared().ui;
    }

    public static void logError(Throwable t) {
        Log.e("ChatSDK", String.valueOf(t), t);
    }

    /** Stand-in internal: the modules' activate() records them here (the stand-in's chat screen has text messages only). */
    public static synchronized void activateModule(String name) {
        modules.add(name);
    }
}
