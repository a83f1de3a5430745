/*
 * The application object sets the static INSTANCE and hands itself to the shared config in
 * onCreate, before the superclass call, so services can be built from then on. The filter store is
 * built lazily once per instance.
 */
package ru.ixsarix.wearmsg.common;

import android.app.Application;

import data.Repository;

/** The application: holds the one AppConfig and the running instance. */
public class AppContainer extends Application {
    public static final AppConfig config = new AppConfig();
    public static AppContainer INSTANCE;
    private Repository filterStore;

    @Override
    public void onCreate() {
        INSTANCE = this;
        config.attach(this);
        super.onCreate();
    }

    /** The stored filters, read from disk on first use by this application instance. */
    public synchronized Repository getFilterStore() {
        if (filterStore == null) filterStore = new Repository(this);
        return filterStore;
    }
}
