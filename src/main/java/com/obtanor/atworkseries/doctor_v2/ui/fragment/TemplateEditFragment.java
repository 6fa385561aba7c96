/*
 * Edits or creates a predefined note template with a title, category and rich-text body, stored
 * per practice. onCreate picks the mode from the id argument: a positive id loads the stored
 * template, otherwise a new TemplateNoteData is filled from the arguments, and onCreateView copies
 * it into the form. Saving reads the form, converts the body to HTML, checks the required fields
 * and the license state, and writes through the inherited database. The stored text then goes back
 * to the host through TemplateSaveListener. Deleting asks for confirmation first and also ends
 * through the listener, which the host activity must implement because onAttach casts to it.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseDialogFragment;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.ui.helper.RichTextToolbarHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

public class TemplateEditFragment extends BaseFragment {

    /**
     * Template text
     */
    private RichEditText bodyEdit;

    /**
     * Template title
     */
    private EditText titleEdit;

    /**
     * Item identifier
     */
    private TextView templateIdView;

    /**
     * Edit existing
     */
    private boolean isExisting;

    /**
     * Template category
     */
    private AutoCompleteTextView categoryEdit;

    /**
     * Zero for a new template until insertTemplateNote returns the row id; saveTemplate rereads
     * the row by this id after either an insert or an update.
     */
    private long templateId;

    /**
     * Holds only the initial form values; saving reads the widgets, not this object.
     */
    private TemplateNoteData template;

	/**
	 * Value from the tpl_any argument, passed back unchanged as the first argument of
	 * onTemplateSaved.
	 */
	private String extraValue;

	/**
	 * Set in onAttach; the save and delete paths call it without a null check.
	 */
	TemplateSaveListener listener;

    @Override
    public int getTitleResId() {
        return R.string.blank;
    }

    /**
     * Shows a yes/cancel dialog titled with the template name; only yes deletes, and cancel just
     * closes the dialog. The id is passed on as a string because onDeleteConfirmed takes it in
     * that form.
     */
    private void confirmDelete(final long id, String title) {
        String msg = getActivity().getString(R.string.msg_confirm_delete_template, title);
        AppUtils.createAlertDialogBuilder(getActivity()).setTitle(msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDeleteConfirmed(String.valueOf(id));
            }
        }).setNegativeButton(R.string.title_cancel, null).create().show();
    }
    /**
     * Collects the form and checks for a blank title before a blank body; either failure shows a
     * long toast and saves nothing.
     */
    private void saveFromForm() {
        final String title = titleEdit.getText().toString();
        final String cats = categoryEdit.getText().toString();
        // Html.toHtml turns the styled body into HTML, the form that is stored and later read back
        // through AppUtils.fromHtmlText.
        final String text = Html.toHtml(bodyEdit.getText());

        if (AppUtils.isBlank(title)) {
            showLongToast(getString(R.string.msg_template_title_required));
            return;
        }
        if (AppUtils.isBlank(text)) {
            showLongToast(getString(R.string.msg_template_text_required));
            return;
        }

        final String cat;
        // The literal Default category is stored as an empty string, the same mapping onCreate
        // applies to incoming values. For example, a typed Default becomes empty and Cardio stays
        // Cardio.
        if (cats.equals("Default")) {
            cat = "";
        } else {
            cat = cats;
        }

        // Without a valid license key and without a valid account key, the save is handed to the
        // feature gate, which calls saveTemplate only from its execute callback. The final locals
        // carry the form values into that callback. With either key valid, saving happens at once.
        if (!AppPrefs.checkLicenseKey(getContext()) && !AppPrefs.checkAccountKey(getContext())) {
            AppUtils.showFeatureGate(getActivity(), getString(R.string.msg_save_predefined_notes), new AppPrefs.KeyedAction() {
                @Override
                public String getKey() {
                    return "D9CB22588276746BDA24FF9A6C16ED2B";
                }

                @Override
                public void execute() {
                    saveTemplate(title, cat, text);
                }
            });
            return;
        }

        saveTemplate(title, cat, text);
    }

    /**
     * Builds the row with the category, the current practice id, the name, the HTML text and an
     * empty type, then either updates the shown id or inserts a new row.
     */
    private void saveTemplate(String title, String category, String text) {
        ContentValues values = new ContentValues();
        values.put("tn_cat", category);
        values.put("tn_co_id", practice.getId());
        values.put("tn_name", title);
        values.put("tn_text", text);
        values.put("tn_type", "");

        boolean saved;
        if (isExisting) {
            // The id updated here is the one shown in templateIdView, which onCreateView fills
            // only for an existing template.
            String idstr = templateIdView.getText().toString();
            saved = database.updateTemplate(values, Long.parseLong(idstr));
        } else {
            templateId = database.insertTemplateNote(values);
            // An insert counts as saved only when the returned row id is positive; zero or a
            // negative value reports failure.
            saved = templateId > 0;
        }
        if (saved) {
            // The row is reread so the host receives the text as stored; a failed save sends an
            // empty text instead.
            TemplateNoteData createdTemplate = database.getTemplateNote(templateId);
            listener.onTemplateSaved(extraValue, category, createdTemplate.getText());
        } else {
            listener.onTemplateSaved(extraValue, category, "");
        }
    }

    /**
     * Parses the id, deletes the row and calls onFinished in both outcomes; only a successful
     * delete also sets RESULT_OK on the activity. A non-numeric id throws NumberFormatException.
     */
    public void onDeleteConfirmed(String id) {
        if (database.deleteTemplate(Long.valueOf(id))) {
            listener.onFinished();
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            listener.onFinished();
        }
    }

    /**
     * Dialog whose positive button passes its tag to onDeleteConfirmed, so the tag must be the
     * template id as a decimal string.
     */
    @SuppressLint("ValidFragment")
    class ConfirmDeleteDialog extends BaseDialogFragment {
        @Override
        protected void doPositiveClick(String dialogTag) {
            onDeleteConfirmed(dialogTag);
        }
    }

    /**
     * onTemplateSaved receives extraValue, the stored category and either the saved text or an
     * empty string; onFinished follows every delete attempt.
     */
    public interface TemplateSaveListener {
        void onTemplateSaved(String extraValue, String category, String text);
        void onFinished();
    }

    /**
     * Fetches the practice's note categories that feed the category dropdown.
     */
    protected ArrayList<String> loadCategories() {
        ArrayList<String> items = database.getNoteCategories(practice.getId(), "", null, null, null);
        return items;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement TemplateSaveListener.
		listener = (TemplateSaveListener)activity;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = 0;
        String title = "";
        String cat = "";
        String text = "";
        Bundle args = getArguments();
        if (args != null) {
            id = args.getLong("id"); //0 for add new, >0 for edit.
            title = args.getString("tpl_title");
            cat = args.getString("tpl_category");
            text = args.getString("tpl_value");
			extraValue = args.getString("tpl_any");
            // Uses the same Default-to-empty mapping as saveFromForm, so the form shows an empty
            // category in that case.
            if (cat != null) {
                if (cat.equals("Default")) {
                    cat = "";
                }
            }
        }
        templateId = id;
        // A positive id switches to edit mode and loads the row; otherwise the arguments seed a
        // new template, and with no arguments every field starts empty.
        if (templateId > 0) {
            isExisting = true;
            template = database.getTemplateNote(templateId);
        } else {
            //create new
            isExisting = false;
            template = new TemplateNoteData();
            template.setName(title);
            template.setCategory(cat);
            template.setText(text);
        }
        // Required for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_template_edit, menu);
		// Delete is offered only in edit mode, the only mode in which templateIdView is filled.
		menu.findItem(R.id.menu_delete).setVisible(isExisting);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_template_edit, null);
        titleEdit = (EditText) rootView.findViewById(R.id.template_title);
        titleEdit.setText(template.getName());
		
        categoryEdit = (AutoCompleteTextView) rootView.findViewById(R.id.template_category);
        ArrayList<String> tpl_categories = loadCategories();
        ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, tpl_categories);
        categoryEdit.setAdapter(cAdapter);
		// Opens the suggestions on any touch, even when the field is empty; returning false lets
		// normal touch handling continue.
		categoryEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				categoryEdit.showDropDown();
				return false;
			}
		});
        categoryEdit.setText(template.getCategory());
		
        bodyEdit = (RichEditText) rootView.findViewById(R.id.template_text);
        RichTextToolbarHelper.bindToolbar(rootView, bodyEdit);
        // A null text leaves the editor empty instead of being parsed.
        if (template.getText() != null) {
            bodyEdit.setText(AppUtils.fromHtmlText(template.getText()));
        }
		// The id view is looked up only in edit mode; both update and delete read the id back from
		// it.
		if (isExisting) {
			templateIdView = (TextView) rootView.findViewById(R.id.template_id);
			templateIdView.setText(String.valueOf(template.getId()));            
		}
		return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home sets RESULT_CANCELED and finishes the activity, then falls through to the
        // superclass handler because no other id matches.
        if (item.getItemId() == android.R.id.home) {
			getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
        if (item.getItemId() == R.id.menu_save) {
            saveFromForm();
            return true;
        }
        if (item.getItemId() == R.id.menu_delete) {
            confirmDelete(Long.parseLong(templateIdView.getText().toString()), titleEdit.getText().toString());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
