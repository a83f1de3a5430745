/*
 * Binds the one-chat layout: a ScrollView holding the message RecyclerView, a progress view, and
 * the message input, a TextInputLayout with its EditText. All are found by id once at inflation.
 * progress is a plain View, so callers only show or hide it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputLayout;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/sms_one_chat. */
public final class SmsOneChatBinding {
    private final View root;
    public final ScrollView scrollView;
    public final RecyclerView messageList;
    public final View progress;
    public final TextInputLayout messageInput;
    public final EditText messageEdit;

    private SmsOneChatBinding(View root) {
        this.root = root;
        scrollView = root.findViewById(R.id.scroll_view);
        messageList = root.findViewById(R.id.message_list);
        progress = root.findViewById(R.id.progress);
        messageInput = root.findViewById(R.id.message_input);
        messageEdit = root.findViewById(R.id.message_edit);
    }

    public View getRoot() {
        return root;
    }

    public static SmsOneChatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SmsOneChatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // With attach true, LayoutInflater returns the parent, and getRoot is then that parent.
        return new SmsOneChatBinding(inflater.inflate(R.layout.sms_one_chat, parent, attach));
    }
}
