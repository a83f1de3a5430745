/*
 * An immutable value holder for one address-book phone entry: the constructor sets all four fields
 * once and they are only read afterwards. It defines no equals or hashCode, so two entries with
 * the same data are still different objects.
 */
package model;

import android.graphics.Bitmap;

/** A phone of the address book: the contact's name, the number, its label and the photo. */
public final class Contact {
    private final String name;
    private final String number;
    private final String detail;
    private final Bitmap photo;

    public Contact(String name, String number, String detail, Bitmap photo) {
        this.name = name;
        this.number = number;
        this.detail = detail;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDetail() {
        return detail;
    }

    /** Null where the contact has no photo. */
    public Bitmap getPhoto() {
        return photo;
    }

    @Override
    public String toString() {
        // Used where the entry is shown as plain text, e.g. a contact named "Home" with
        // "+79123456789" gives "Home +79123456789"; a null name or number prints as "null".
        return name + " " + number;
    }
}
