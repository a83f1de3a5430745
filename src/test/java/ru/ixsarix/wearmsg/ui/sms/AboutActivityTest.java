/*
 * Checks that AboutActivity shows its version line and shares the log through a chooser. The
 * chooser wraps an ACTION_SEND intent that carries the log file as a content URI and a text naming
 * the app and version. A back press must then finish the screen.
 */
package ru.ixsarix.wearmsg.ui.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ixsarix.wearmsg.FileProviders;
import ru.ixsarix.wearmsg.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndSharesTheLog() throws Exception {
        FileProviders.forgetRoots();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.01.007-M", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        activity.findViewById(R.id.write_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI, not a file path, so the receiving app reads it through
        // a provider.
        assertEquals("content", log.getScheme());
        assertTrue(log.getPath().endsWith("wearmsg.log"));
        assertEquals("WearMsg 1.01.007-M", share.getStringExtra(Intent.EXTRA_TEXT));

        // Back goes through the OnBackPressedDispatcher, and here it must finish the activity
        // rather than navigate inside it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
