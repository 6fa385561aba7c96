// Stand-in for com.onegravity.contactpicker.contact.ContactSortOrder (android-contactpicker, not
// served here): how the picker orders contacts. AUTOMATIC sorts by display name.
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    FIRST_NAME, LAST_NAME, AUTOMATIC;

    /** The value of that name, or AUTOMATIC when it is unknown. */
    public static ContactSortOrder lookup(String name) {
        if (name != null) {
            for (ContactSortOrder value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return AUTOMATIC;
    }
}
