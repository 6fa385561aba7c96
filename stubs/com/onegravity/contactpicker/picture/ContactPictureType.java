// Stand-in for com.onegravity.contactpicker.picture.ContactPictureType (android-contactpicker, not
// served here): the shape of contact pictures in the picker. The stand-in picker shows no
// pictures, so the value is accepted and not used.
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
    NONE, ROUND, SQUARE
}
