/*
 * Shows the app license, bundled as an HTML raw resource, in a WebView. onCreateView inflates the
 * layout, and onActivityCreated, once the view exists, reads the resource into a string and loads
 * it. If reading fails, the text stays empty and the page is blank.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class LicenseFragment extends BaseFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String licenseText = "";
        try {
            licenseText = AppUtils.readStreamToString(getResources().openRawResource(R.raw.page_app_license));
        } catch (Exception e) {
            // ignore
        }
        WebView webView = (WebView) getView().findViewById(R.id.content);
        // View.setPadding takes pixels, so this is 16 raw pixels on each side, not scaled by
        // screen density.
        int padding = 16 ;
        webView.setPadding(padding,padding,padding,padding);
        webView.loadData(licenseText, "text/html", "utf-8");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_license, null);
    }
}
