// Stand-in for the chat SDK's co.omarhaj.ui.chat.ChatActivity (Chat SDK v4 renamed; not served): a plain chat
// screen built in code for the thread named by the "thread-entity-id" extra: the thread's name, its messages, an
// input and a send button. Messages go through the stand-in network adapter, which keeps them in memory.
package co.omarhaj.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.omarhaj.core.dao.Message;
import co.omarhaj.core.dao.Thread;
import co.omarhaj.core.interfaces.ThreadType;
import co.omarhaj.core.session.ChatSDK;
import io.reactivex.disposables.Disposable;

public class ChatActivity extends Activity {
    public static final String EXTRA_THREAD_ID = "thread-entity-id";

    private Thread thread;
    private ArrayAdapter<String> messages;
    private Disposable sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_THREAD_ID);
        try {
            for (Thread t : ChatSDK.thread().getThreads(ThreadType.Public)) if (t.getEntityID().equals(id)) thread = t;
        } catch (IllegalStateException notStarted) {
            // The SDK is not started in this process (e.g. opened from a push before the home screen signed in).
        }

        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(thread != null ? thread.getName() : "Chat room not found");
        root.addView(title);

        ListView list = new ListView(this);
        messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(messages);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        EditText input = new EditText(this);
        input.setHint("Message");
        Button send = new Button(this);
        send.setText("Send");
        input.setEnabled(thread != null);
        send.setEnabled(thread != null);
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            sending = ChatSDK.thread().sendMessageWithText(text, thread).subscribe(() -> {
                input.setText("");
                showMessages();
            }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
        });
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
        showMessages();
    }

    @Override
    protected void onDestroy() {
        if (sending != null) sending.dispose();
        super.onDestroy();
    }

    private void showMessages() {
        messages.clear();
        if (thread == null) return;
        for (Message m : thread.getMessages()) {
            String who = m.getSender().getName() != null ? m.getSender().getName() : m.getSender().getEmail();
            messages.add(DateFormat.format("HH:mm", m.getDate()) + "  " + who + ": " + m.getText());
        }
    }
}
