/*
 * Edits the email template, the practice's record of kind 2, as a title plus rich text.
 * onCreateView binds the formatting toolbar, fetches the record and copies its approver title and
 * text into the views. The menu then saves them back to the database, reloads the default template
 * into the views, or opens the tag list. A host activity that implements OnTemplateSavedListener
 * is told whether each database save succeeded.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.json.JSONObject;

public class TemplateSetupEmailFragment extends BaseFragment {

    /**
     * Fetched in onCreateView; saveTemplate uses its id and JSON, so saving requires the view to
     * have been created.
     */
    private ClinicalRecord template;
    private RichEditText messageEditor;
    private TextView titleView;
    OnTemplateSavedListener listener;

    // Callback interface for Parent activity
    public interface OnTemplateSavedListener{
        public void onTemplateSaved(boolean success);
    }


    private void showResetDialog(){
        AppUtils.createAlertDialogBuilder(getActivity())
                .setMessage(R.string.msg_load_the_original_email_templates_)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetToDefaultTemplates();
                    }
                }).setNegativeButton(R.string.title_cancel, null).create().show();
    }

    /**
     * The defaults only fill the views. Nothing is written until saveTemplate runs, so leaving
     * without saving keeps the stored template.
     */
    protected void resetToDefaultTemplates(){
        String initText = DatabaseHelper.defaultEmailTemplate(getActivity());
        // A fresh, unsaved record of kind 2 is used only to read the approver title and text out
        // of the default data.
        ClinicalRecord clinicalRecord = new ClinicalRecord();
        clinicalRecord.setKind(2);
        clinicalRecord.setData(initText);
        messageEditor.setText(AppUtils.fromHtmlText(clinicalRecord.getApprover()));
        titleView.setText(clinicalRecord.getApproverTitle());
        AppUtils.createAlertDialogBuilder(getContext()).setTitle(R.string.done)
                .setMessage(R.string.msg_done_changing_default_templates)
                .setPositiveButton(R.string.title_ok,null).create().show();
    }

    /**
     *
     * @return boolean - true if save is successful, otherwise false
     */
    public boolean saveTemplate() {
        // The editor content is stored as HTML; fromHtmlText turns it back into styled text when
        // it is loaded.
        String approverText = Html.toHtml(messageEditor.getText());
        String approverTitle = titleView.getText().toString();
        int message = 0;
        // Text is checked before title, so when both are blank only the text message shows. On
        // either failure nothing is saved, a long toast is shown and the listener is not called.
        if (AppUtils.isBlank(approverText)){
            message = R.string.msg_template_text_required;
        } else if (AppUtils.isBlank(approverTitle)){
            message = R.string.msg_template_title_required;
        } else {
            // The approver fields are written into the record's JSON, and that whole JSON replaces
            // tp_text for the row whose _id is the template's id.
            JSONObject templateText = template.withApprover(approverTitle,approverText,null,null);
            ContentValues values = new ContentValues();
            values.put("_id", Long.valueOf(template.getId()));
            values.put("tp_text", templateText.toString());
            boolean success = database.updateTemplatePrint(values);
            // Both success and failure of the database update show a short toast and reach the
            // listener.
            message = success ? R.string.msg_success_saved : R.string.msg_failed_to_save;
            AppUtils.showShortToast(getContext(),getString(message));
            if(null!=listener){
                listener.onTemplateSaved(success);
            }
            return success;
        }
        showLongToast(getString(message));
        return false;
    }


    protected void loadTemplate() {
        String approverText = template.getApprover();
        String approverTitle = template.getApproverTitle();

        template.getVitals();
        template.getVitalsTitle();

        messageEditor.setText(AppUtils.fromHtmlText(approverText));
        titleView.setText(approverTitle);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is told about save results if it implements the listener.
        if (context instanceof OnTemplateSavedListener) {
            listener = (OnTemplateSavedListener) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the save, reset and tags items appear and reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tpl_setup_email, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frament_template_setup_email, null);
        messageEditor = (RichEditText) view.findViewById(R.id.tpl_appointment_text);
        titleView = (TextView) view.findViewById(R.id.tpl_appointment_title);

        // Connects the formatting toolbar in this layout to the editor.
        RichTextToolbarHelper.bindToolbarByTag(this, view, "appointment", messageEditor);

        template = database.getTemplate(practice.getId(), 2);
        loadTemplate();
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveTemplate();
            return true;
        } else if (item.getItemId() == R.id.menu_reset) {
            showResetDialog();
            return true;
        }else if (item.getItemId() == R.id.menu_tags) {
            startActivityForResult(new Intent(getActivity(), TagListActivity.class),1);
            return true;
        }
        // Unhandled items return false so that other handlers can take them.
        return false;
    }
}
