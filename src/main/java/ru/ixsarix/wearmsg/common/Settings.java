/*
 * Wraps the "settings" preferences file with one getter and setter per key. Each setter opens its
 * own editor and applies at once, so setting several values makes several separate writes rather
 * than one. Getters give a default when the key was never written: false for flags, empty text for
 * the lists, and true for the first-launch flag.
 */
package ru.ixsarix.wearmsg.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's settings and the app's own flags, kept in SharedPreferences. */
public final class Settings {
    private final SharedPreferences prefs;

    /**
     * Package-private, so only code in this package, such as AppConfig, builds it.
     */
    Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background.
     */
    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean isSmsEnabled() {
        // The keys are the stored names; renaming one leaves the old value unreachable and the
        // getter falls back to its default.
        return prefs.getBoolean("sms_enabled", false);
    }

    public void setSmsEnabled(boolean value) {
        put("sms_enabled", value);
    }

    /** Numbers separated by spaces. */
    public String whiteList() {
        // Splitting on spaces is left to callers; an unset list comes back as an empty string, not
        // null.
        return prefs.getString("white_list", "");
    }

    public void setWhiteList(String value) {
        put("white_list", value);
    }

    /** One answer per line. */
    public String quickAnswers() {
        return prefs.getString("quick_answers", "");
    }

    public void setQuickAnswers(String value) {
        put("quick_answers", value);
    }

    /** One phrase per line. */
    public String quickPhrases() {
        return prefs.getString("quick_phrases", "");
    }

    public void setQuickPhrases(String value) {
        put("quick_phrases", value);
    }

    public boolean isDisableNotifications() {
        return prefs.getBoolean("disable_notifications", false);
    }

    public void setDisableNotifications(boolean value) {
        put("disable_notifications", value);
    }

    public boolean isSmsToggle() {
        return prefs.getBoolean("sms_toggle", false);
    }

    public void setSmsToggle(boolean value) {
        put("sms_toggle", value);
    }

    public boolean isOption() {
        return prefs.getBoolean("option", false);
    }

    public void setOption(boolean value) {
        put("option", value);
    }

    /** True until the SMS and contacts permission steps are settled. */
    public boolean isFirstLaunch() {
        // The default of true makes a fresh install count as a first launch until
        // setFirstLaunch(false) is called.
        return prefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunch(boolean value) {
        put("first_launch", value);
    }

    public boolean isCheckSmsRoleDisabled() {
        return prefs.getBoolean("check_sms_role_disabled", false);
    }

    public void setCheckSmsRoleDisabled(boolean value) {
        put("check_sms_role_disabled", value);
    }

    public boolean isContactsCheckDisabled() {
        return prefs.getBoolean("contacts_check_disabled", false);
    }

    public void setContactsCheckDisabled(boolean value) {
        put("contacts_check_disabled", value);
    }
}
