/*
 * Displays the bundled What's New text in a WebView. The raw resource is read into a string, each
 * newline becomes a <br/> inside a <pre> block, and the page loads as UTF-8 HTML. If reading
 * fails, the exception is swallowed and an empty page is shown.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.InputStream;

/**
 * Fragment for the What's New page
 *
 */
public class WhatsNewFragment extends BaseFragment {
    /**
     * Runs after the view exists, since getView() must return the inflated layout before the
     * WebView can be found.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputStream raw;
        String content = "";
        try {
            raw = getResources().openRawResource(R.raw.page_whats_new_);
            content = AppUtils.readStreamToString(raw);
        } catch (Exception e) {
            // do nothing
        }

        final String html = "<pre>" + content.replaceAll("\n", "<br/>") + "</pre>";
        final WebView web = (WebView) getView().findViewById(R.id.content);
        web.setPadding(16, 16, 16, 16);
        web.loadData(html, "text/html", "utf-8");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_whatsnew, null);
    }
}
