/*
 * Binds the new-chat layout: a recipient field, as a TextInputLayout wrapping its EditText, above
 * a RecyclerView, each found by id once at inflation.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputLayout;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/sms_new_chat. */
public final class SmsNewChatBinding {
    private final ConstraintLayout root;
    public final TextInputLayout recipientLayout;
    public final EditText recipientInput;
    public final RecyclerView recyclerView;

    private SmsNewChatBinding(ConstraintLayout root) {
        this.root = root;
        recipientLayout = root.findViewById(R.id.recipient_layout);
        recipientInput = root.findViewById(R.id.recipient_input);
        recyclerView = root.findViewById(R.id.recycler_view);
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static SmsNewChatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // The cast requires the layout's root element to be a ConstraintLayout, and getRoot is
        // typed to match, so callers use its constraint API without casting.
        return new SmsNewChatBinding((ConstraintLayout) inflater.inflate(R.layout.sms_new_chat, parent, attach));
    }
}
