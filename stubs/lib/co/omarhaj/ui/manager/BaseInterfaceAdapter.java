// Stand-in for the chat SDK's co.omarhaj.ui.manager.BaseInterfaceAdapter (Chat SDK v4 renamed; not served): the
// SDK's screens, here only the plain stand-in ChatActivity.
package co.omarhaj.ui.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.omarhaj.ui.chat.ChatActivity;

public class BaseInterfaceAdapter {
    /** Opens the chat screen of the thread with this entity id. */
    public void startChatActivityForID(Context context, String threadEntityID) {
        Intent intent = new Intent(context, ChatActivity.class).putExtra(ChatActivity.EXTRA_THREAD_ID, threadEntityID);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
