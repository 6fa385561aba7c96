/*
 * Builds Android email intents and opens them through a chooser, keeping no state between calls.
 * parseAddresses turns a free-form recipient string into an address array for the mailto-based
 * sendEmail and sendEmailForResult. sendMultipartEmail instead takes ready To, Cc and Bcc arrays
 * plus attachment paths.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailUtils {

    public static String[] parseAddresses(String recipient) {
        if (recipient == null) {
            return new String[0];
        }
        String[] rawAddresses = TextUtils.split(
                recipient.replaceAll(" ", ",").replaceAll("\n", ","), ",");
        ArrayList<String> addresses = new ArrayList<>();
        for (int i = 0; i < rawAddresses.length; i++) {
            String address = AppUtils.trimOrEmpty(rawAddresses[i]);
            if (address != null && !AppUtils.isBlank(address)) {
                addresses.add(address);
            }
        }
        String[] addrArray = addresses.toArray(new String[0]);
        return addrArray;
    }

    /**
     * ACTION_SENDTO with mailto: data limits the handlers to mail apps. The body goes through
     * AppUtils.fromHtmlText, and the result reaches the fragment's onActivityResult under
     * requestCode.
     */
    public static void sendEmailForResult(Fragment fragment, int requestCode, String recipient, String subject, String body) {
        if (recipient == null) {
            recipient = "";
        }
        String[] addrArray = parseAddresses(recipient);
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, addrArray);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, AppUtils.fromHtmlText(body));
        fragment.startActivityForResult(Intent.createChooser(email, null), requestCode);
    }

    /**
     * ACTION_SEND_MULTIPLE is matched by MIME type rather than by a mailto link, and EXTRA_STREAM
     * can then carry several files.
     */
    public static void sendMultipartEmail(Activity activity, final String[] to, final String[] cc, final String[] bcc, String emailSubject, String emailBody,
                                          List<String> attachmentPaths, boolean isHtml, String title, Integer requestCode){
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType(isHtml ? "text/html" : "text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, isHtml ? AppUtils.fromHtmlText(emailBody).toString() : emailBody);
        if (cc != null) {
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (bcc != null) {
            emailIntent.putExtra(Intent.EXTRA_BCC, bcc);
        }

        // Paths whose file does not exist are skipped without notice, and the list is attached
        // even when it is empty.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (attachmentPaths !=null && !attachmentPaths.isEmpty()) {
            for (String path :  attachmentPaths) {
                File file = new File(path);
                if (file.exists()) {
                    uris.add(AppUtils.getFileUri(activity, file));
                }
            }
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(emailIntent, title);
        // When no app can handle the inner intent, nothing is started and the caller gets no
        // signal.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    /**
     * Builds the same intent as sendEmailForResult, but the body goes in unconverted and the
     * chooser has a title. Any exception from starting it is shown as a short toast instead of
     * propagating.
     */
    public static void sendEmail(Activity activity, String recipient, String subject, String body, String title) {
        if (recipient == null) {
            recipient = "";
        }
        String[] addrArray = parseAddresses(recipient);
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, addrArray);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(email, title));
        } catch(Exception ex) {
            Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
