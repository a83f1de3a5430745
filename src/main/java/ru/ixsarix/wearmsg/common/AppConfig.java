package ru.ixsarix.wearmsg.common;

import android.content.Context;

/** The app's parameters, set by the application at start, and the shared services. */
public final class AppConfig {
    private Context context;
    private ActionLog actionLog;

    /** Takes the application at its start; the services are made anew for it. */
    void attach(Context context) {
        this.context = context;
        actionLog = null;
    }

    public synchronized ActionLog getActionLog() {
        if (actionLog == null) actionLog = new ActionLog(context);
        return actionLog;
    }
}
