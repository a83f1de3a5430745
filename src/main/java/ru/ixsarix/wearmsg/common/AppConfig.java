/*
 * A single holder, reached through AppContainer.config, for the app's flags and its lazily built
 * shared services. attach must run first with the application context; each getter then builds its
 * service on first call with that context and returns the same object afterwards. The getters are
 * synchronized, so two threads asking at once still share one instance.
 */
package ru.ixsarix.wearmsg.common;

import android.app.NotificationManager;
import android.content.Context;

import helper.ContactsHelper;
import ru.ixsarix.wearmsg.common.sms.SmsRepository;

/** The app's parameters, set by the application at start, and the shared services. */
public final class AppConfig {
    private Context context;
    private boolean debug;
    private String version;
    private Class<?> mainActivity;
    private ActionLog actionLog;
    private SmsRepository smsRepository;
    private ContactsHelper contactsHelper;
    private Settings settings;

    /** Takes the application at its start; the services are made anew for it. */
    void attach(Context context) {
        this.context = context;
        // Clearing the services makes each getter rebuild its service with the new context on next
        // use instead of keeping one built with an earlier context.
        actionLog = null;
        smsRepository = null;
        contactsHelper = null;
        settings = null;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The activity the app starts with. */
    public Class<?> getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Class<?> mainActivity) {
        this.mainActivity = mainActivity;
    }

    public synchronized ActionLog getActionLog() {
        // Before attach the context is null, and the service would be built with that null
        // context.
        if (actionLog == null) actionLog = new ActionLog(context);
        return actionLog;
    }

    public synchronized SmsRepository getSmsRepository() {
        if (smsRepository == null) smsRepository = new SmsRepository(context);
        return smsRepository;
    }

    public synchronized ContactsHelper getContactsHelper() {
        if (contactsHelper == null) contactsHelper = new ContactsHelper(context);
        return contactsHelper;
    }

    public synchronized Settings getSettings() {
        if (settings == null) settings = new Settings(context);
        return settings;
    }

    public NotificationManager notifications() {
        // Looked up anew on each call rather than kept.
        return context.getSystemService(NotificationManager.class);
    }

    /** Keeps a value of the app's configuration across restarts. */
    public void saveString(String key, String value) {
        // A separate preferences file from Settings, which uses "settings"; apply writes in the
        // background, so a crash right after may lose the value.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
