/*
 * Shows release notes read from a raw HTML resource in a full-screen, title-less dialog that holds
 * a WebView and a close button, with long presses on the title counted toward a toast.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class WhatsNewDialog {
    private final Context context;
    /**
     * Counts long presses on the title. It lives on the instance, so presses across several show()
     * calls add up, and only the third press shows the toast, not any later one.
     */
    private int tapCount;

    public WhatsNewDialog(Context context) {
        this.context = context;
    }

    public static WhatsNewDialog create(Context context) {
        return new WhatsNewDialog(context);
    }


    public void show() {

        // The raw resource is read whole into a string and handed to loadData as HTML in UTF-8.
        String content = AppUtils.readStreamToString(context.getResources()
                .openRawResource(R.raw.page_whats_new_));
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_whats_new);
        dialog.setCancelable(true);
        // The window's current attributes are copied and widened to fill the screen, then applied
        // after show().
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        WebView txt = (WebView) dialog.findViewById(R.id.txt_content);
        txt.loadData(content,"text/html", "utf-8");
        String title = "1.47.0" + " - " + 88;
        dialog.findViewById(R.id.txt_title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The third long press shows the version code
                if (++tapCount == 3) {
                    AppUtils.showShortToast(context, "" + 88);
                }
                return true;
            }
        });
        ImageButton ok = (ImageButton) dialog.findViewById(R.id.btn_close);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(params);
    }


}
