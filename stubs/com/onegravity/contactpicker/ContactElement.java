// Stand-in for com.onegravity.contactpicker.ContactElement (android-contactpicker, not served
// here): what contacts and groups have in common. Serializable, as the picker returns them in
// its result intent.
package com.onegravity.contactpicker;

import java.io.Serializable;

public interface ContactElement extends Serializable {

    long getId();

    String getDisplayName();
}
