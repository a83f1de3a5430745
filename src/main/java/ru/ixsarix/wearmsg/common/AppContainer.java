package ru.ixsarix.wearmsg.common;

import android.app.Application;

/** The application: holds the one AppConfig and the running instance. */
public class AppContainer extends Application {
    public static final AppConfig config = new AppConfig();
    public static AppContainer INSTANCE;

    @Override
    public void onCreate() {
        INSTANCE = this;
        config.attach(this);
        super.onCreate();
    }
}
