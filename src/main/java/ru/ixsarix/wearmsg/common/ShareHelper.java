/*
 * Builds share intents whose attached files go out as content URIs from the app's FileProvider.
 * createShareIntent chooses the action, type and extras from the number of files, and share wraps
 * its result in a chooser, using the application instance as context.
 */
package ru.ixsarix.wearmsg.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/** Share intents that carry files as content URIs of the app's FileProvider. */
public final class ShareHelper {
    private ShareHelper() {
    }

    public static Intent createShareIntent(Context context, String subject, String[] to, String[] text, File[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // The authority must match the provider declared for the app, and FileProvider throws
            // if a file lies outside its configured paths.
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        }
        // Zero files give ACTION_SEND with "text/plain"; one gives ACTION_SEND with the URI as
        // EXTRA_STREAM; two or more give ACTION_SEND_MULTIPLE with the whole list.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(uris.isEmpty() ? "text/plain" : "*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        // Lines are joined with newlines, e.g. {"a", "b"} gives "a\nb"; an empty array leaves
        // EXTRA_TEXT out.
        if (text.length > 0) intent.putExtra(Intent.EXTRA_TEXT, String.join("\n", text));
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the content URIs without any file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** A chooser around the share intent; text may be null. */
    public static Intent share(String title, String subject, String[] to, String text, File[] files) {
        String[] lines = text == null ? new String[0] : new String[]{text};
        // Depends on AppContainer.INSTANCE, which is set only once the application's onCreate has
        // run.
        return Intent.createChooser(createShareIntent(AppContainer.INSTANCE, subject, to, lines, files), title);
    }
}
