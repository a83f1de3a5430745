/*
 * Keeps an in-memory list of log entries and tells registered listeners of each addition and each
 * clear. An add either stamps a new entry with the current time or takes a ready one, appends it
 * and calls every listener with the entry's operation and the entry. clear empties the list and
 * calls them with Clear and a null entry. Nothing here writes the list to disk; getLogDir only
 * names a directory under the app's files directory.
 */
package ru.ixsarix.wearmsg.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.functions.Function2;

/** The log of actions done on messages; listeners hear of every change. */
public final class ActionLog {
    private final Context context;
    private final List<LogItem> items = new ArrayList<>();
    private final List<Function2> listeners = new ArrayList<>();

    public ActionLog(Context context) {
        this.context = context;
    }

    public enum Operation {
        Clear(0), Delete(1), Forward(2), MarkRead(3);

        private final int code;

        Operation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static final class LogItem {
        private final Date date;
        private final Operation operation;
        private final String subject;
        private final String note;

        public LogItem(Date date, Operation operation, String subject, String note) {
            this.date = date;
            this.operation = operation;
            this.subject = subject;
            this.note = note;
        }

        public Date getDate() {
            return date;
        }

        /**
         * Age against the current wall clock, e.g. an entry made at 12:00:00 and read at 12:01:30
         * gives 90000; a clock set back can make it negative.
         */
        public long getAgeMillis() {
            return System.currentTimeMillis() - date.getTime();
        }

        public Operation getOperation() {
            return operation;
        }

        public String getSubject() {
            return subject;
        }

        public String getNote() {
            return note;
        }

        @Override
        public String toString() {
            return operation + " " + subject;
        }
    }

    /** The live list: the screens keep this reference. */
    public List<LogItem> getItems() {
        // Returned without a copy, so callers see later additions and clears at once, and any
        // change they make themselves bypasses the listeners.
        return items;
    }

    public File getLogDir() {
        // The File constructor creates nothing on disk; the directory must be created before
        // anything is written into it.
        return new File(context.getFilesDir(), "logs");
    }

    public void add(Operation operation, String subject, String note) {
        add(new LogItem(new Date(), operation, subject, note));
    }

    public void add(LogItem item) {
        items.add(item);
        // Listeners run after the item is in the list, so they can already find it through
        // getItems.
        notifyListeners(item.getOperation(), item);
    }

    public void clear() {
        items.clear();
        // Listeners get a null item here, so they must check the operation before using the item.
        notifyListeners(Operation.Clear, null);
    }

    public void addListener(Function2 listener) {
        listeners.add(listener);
    }

    public void removeListener(Function2 listener) {
        // Removal goes by equals, which for lambdas is identity, so the same object that was added
        // must be passed.
        listeners.remove(listener);
    }

    private void notifyListeners(Operation operation, LogItem item) {
        // Iterating a copy lets a listener add or remove listeners during its call without
        // breaking the loop; a listener added that way is first called on the next change.
        for (Function2 listener : new ArrayList<>(listeners)) listener.invoke(operation, item);
    }
}
