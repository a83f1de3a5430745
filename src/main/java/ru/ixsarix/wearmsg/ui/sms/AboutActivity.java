/*
 * Shows an About screen with a toolbar, a version line and a button that opens a share chooser
 * with a prefilled message and the app's log file attached. onCreate inflates the layout, makes
 * the toolbar the action bar with up navigation, and registers a back handler. Both back and the
 * toolbar's home item simply finish the activity. The button's listener hands off to the static
 * helper, which takes the log file from the app log's storage and builds the intent through
 * ShareHelper.
 */
package ru.ixsarix.wearmsg.ui.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;

import java.io.File;

import databinding.AboutBinding;

import base.BaseActivity;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.ShareHelper;

public final class AboutActivity extends BaseActivity {
    /**
     * Assigned in onCreate, so it is null until then.
     */
    private AboutBinding binding;

    public AboutActivity() {
        super("About");
    }

    // Opens a share chooser with a prefilled message to the author and the log file attached
    private static final void sendToAuthor(AboutActivity activity, View view) {
        activity.getAppLog().d("click: write to author");
        // The current log file is the only attachment.
        File[] files = {activity.getAppLog().getStorage().getLogFile()};
        Context context = activity.getAppContext();
        String subject = activity.getString(R.string.share_subject);
        // Recipient and body are passed as one-element arrays, and the body embeds the same
        // version string shown on screen. Wrapping the intent in a chooser lets the user pick the
        // sending app.
        activity.startActivity(Intent.createChooser(ShareHelper.createShareIntent(context, subject,
                new String[]{activity.getString(R.string.share_to)}, new String[]{activity.getString(R.string.share_text, "1.01.007-M")}, files),
                activity.getString(R.string.share_title)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getAppLog().d("create");
        super.onCreate(savedInstanceState);
        binding = AboutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // This must come before getSupportActionBar, which would otherwise return no
        // toolbar-backed bar.
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Registered with this activity as lifecycle owner and enabled from the start, so every
        // back press just logs and finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AboutActivity.this.getAppLog().d("back -> finish");
                AboutActivity.this.finish();
            }
        });
        binding.versionText.setText(getResources().getString(R.string.version_text, "1.01.007-M"));
        binding.writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AboutActivity.sendToAuthor(AboutActivity.this, view);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getAppLog().d("home -> finish");
            finish();
        }
        // Even after finish, the call still goes to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
