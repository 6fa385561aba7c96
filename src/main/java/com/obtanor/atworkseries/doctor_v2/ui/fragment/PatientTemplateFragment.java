/*
 * Edits a print template's header, body and footer as rich text. On inflation it loads the
 * template for the current dataStore id, turns each stored HTML part into styled text and binds a
 * formatting toolbar to each editor. Save converts the three editors back to HTML, merges them
 * into the template's JSON and updates the row by its id. Reset refills the editors from bundled
 * raw resources without saving. Cancel and Save are reported to the host when it implements
 * TemplateActionListener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.json.JSONObject;

public class PatientTemplateFragment extends ViewStubFragment {
    private RichEditText headerText;
    private RichEditText bodyText;
    private RichEditText footerText;

    private ClinicalRecord template;
    private TemplateActionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is optional; if it doesn't implement the interface, listener stays null and
        // save and cancel notify no one.
        if (context instanceof TemplateActionListener) {
            listener = (TemplateActionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tpl_setup_print, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tags) {
            openTagList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_patient_history_template;
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {
        headerText = (RichEditText) rootView.findViewById(R.id.txt_header);
        bodyText = (RichEditText) rootView.findViewById(R.id.txt_body);
        footerText = (RichEditText) rootView.findViewById(R.id.txt_footer);

        // Each toolbar is found by its tag in the layout and drives the editor passed with it.
        RichTextToolbarHelper.bindToolbarByTag(this, rootView, "header", headerText);
        RichTextToolbarHelper.bindToolbarByTag(this, rootView, "body", bodyText);
        RichTextToolbarHelper.bindToolbarByTag(this, rootView, "footer", footerText);

        // Loads the template for the current dataStore id with the fixed second argument 1;
        // saveTemplate later updates the same record by its id.
        template = database2.getTemplate(dataStore.getId(), 1);

        String header = template.getHeader();
        String body = template.getBody();
        String footer = template.getFooter();

        headerText.setText(AppUtils.fromHtmlText(header));
        bodyText.setText(AppUtils.fromHtmlText(body));
        footerText.setText(AppUtils.fromHtmlText(footer));

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTemplate();
            }
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancel();
            }
        });

        rootView.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTemplates();
            }
        });
    }

    private void notifyCancel() {
        if (listener != null) {
            listener.onTemplateCancelled();
        }
    }

    /**
     * Asks for confirmation, then loads the bundled header, line and footer templates into the
     * editors. The stored template changes only if Save is pressed afterwards.
     */
    private void resetTemplates() {
        AppUtils.createAlertDialogBuilder(getContext())
                .setTitle(R.string.title_reset_to_app_default)
                .setMessage(R.string.msg_are_you_sure)
                .setNegativeButton(R.string.title_cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // All three reads finish before any editor changes, so a failed read
                            // leaves every editor as it was and only prints the stack trace.
                            String header = AppUtils.readStreamToString(getResources().openRawResource(R.raw.tpl_print_visit_header));
                            String body = AppUtils.readStreamToString(getResources().openRawResource(R.raw.tpl_print_visit_line));
                            String footer = AppUtils.readStreamToString(getResources().openRawResource(R.raw.tpl_print_visit_footer));

                            headerText.setText(AppUtils.fromHtmlText(header));
                            bodyText.setText(AppUtils.fromHtmlText(body));
                            footerText.setText(AppUtils.fromHtmlText(footer));

                            AppUtils.createAlertDialogBuilder(getContext())
                                    .setMessage(R.string.msg_done_changing_default_templates)
                                    .setPositiveButton(R.string.title_ok, null)
                                    .create()
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();

    }

    /**
     * Html.toHtml turns each editor's styled text into HTML, and the three parts are combined into
     * the template's JSON. That JSON is written as tp_text to the row with the template's id.
     */
    private void saveTemplate() {
        String header = Html.toHtml(headerText.getText());
        String body = Html.toHtml(bodyText.getText());
        String footer = Html.toHtml(footerText.getText());

        JSONObject td = template.withHeaderBodyFooter(header, body, footer);

        ContentValues data = new ContentValues();
        data.put("_id", template.getId());
        data.put("tp_text", td.toString());

        boolean done = database2.updateTemplatePrint(data);

        // The toast reports whether the update worked, and the listener is told in either case.
        AppUtils.showShortToast(getContext(), getString(done ? R.string.msg_success_saved : R.string.msg_failed_to_save));

        if (listener != null) {
            listener.onTemplateSaved();
        }
    }

    private void openTagList() {
        // Opens the tag list with request code 1.
        startActivityForResult(new Intent(getActivity(), TagListActivity.class), 1);
    }

    /**
     * Implemented by the hosting context to learn whether the user saved or cancelled the template
     * editor.
     */
    public interface TemplateActionListener {
        void onTemplateSaved();

        void onTemplateCancelled();
    }
}
