/*
 * Builds and shows an alert dialog to create or edit a note template, with a name field, a
 * category field with a picker, and a rich-text body with bold, italic, underline and remove
 * buttons. Callers fill the fields through the setters (setDbHelper and setTemplate are required)
 * and then call loadTagsAndShow. It loads category names in the background and only then builds
 * the view. Save runs validateInput, then confirmSave, which checks the license key and then the
 * account key, and either calls saveTemplate at once or hands it to a feature gate. saveTemplate
 * writes through the database helper, shows a toast, calls the listener and closes the dialog only
 * on success.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.commonsware.cwac.richedit.RichEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener;
import com.obtanor.atworkseries.doctor_v2.editors.EffectToggleListener;
import com.obtanor.atworkseries.doctor_v2.ui.activity.TagListActivity;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

/**
 * Keeps all its state in plain fields, so each instance backs a single shown dialog. The fragment
 * is used only to bind the rich-text toolbar.
 */
public class NoteTemplateEditDialog {

    public interface TemplateSavedListener {
        void onTemplateSaved(long templateId);
    }

    private Activity activity;
    private final Fragment fragment;
    private TemplateSavedListener listener;

    private AppDatabase dbHelper;
    private Company template;
    /**
     * Zero means a new template: it picks the "new" title, and that zero is also what the listener
     * receives after saving.
     */
    private long templateId;
    private String name;
    private String category;
    private String text;
    /**
     * Null until the background query in loadTagsAndShow finishes, which is why showEditor is
     * called only from onPostExecute.
     */
    private ArrayList<String> tagNames;

    private EditText nameField;
    private EditText categoryField;
    private RichEditText textField;
    private TextInputLayout titleLayout;

    public NoteTemplateEditDialog(Activity activity, Fragment fragment, TemplateSavedListener listener){
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setText(String text){
        this.text = text;
    }

    public void setCategory(String category){
        this.category = category;
    }

    public void setTemplate(Company list){
        this.template = list;
    }

    public void setTemplateId(long id){
        this.templateId = id;
    }

    public void setDbHelper(AppDatabase db){
        this.dbHelper = db;
    }

    public void loadTagsAndShow(){
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids){
                // Needs dbHelper and template to be set beforehand, since both are dereferenced
                // here on the background thread.
                tagNames = dbHelper.getNoteCategories(template.getId(),null,null,null,null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid){
                showEditor();
            }
        };

        task.execute();
    }

    private void showEditor(){
        // For example, templateId 0 gives the "new note template" title, and 42 gives the "edit"
        // title.
        int titleRes = templateId == 0 ? R.string.title_new_note_template : R.string.title_edit_note_template;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_note_template_form,null);

        // references to the input fields...
        nameField = (EditText)view.findViewById(R.id.name);
        titleLayout = (TextInputLayout)view.findViewById(R.id.input_title);
        // A blank preset name leaves the field as the layout defines it, while the category below
        // is always set.
        if (!AppUtils.isBlank(name)){
            nameField.setText(name);
        }

        categoryField =  (EditText)view.findViewById(R.id.category);
        categoryField.setText(AppUtils.trimOrEmpty(category));

        textField =  (RichEditText)view.findViewById(R.id.text);

        // The toolbar is bound before the stored text is loaded and before the effect buttons
        // below get their listeners.
        RichTextToolbarHelper.bindToolbarFull(fragment, view, textField, false);

        if (!AppUtils.isBlank(text)){
            // Stored text is HTML, the form saveTemplate writes with Html.toHtml, so it is parsed
            // back into spans for editing.
            Spanned html = AppUtils.fromHtmlText(text);
            textField.setText(html);
        }

        View current = view.findViewById(R.id.btn_richtext_bold);
        EffectToggleListener boldListener = new EffectToggleListener(textField, RichEditText.BOLD);
        current.setOnClickListener(boldListener);

        current = view.findViewById(R.id.btn_richtext_italics);
        EffectToggleListener italicsListener = new EffectToggleListener(textField, RichEditText.ITALIC);
        current.setOnClickListener(italicsListener);

        current = view.findViewById(R.id.btn_richtext_underline);
        EffectToggleListener underLineListener = new EffectToggleListener(textField, RichEditText.UNDERLINE);
        current.setOnClickListener(underLineListener);

        current = view.findViewById(R.id.btn_richtext_remove);
        // The remove button passes a null effect, unlike the three style buttons above.
        EffectToggleListener noLineListener = new EffectToggleListener(textField, null);
        current.setOnClickListener(noLineListener);

        // Gets the category names loaded in the background. The picker's clear and select
        // callbacks only change the category field text.
        view.findViewById(R.id.category_btn).setOnClickListener(new CategoryPickerListener(activity,tagNames,new CategoryPickerListener.CategoryPickerCallback(){
            @Override
            public void onClear(){
                categoryField.setText("");
            }

            @Override
            public void onSelect(String category){
                categoryField.setText(category);
            }
        }));

        // The buttons get null listeners here, and the real handlers are attached in onShow, where
        // getButton returns the created buttons. Because of this, pressing Save or Tags does not
        // close the dialog automatically.
        final AlertDialog dialog = AppUtils.createAlertDialogBuilder(activity)
                .setTitle(titleRes)
                .setView(view)
                .setPositiveButton(R.string.title_save,null)
                .setNegativeButton(R.string.title_cancel,null)
                .setNeutralButton(R.string.title_tags,null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                final AlertDialog alertDialog = (AlertDialog)dialogInterface;
                Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v)
                    {
                        // The dialog stays open when validation fails; only a successful
                        // saveTemplate dismisses it.
                        validateInput(dialogInterface);
                    }
                });

                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view)
                    {
                        // Opens the tag list on top, with this dialog left open.
                        Intent tagsActivity = new Intent(activity,TagListActivity.class);
                        activity.startActivity(tagsActivity);
                    }
                });

            }

        });

        dialog.show();
    }

    private void confirmSave(final DialogInterface dialog)
    {

        // The account key is checked only when the license key check fails.
        boolean ok = AppPrefs.checkLicenseKey(activity);
        if (!ok)
        {
            ok = AppPrefs.checkAccountKey(activity);
        }

        if (!ok)
        {
            // When neither key passes, the save is wrapped as an action for the feature gate; when
            // or whether it runs is up to showFeatureGate.
            AppUtils.showFeatureGate(activity,activity.getString(R.string.msg_save_predefined_notes),new AppPrefs.KeyedAction(){
                @Override
                public void execute()
                {
                    saveTemplate(dialog);
                }

                @Override
                public String getKey()
                {
                    return "D9CB22588276746BDA24FF9A6C16ED2B";
                }
            });
            // Returning here keeps the save from running before the gate's action is executed.
            return;
        }

        // license key ok, save the note
        saveTemplate(dialog);
    }

    private void validateInput(DialogInterface dialog){

        try
        {
            // try gets value of each input field
            // tries to check for valid values
            String title = null;
            String text = null;

            if (AppUtils.isTextViewEmpty(nameField) == false){
                title = nameField.getText().toString().trim();
            }

            if (AppUtils.isTextViewEmpty(textField) == false){
                // The body is checked for emptiness on the raw field, then stored as trimmed HTML.
                text = Html.toHtml(textField.getText()).trim();
            }

            // Both a non-empty name and a non-empty body are needed before saving can go on.
            boolean isOk = (title != null && text != null) ? true:false;

            // notify user for invalid/missing values
            if (!isOk){

                if (title == null){
                    // Only the name gets an inline error; a missing body is reported by toast. An
                    // error shown on the name is cleared only when both values pass.
                    titleLayout.setErrorEnabled(true);
                    String msg = activity.getString(R.string.title_required_field);
                    titleLayout.setError(msg);
                }

                if (text == null){
                    String msg = activity.getString(R.string.msg_template_text_required);
                    AppUtils.showShortToast(activity,msg);
                }

            }

            if (isOk){
                // if title and text are valid, proceed
                titleLayout.setErrorEnabled(false);

                confirmSave(dialog);

            }

        }
        catch (Exception ex)
        {
            // Any exception during validation or saving is shown as a toast with the exception
            // text, and the dialog stays open.
            Toast.makeText(activity,ex.toString(),Toast.LENGTH_SHORT).show();
        }

    }

    private void saveTemplate(DialogInterface dialog){
        // The fields are read again here rather than reusing the validated values, so the name is
        // saved as typed, not trimmed.
        String title = nameField.getText().toString();
        String cat = categoryField.getText().toString();
        String text = Html.toHtml(textField.getText());

        boolean saved = dbHelper.saveTemplateNote(template,templateId,title,cat,text);
        String msg = templateId > 0 ? activity.getString(R.string.msg_success_saved) : activity.getString(R.string.msg_success_saved);

        if (!saved){
            msg = activity.getString(R.string.msg_failed_to_save);
        }

        AppUtils.showShortToast(activity,msg);

        // Called whether or not the save succeeded. It gets the field as set by the caller; the
        // long is passed by value, so for a new template it is still 0.
        listener.onTemplateSaved(templateId);

        if (saved){
            // On failure the dialog stays open so the user can retry.
            dialog.dismiss();
        }

    }
}
