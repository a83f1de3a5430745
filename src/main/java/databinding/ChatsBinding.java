/*
 * Binds the chat list layout, whose root is a ScrollView holding the RecyclerView of chats; the
 * list is found by id once at inflation.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import androidx.recyclerview.widget.RecyclerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/chats. */
public final class ChatsBinding {
    private final ScrollView root;
    public final RecyclerView list;

    private ChatsBinding(ScrollView root) {
        this.root = root;
        list = root.findViewById(R.id.list);
    }

    public ScrollView getRoot() {
        return root;
    }

    public static ChatsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ChatsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // The cast requires the layout's root element to be a ScrollView.
        return new ChatsBinding((ScrollView) inflater.inflate(R.layout.chats, parent, attach));
    }
}
