// Stand-in for com.onegravity.contactpicker.contact.Contact (android-contactpicker, not served
// here): one device contact as ContactPickerActivity returns it. The int arguments are
// ContactsContract type codes (Email.TYPE_*, Phone.TYPE_*, StructuredPostal.TYPE_*); each getter
// gives the first value of that type, or null.
package com.onegravity.contactpicker.contact;

import android.net.Uri;

import com.onegravity.contactpicker.ContactElement;

public interface Contact extends ContactElement {

    String getFirstName();

    String getLastName();

    String getEmail(int type);

    String getPhone(int type);

    String getAddress(int type);

    Uri getPhotoUri();
}
