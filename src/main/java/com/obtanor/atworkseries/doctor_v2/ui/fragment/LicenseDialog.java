/*
 * Opens a full-screen, cancelable dialog that shows the app license, read as HTML text from a raw
 * resource, with a close button that dismisses it.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class LicenseDialog {

    private final Context context;

    public LicenseDialog(Context context) {
        this.context = context;
    }

    public static LicenseDialog create(Context context) {
        return new LicenseDialog(context);
    }

    public void show() {

        // The whole resource is read into one string before the dialog is built.
        String text = AppUtils.readStreamToString(context.getResources().openRawResource(R.raw.page_app_license));

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_license);
        dialog.setCancelable(true);

        // Copying the window's current attributes keeps every setting except the width and height,
        // which become match-parent.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        TextView textView = dialog.findViewById(R.id.txt_license);
        textView.setText(
                AppUtils.fromHtmlText(text)
        );

        ImageButton closeButton = dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The changed attributes are applied once the dialog is shown.
        dialog.getWindow().setAttributes(lp);
    }
}
