// Stand-in for com.onegravity.contactpicker.group.Group (android-contactpicker, not served here):
// a contact group and its contacts. The stand-in picker offers contacts only, so it returns no
// groups.
package com.onegravity.contactpicker.group;

import com.onegravity.contactpicker.ContactElement;
import com.onegravity.contactpicker.contact.Contact;

import java.util.Collection;

public interface Group extends ContactElement {

    Collection<Contact> getContacts();
}
