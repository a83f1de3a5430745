/*
 * Builds the SMS settings screen and keeps each control in step with the settings object. Switches
 * write their state straight back. The white list, quick answers and quick phrases rows each open
 * one shared edit dialog, whose save callback updates the row's preview, the settings and a string
 * saved through AppContainer.config. White-list numbers are stored separated by spaces but edited
 * one per line; in that dialog DigitsKeyListener admits only digits and line breaks, and a key
 * handler turns Space and Enter into line breaks. The view binding is set in onCreateView, and
 * every listener reads it from the field.
 */
package ru.ixsarix.wearmsg.ui.pref;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import base.BaseFragment;

import databinding.PrefSmsBinding;

import helper.SmsRoleManager;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import ru.ixsarix.wearmsg.R;
import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.common.sms.SmsRepository;

import util.PhoneFormatter;

/**
 * SMS preferences screen.
 */
public final class PrefSmsFragment extends BaseFragment {
    private PrefSmsBinding binding;
    /**
     * Read when the fragment is constructed, so AppContainer.config must already be set up by
     * then; the white-list save calls refresh() on it.
     */
    private final SmsRepository smsRepo = AppContainer.config.getSmsRepository();

    public PrefSmsFragment() {
        super("Pref.Sms");
    }

    /**
     * Makes a one-line summary for a row: each line break becomes " | ", and the result goes
     * through PhoneFormatter.shorten with 64, so "Yes\nNo" shows as "Yes | No".
     */
    @NonNull
    private String previewText(@NonNull String s) {
        String text = StringsKt.replace(s, "\n", " | ", false);
        return PhoneFormatter.shorten(text, 64);
    }

    /**
     * Opens a dialog with one text field prefilled with initial; Save passes the trimmed text to
     * onSave, and Cancel drops it. With isPhone the field becomes multi-line, accepts only the
     * digits 0-9 and line breaks, and hands hardware keys to handleEnterKey.
     */
    private void showEditDialog(
            @NonNull String initial,
            int titleId,
            int hintId,
            boolean isPhone,
            @NonNull Function1<? super String, Unit> onSave
    ) {
        logger().debug("edit strings, number=" + isPhone);
        // Inflated with a null parent because AlertDialog.setView attaches the view to the dialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_edit, null);
        EditText edit = view.findViewById(R.id.editText);
        edit.setHint(getString(hintId));
        edit.setText(initial);
        if (isPhone) {
            // Multi-line input keeps the line breaks typed between numbers in the text.
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            String accept = "0123456789\n";
            edit.setKeyListener(DigitsKeyListener.getInstance(accept));
            edit.setOnKeyListener((v, keyCode, event) ->
                    handleEnterKey(edit, v, keyCode, event)
            );
        }
        new AlertDialog.Builder(context())
                .setIcon(R.drawable.ic_edit)
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(R.string.save, (d, w) -> {
                    logger().debug("click: save");
                    // Leading and trailing whitespace is dropped before the callback, so a
                    // trailing empty line never reaches the stored value.
                    String s = StringsKt.trim(edit.getText().toString()).toString();
                    onSave.invoke(s);
                })
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    logger().debug("click: cancel");
                })
                .show();
    }

    /**
     * Returns true to consume the key. Anything other than a down event returns false, so Space or
     * Enter inserts one line break per press, not a second one on release.
     */
    private static boolean handleEnterKey(@NonNull EditText edit, @NonNull View v, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        } else {
            // Space and Enter both insert a newline at the cursor and consume the key. Delete and
            // digit keys, number-pad digits among them, and keys that type nothing (Back, arrows)
            // return false so the field handles them normally. Every other key is consumed and so
            // ignored.
            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    // The line break goes in at the selection start without replacing any selected
                    // text; the white-list save later turns these line breaks into spaces.
                    edit.getText().insert(edit.getSelectionStart(), "\n");
                    return true;
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    return false;
                default:
                    return event.isPrintingKey()
                            && (keyCode < KeyEvent.KEYCODE_NUMPAD_0 || keyCode > KeyEvent.KEYCODE_NUMPAD_9);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logInfo("resume");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logger().debug("create view");
        // Not attached to container here; the fragment framework adds the returned root view.
        binding = PrefSmsBinding.inflate(inflater, container, false);
        toolbarHost().actionBar().setTitle(getString(R.string.screenTitleSms));
        // The saved state is applied before the listener is attached, so it does not fire the
        // listener, write the config string or show the permission dialog.
        binding.smsSwitch.setChecked(settings().isSmsEnabled());
        binding.smsSwitch.setOnCheckedChangeListener((v, isEnabled) -> {
            settings().setSmsEnabled(isEnabled);
            // The white-list row is shown only while SMS is enabled; the same rule is applied to
            // the initial state further down.
            binding.whiteListRow.setVisibility(PhoneFormatter.toVisibility(isEnabled));
            // Stored as "true" or "false" by String.valueOf.
            AppContainer.config.saveString("is_sms_enabled", String.valueOf(isEnabled));
            if (isEnabled) {
                // The dialog appears only when switching on without the SMS role; choosing Later
                // leaves both the switch and the setting on.
                if (!SmsRoleManager.INSTANCE.isGranted(context())) {
                    new AlertDialog.Builder(context())
                            .setIcon(R.drawable.ic_warning)
                            .setTitle(R.string.permissionTitle)
                            .setMessage(R.string.permissionMessage)
                            .setPositiveButton(
                                    R.string.grant,
                                    (dialog, which) -> requestSmsPermissions()
                            )
                            .setNegativeButton(
                                    R.string.later,
                                    (dialog, which) -> {
                                    }
                            )
                            .show();
                }
            }
        });
        boolean wearTrackerInstalled;
        logger().debug("is Wear Tracker installed?");
        try {
            // getPackageInfo throws when the package is not installed, and any exception is
            // counted as missing, so the status line always gets one of its two texts.
            PackageInfo info = requireActivity().getPackageManager().
                    getPackageInfo("ru.ixsarix.weartracker", 0);
            wearTrackerInstalled = true;
            logger().debug("  -> " + info.packageName);
        } catch (Exception e) {
            logger().error("  x: " + e.getMessage());
            wearTrackerInstalled = false;
        }
        binding.wearTrackerStatus.setText(getString(wearTrackerInstalled ?
                R.string.wearTrackerInstalled :
                R.string.wearTrackerMissing
        ));
        // Only the start drawable is set; the zeros leave the other three sides empty.
        binding.wearTrackerStatus.setCompoundDrawablesWithIntrinsicBounds(
                wearTrackerInstalled ? R.drawable.ic_granted : R.drawable.ic_missing,
                0, 0, 0
        );
        // white list
        binding.whiteListText.setText(StringsKt.trim(settings().whiteList()).toString());
        binding.whiteListRow.setVisibility(PhoneFormatter.toVisibility(settings().isSmsEnabled()));
        binding.whiteListRow.setOnClickListener(v -> {
            // The stored list is space separated and edited one number per line: doubled spaces
            // are first collapsed, then each space becomes a line break, so "111  222 333" opens
            // as "111\n222\n333".
            String initial = StringsKt.replace(
                    StringsKt.replace(settings().whiteList(), "  ", " ", false),
                    " ", "\n", false
            );
            showEditDialog(initial, R.string.whiteListTitle, R.string.whiteListHint, true, text -> {
                // Reverses the edit format: line breaks become spaces and doubled spaces collapse,
                // so "111\n\n222" is saved as "111 222".
                text = StringsKt.replace(text, "\n", " ", false);
                text = StringsKt.replace(text, "  ", " ", false);
                logger().debug("white list: " + text);
                binding.whiteListText.setText(text);
                settings().setWhiteList(text);
                // The repository is refreshed after the settings already hold the new list.
                smsRepo.refresh();
                AppContainer.config.saveString("sms_white_list", text);
                return Unit.INSTANCE;
            });
        });
        // quick answers
        binding.quickAnswersText.setText(previewText(settings().quickAnswers()));
        binding.quickAnswersRow.setOnClickListener(v -> {
            // An empty saved value brings up the defaults from R.array.quickAnswersDefaults,
            // joined one per line; a limit of -1 means no truncation, so "..." is never appended.
            // Saving empty text again leaves the value empty, so the defaults are offered again
            // next time.
            String savedText = settings().quickAnswers();
            if (savedText.isEmpty()) {
                Resources resources = context().getResources();
                String[] defaultAnswers = resources.getStringArray(R.array.quickAnswersDefaults);
                savedText = ArraysKt.joinToString(defaultAnswers, "\n", "", "", -1, "...", null);
            }
            String initial = savedText;
            showEditDialog(initial, R.string.quickAnswersTitle, R.string.quickAnswersHint, false, text -> {
                logger().debug("quick answers: " + text);
                binding.quickAnswersText.setText(previewText(text));
                settings().setQuickAnswers(text);
                AppContainer.config.saveString("sms_quick_answers", text);
                return Unit.INSTANCE;
            });
        });
        // quick phrases
        binding.quickPhrasesText.setText(previewText(settings().quickPhrases()));
        // Same flow as quick answers, with its own defaults array and config key.
        binding.quickPhrasesRow.setOnClickListener(v -> {
            String savedText = settings().quickPhrases();
            if (savedText.isEmpty()) {
                Resources resources = context().getResources();
                String[] defaultPhrases = resources.getStringArray(R.array.quickPhrasesDefaults);
                savedText = ArraysKt.joinToString(defaultPhrases, "\n", "", "", -1, "...", null);
            }
            String initial = savedText;
            showEditDialog(initial, R.string.quickPhrasesTitle, R.string.quickPhrasesHint, false, text -> {
                logger().debug("quick phrases: " + text);
                binding.quickPhrasesText.setText(previewText(text));
                settings().setQuickPhrases(text);
                AppContainer.config.saveString("sms_quick_phrases", text);
                return Unit.INSTANCE;
            });
        });
        // sms notifications
        binding.disableNotificationsSwitch.setChecked(settings().isDisableNotifications());
        // This switch only updates settings; no config string is written for it.
        binding.disableNotificationsSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            logger().debug("disable sms notifications: " + isChecked);
            settings().setDisableNotifications(isChecked);
        });
        return binding.getRoot();
    }
}
