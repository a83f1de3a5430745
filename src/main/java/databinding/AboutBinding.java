/*
 * Binds the about screen's toolbar, version text and write button, each found by id once at
 * inflation, so callers reach them as fields. With attach true, LayoutInflater returns the parent,
 * so getRoot is then the parent and the ids are looked up within it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import ru.ixsarix.wearmsg.R;

/** View binding of layout/about. */
public final class AboutBinding {
    private final View root;
    public final Toolbar toolbar;
    public final TextView versionText;
    public final Button writeButton;

    private AboutBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        versionText = root.findViewById(R.id.version_text);
        writeButton = root.findViewById(R.id.write_button);
    }

    public View getRoot() {
        return root;
    }

    public static AboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static AboutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        return new AboutBinding(inflater.inflate(R.layout.about, parent, attach));
    }
}
