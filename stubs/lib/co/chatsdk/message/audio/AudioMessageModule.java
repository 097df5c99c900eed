// Stand-in for the chat SDK's co.chatsdk.message.audio.AudioMessageModule (Chat SDK v4; not served): registers
// itself with the stand-in ChatSDK (co.omarhaj.core.session.ChatSDK).
package co.chatsdk.message.audio;

import co.omarhaj.core.session.ChatSDK;

public final class AudioMessageModule {
    private AudioMessageModule() {
    }

    public static void activate() {
        ChatSDK.activateModule("audio_message");
    }
}
