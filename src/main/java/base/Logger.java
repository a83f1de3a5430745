/*
 * All Logger instances share one static Storage, so lines from every tag end up in the same file
 * under the action log's directory. Each line is the timestamp, the level letter, a slash, the
 * tag, a colon and the message. write is synchronized on that single Storage, so lines from
 * different threads are never interleaved within the file.
 */
package base;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ixsarix.wearmsg.common.AppContainer;

/** Writes to logcat under its tag and appends every line to the app's log file. */
public final class Logger {
    private static final Storage STORAGE = new Storage();
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
        STORAGE.write("D", tag, message);
    }

    public void debug(String message) {
        d(message);
    }

    public void warn(String message) {
        Log.w(tag, message);
        STORAGE.write("W", tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
        STORAGE.write("E", tag, message);
    }

    public Storage getStorage() {
        return STORAGE;
    }

    public static final class Storage {
        public File getLogFile() {
            return new File(AppContainer.config.getActionLog().getLogDir(), "wearmsg.log");
        }

        synchronized void write(String level, String tag, String message) {
            // Until AppContainer.INSTANCE exists, messages reach logcat only, since the log
            // directory comes from AppContainer.config.
            if (AppContainer.INSTANCE == null) return;
            File file = getLogFile();
            file.getParentFile().mkdirs();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(time + " " + level + "/" + tag + ": " + message + "\n");
            } catch (IOException e) {
                // A failed write goes to logcat only, so it never loops back into this method.
                Log.e(tag, "log file: " + e.getMessage());
            }
        }
    }
}
