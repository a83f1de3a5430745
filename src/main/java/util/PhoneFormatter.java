/*
 * Static helpers for display text and export. normalize reduces a phone number to digits and
 * rewrites Russian local forms to +7, and format builds on it for display. ellipsize and shorten
 * cut texts to a length, and zipFiles packs files into one archive.
 */
package util;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Formatting of phone numbers, dates and texts for the screens, and the zip of exported files. */
public final class PhoneFormatter {
    private PhoneFormatter() {
    }

    /**
     * The number as digits with a leading '+' kept; Russian numbers in their local forms
     * (8XXXXXXXXXX, 7XXXXXXXXXX, XXXXXXXXXX) become +7XXXXXXXXXX. Anything else stays as it is.
     */
    public static String normalize(String number) {
        // Everything but digits goes, a leading '+' included, which is why the '+' is checked on
        // the original text below.
        String digits = number.replaceAll("[^0-9]", "");
        // Text with no digits at all comes back trimmed, e.g. " ext " gives "ext".
        if (digits.isEmpty()) return number.trim();
        if (number.trim().startsWith("+")) return "+" + digits;
        // Example: "8 (912) 345-67-89" gives the digits 89123456789, eleven long and starting with
        // 8, so the result is "+79123456789".
        if (digits.length() == 11 && (digits.startsWith("8") || digits.startsWith("7"))) return "+7" + digits.substring(1);
        // A bare ten-digit number starting with 9, e.g. "9123456789", gets +7 in front.
        if (digits.length() == 10 && digits.startsWith("9")) return "+7" + digits;
        return digits;
    }

    /** A number for display: +7 XXX XXX-XX-XX for Russian numbers, others as they are. */
    public static String format(String number) {
        String n = normalize(number);
        // Anything that does not normalize to 12 characters starting with +7 comes back exactly as
        // the caller gave it, not normalized.
        if (n.length() != 12 || !n.startsWith("+7")) return number;
        // Example: "+79123456789" gives "+7 912 345-67-89".
        return "+7 " + n.substring(2, 5) + " " + n.substring(5, 8) + "-" + n.substring(8, 10) + "-" + n.substring(10);
    }

    /** The first line of the text, cut to max characters with an ellipsis. */
    public static String ellipsize(String text, int max) {
        String line = text.split("\n", 2)[0];
        // The line is shorter than the text only when something after a newline was cut off, so
        // "Hi\nthere" with max 10 gives "Hi…"; a single line that fits comes back unchanged.
        return shorten(line.length() < text.length() ? line + "…" : line, max);
    }

    /** The text cut to max characters, the last of them an ellipsis. */
    public static String shorten(String text, int max) {
        // Example: "Hello world" with max 6 gives "Hello…", six characters in all.
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    public static String formatDate(Date date, String pattern) {
        // SimpleDateFormat keeps mutable state, so a new one is made per call rather than shared.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        return formatDate(date, "dd.MM.yyyy HH:mm");
    }

    public static int toVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /** Writes the files into the zip, each under its own name, and returns the zip. */
    public static File zipFiles(File zip, File... files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    // transferTo copies the whole file into the current entry; two files with the
                    // same name make putNextEntry throw ZipException.
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        // The stream is closed by this point, so the returned zip is complete on disk.
        return zip;
    }
}
