/*
 * Opens an app chooser to compose an SMS. A null phone becomes an empty sms: address, the text
 * goes in sms_body, and results return to the fragment under requestCode.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class SmsSender {

    public static void sendSms(Fragment fragment, int requestCode, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone == null ? "" : phone, null));
        intent.putExtra("sms_body", text);
        fragment.startActivityForResult(Intent.createChooser(intent, "Send sms..."), requestCode);
    }
}
