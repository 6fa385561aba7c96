// Stand-in for com.onegravity.contactpicker.contact.ContactDescription (android-contactpicker, not
// served here): which detail the picker shows under each contact's name.
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
    EMAIL, PHONE, ADDRESS;

    /** The value of that name, or ADDRESS when it is unknown. */
    public static ContactDescription lookup(String name) {
        if (name != null) {
            for (ContactDescription value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return ADDRESS;
    }
}
