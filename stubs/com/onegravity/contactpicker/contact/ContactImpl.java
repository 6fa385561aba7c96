// Part of the stand-in for android-contactpicker (not served here): the Contact that
// ContactPickerActivity fills from the device's ContactsContract.
package com.onegravity.contactpicker.contact;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ContactImpl implements Contact {

    private static final long serialVersionUID = 1L;

    private final long id;
    private String displayName;
    private String firstName;
    private String lastName;
    // a Uri is not Serializable, so the photo uri is kept as text
    private String photoUri;
    private final HashMap<Integer, String> emails = new HashMap<>();
    private final HashMap<Integer, String> phones = new HashMap<>();
    private final HashMap<Integer, String> addresses = new HashMap<>();

    public ContactImpl(long id, String displayName, Uri photoUri) {
        this.id = id;
        this.displayName = displayName;
        this.photoUri = photoUri != null ? photoUri.toString() : null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : "";
    }

    /** The given name, or the display name when the contact has no structured name. */
    @Override
    public String getFirstName() {
        if (isEmpty(firstName) && isEmpty(lastName)) {
            return getDisplayName();
        }
        return firstName != null ? firstName : "";
    }

    @Override
    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    @Override
    public String getEmail(int type) {
        return emails.get(type);
    }

    @Override
    public String getPhone(int type) {
        return phones.get(type);
    }

    @Override
    public String getAddress(int type) {
        return addresses.get(type);
    }

    @Override
    public Uri getPhotoUri() {
        return photoUri != null ? Uri.parse(photoUri) : null;
    }

    public void setName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public void addEmail(int type, String email) {
        addFirst(emails, type, email);
    }

    public void addPhone(int type, String phone) {
        addFirst(phones, type, phone);
    }

    public void addAddress(int type, String address) {
        addFirst(addresses, type, address);
    }

    /** The value of that type, or else the first value of any type; null when there is none. */
    private String anyOf(Map<Integer, String> values, int preferredType) {
        String value = values.get(preferredType);
        if (value == null && !values.isEmpty()) {
            value = values.values().iterator().next();
        }
        return value;
    }

    public String describe(ContactDescription description, int type) {
        switch (description) {
            case EMAIL:
                return anyOf(emails, type);
            case PHONE:
                return anyOf(phones, type);
            case ADDRESS:
                return anyOf(addresses, type);
            default:
                return null;
        }
    }

    private static void addFirst(Map<Integer, String> values, int type, String value) {
        if (!isEmpty(value) && !values.containsKey(type)) {
            values.put(type, value);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
