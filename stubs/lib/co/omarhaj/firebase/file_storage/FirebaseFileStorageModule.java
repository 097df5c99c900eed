// Stand-in for the chat SDK's co.omarhaj.firebase.file_storage.FirebaseFileStorageModule (Chat SDK v4 renamed; not
// served): registers itself with the stand-in ChatSDK.
package co.omarhaj.firebase.file_storage;

import co.omarhaj.core.session.ChatSDK;

public final class FirebaseFileStorageModule {
    private FirebaseFileStorageModule() {
    }

    public static void activate() {
        ChatSDK.activateModule("file_storage");
    }
}
