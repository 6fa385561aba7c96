/*
 * Edits the SMS template of kind 3 for the current practice as raw text. onCreateView loads the
 * record with database.getTemplate and shows its getApproverName text. Saving wraps the edited
 * text with withApprovalVitals and writes the JSON to column tp_text of the record with that _id.
 * Reset only puts the default template text into the editor, and the tags menu opens
 * TagListActivity with request code 1.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.ClinicalRecord;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import org.json.JSONObject;

public class SmsTemplateSetupFragment extends BaseFragment {
    private ClinicalRecord template;
    private EditText editText;

    private void showResetConfirm(){
        // Asks before replacing the editor text with the defaults; cancel leaves the text
        // unchanged.
        AppUtils.createAlertDialogBuilder(getActivity()).setMessage(R.string.msg_load_the_original_sms_templates_)
                .setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDefaultTemplate();
                    }
                })
                .setNegativeButton(R.string.title_cancel, null)
                .create().show();
    }

    protected void loadDefaultTemplate() {
        // Builds a temporary kind-3 record from the default data only to read its text. The
        // template field keeps its id, so a later save still updates the stored record.
        String tplt = DatabaseHelper.defaultSmsTemplate(getActivity());
        ClinicalRecord template = new ClinicalRecord();
        template.setKind(3);
        template.setData(tplt);
        editText.setText(template.getApproverName());
    }

    public boolean saveTemplate() {
        // Blank text shows a toast and returns false without writing. Otherwise the result of
        // updateTemplatePrint is both shown in a dialog and returned.
        String jsonStr = editText.getText().toString();

        if (AppUtils.isBlank(jsonStr)) {
            showLongToast(getString(R.string.msg_appointment_template_is_required));
            return false;
        }

        // Combines the edited text into the template's JSON, which is stored whole as tp_text.
        JSONObject jsObj = template.withApprovalVitals(jsonStr, null);

        ContentValues cv = new ContentValues();
        cv.put("_id", template.getId());
        cv.put("tp_text", jsObj.toString());

        boolean saved = database.updateTemplatePrint(cv);

        AppUtils.createAlertDialogBuilder(getContext()).setTitle(getString(saved ? R.string.msg_success_saved : R.string.msg_failed_to_save))
                .setPositiveButton(R.string.title_ok, null)
                .create().show();
        return saved;
    }

    protected void loadTemplate() {
        String jsonStr = template.getApproverName();
        editText.setText(jsonStr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu inflates the save, reset and tags items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tpl_setup_sms, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frament_template_setup_sms, null);

        editText = v.findViewById(R.id.tpl_appointment_text);
        // Loaded each time the view is created, replacing any unsaved text.
        template = database.getTemplate(practice.getId(), 3);
        loadTemplate();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveTemplate();
            return true;
        }

        if (item.getItemId() == R.id.menu_reset) {
            showResetConfirm();
            return true;
        }

        if (item.getItemId() == R.id.menu_tags) {
            Intent launchIntent = new Intent(getActivity(), TagListActivity.class);
            startActivityForResult(launchIntent, 1);
            return true;
        }

        // Other menu items are left to other handlers.
        return false;
    }

}
