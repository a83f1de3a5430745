/*
 * Binds the one-filter screen. At the top is a note with a title, text and an edit button. Below
 * it are a conditions section and an actions section, each with a title, a RecyclerView and an add
 * button. All views are found by id once at inflation, and each of the two lists needs its own
 * adapter and layout manager.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/fragment_one_filter. */
public final class FragmentOneFilterBinding {
    private final View root;
    public final TextView noteTitle;
    public final TextView noteText;
    public final ImageButton noteEdit;
    public final TextView conditionsTitle;
    public final RecyclerView conditionsList;
    public final Button addCondition;
    public final TextView actionsTitle;
    public final RecyclerView actionsList;
    public final Button addAction;

    private FragmentOneFilterBinding(View root) {
        this.root = root;
        noteTitle = root.findViewById(R.id.note_title);
        noteText = root.findViewById(R.id.note_text);
        noteEdit = root.findViewById(R.id.note_edit);
        conditionsTitle = root.findViewById(R.id.conditions_title);
        conditionsList = root.findViewById(R.id.conditions_list);
        addCondition = root.findViewById(R.id.add_condition);
        actionsTitle = root.findViewById(R.id.actions_title);
        actionsList = root.findViewById(R.id.actions_list);
        addAction = root.findViewById(R.id.add_action);
    }

    public View getRoot() {
        return root;
    }

    public static FragmentOneFilterBinding inflate(LayoutInflater inflater) {
        // Only the parentless form exists, so the caller attaches getRoot() itself.
        return new FragmentOneFilterBinding(inflater.inflate(R.layout.fragment_one_filter, null, false));
    }
}
