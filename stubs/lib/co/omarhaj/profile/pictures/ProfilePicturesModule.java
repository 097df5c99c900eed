// Stand-in for the chat SDK's co.omarhaj.profile.pictures.ProfilePicturesModule (Chat SDK v4 renamed; not served):
// registers itself with the stand-in ChatSDK.
package co.omarhaj.profile.pictures;

import co.omarhaj.core.session.ChatSDK;

public final class ProfilePicturesModule {
    private ProfilePicturesModule() {
    }

    public static void activate() {
        ChatSDK.activateModule("profile_pictures");
    }
}
