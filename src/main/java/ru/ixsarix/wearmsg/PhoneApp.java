/*
 * Fills the shared config with a debug flag, a version string and the starting activity, then runs
 * the base onCreate.
 */
package ru.ixsarix.wearmsg;

import ru.ixsarix.wearmsg.common.AppContainer;
import ru.ixsarix.wearmsg.ui.sms.SmsActivity;

@SuppressWarnings("KotlinInternalInJava")
public final class PhoneApp extends AppContainer {

    @Override
    public void onCreate() {
        // Initialize app parameters
        config.setDebug(false);
        config.setVersion("1.01.007-M");
        config.setMainActivity(SmsActivity.class);
        super.onCreate();
    }
}
