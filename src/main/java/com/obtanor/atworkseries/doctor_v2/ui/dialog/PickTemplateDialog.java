/*
 * Lists one company's note templates in a sectioned RecyclerView, filtered by the search field and
 * by a category chosen through CategoryPickerListener, and hands a chosen template to
 * TemplatePickListener. Callers must supply the database and company through setDbHelper and
 * setProfile before the fragment's onCreate, because onCreate loads category names from them at
 * once. Each search, category change, data change, save or resume calls reloadTemplates, which
 * queries off the main thread and installs a fresh adapter. Tapping a row opens a preview whose
 * "use this" button passes the template on and closes the picker.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.adapter.NoteTemplateSectionedAdapter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.editors.ClearTextTouchListener;
import com.obtanor.atworkseries.doctor_v2.editors.SearchTextWatcher;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PickTemplateDialog extends BaseSettingsDialog {
    /**
     * showPreview compares this mode with currentMode. Because it is static, its value at
     * construction is copied into every new instance.
     */
    public static int defaultMode;
    private long selectedTemplateId;
    private AppDatabase dbHelper;
    /**
     * Set through setProfile; this field, not the profile the base class loads, is the one every
     * query in this class uses.
     */
    private Company profile;
    private TemplatePickListener listener;
    private String searchText;
    private String categoryFilter;
    private ArrayList<String> categoryNames;
    private EditText searchField;
    private RecyclerView templateList;
    private com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener categoryPanel;
    private int currentMode = defaultMode;

    /**
     * Preview template in dialog with option to pick it for use.
     */
    private void showPreview(final TemplateNoteData template) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_template_preview, null);

        TextView name = (TextView) view.findViewById(R.id.preview_name);
        EditText text = (EditText) view.findViewById(R.id.preview_text);

        name.setText(template.getName());
        text.setText(AppUtils.fromHtmlText(template.getText()));

        // Cancel closes only the preview, and the picker stays open.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.title_cancel, null);

        // Offer the "use this" action only in the default mode.
        if (currentMode == defaultMode) {
            // Picking reports the template and then dismisses the picker itself, while the preview
            // closes on its own as an AlertDialog button press.
            builder.setPositiveButton(R.string.msg_dlg_use_this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pickTemplate(template);
                    getDialog().dismiss();
                }
            });
        }

        builder.create().show();
    }

    /**
     * Pick template to get text from it.
     */
    private void pickTemplate(TemplateNoteData template) {
        listener.onTemplatePicked(template);
    }

    private View buildView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pick_template, null);
        templateList = (RecyclerView) view.findViewById(R.id.list);
        templateList.setLayoutManager(new LinearLayoutManager(getActivity()));
        templateList.setHasFixedSize(true);

        searchField = (EditText) view.findViewById(R.id.search_text);
        // Each change of the search text is stored in searchText and triggers a full reload.
        searchField.addTextChangedListener(new SearchTextWatcher(searchField, new SearchTextWatcher.OnSearchTextChangedListener() {
            @Override
            public void onSearchTextChanged(String text) {
                searchText = text;
                reloadTemplates();
            }
        }));
        searchField.setOnTouchListener(new ClearTextTouchListener(searchField));

        View categoryButton = view.findViewById(R.id.category_btn);
        // categoryPanel is built in onCreate, which runs before onCreateDialog calls buildView, so
        // the button gets a non-null listener.
        categoryButton.setOnClickListener(categoryPanel);

        return view;
    }

    /**
     * Used to set callback.
     */
    public static PickTemplateDialog newInstance(PickTemplateDialog.TemplatePickListener listener) {
        PickTemplateDialog dialog = new PickTemplateDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Returns the width in pixels of the default display, used to size the dialog.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Runs only from onCreate, so the category names are not rebuilt after templates are added or
     * the search changes.
     */
    private void loadCategories() {
        categoryNames = dbHelper.getNoteCategories(profile.getId(), null, searchText, null, null);
    }

    private void reloadTemplates() {
        new AsyncTask<Void, Void, ArrayList<TemplateNoteData>>() {
            HashMap<String, Integer> categories = new HashMap<>();

            @Override
            protected ArrayList<TemplateNoteData> doInBackground(Void... params) {
                ArrayList<TemplateNoteData> list = new ArrayList<>();
                // The query runs on the AsyncTask's background thread with the current category
                // filter and search text, and rows become list items in query order.
                Cursor cursor = dbHelper.queryTemplates(profile.getId(), null, categoryFilter, searchText, null, null);

                if (cursor != null) {
                    long id;
                    String cat;
                    String lastCat = null;
                    String name;
                    String text;
                    Calendar date;
                    TemplateNoteData item;

                    while (cursor.moveToNext()) {
                        id = AppDatabase.getLongColumn(cursor, "_id");
                        cat = AppDatabase.getStringValue(cursor, "tn_cat");
                        name = AppDatabase.getStringValue(cursor, "tn_name");
                        text = AppDatabase.getStringValue(cursor, "tn_text");
                        date = AppDatabase.readCalendar(cursor, "tn_last_access");

                        // Insert a section header whenever the category changes.
                        if ((lastCat == null || !lastCat.equals(cat)) && !AppUtils.isBlank(cat)) {
                            // A header row (category set, marked inactive, no id) comes before
                            // each change to a non-blank category. Example: rows in categories A,
                            // A, B give header A, two A items, header B, one B item. Rows with a
                            // blank category get no header, and a category that reappears after
                            // another gets a second header.
                            item = new TemplateNoteData();
                            item.setCategory(cat);
                            item.setInactive2(true);
                            list.add(item);
                        }

                        item = new TemplateNoteData();
                        item.setId(id);
                        item.setCategory(cat);
                        item.setName(name);
                        item.setText(text);
                        item.setDate(date);
                        list.add(item);

                        lastCat = cat;
                    }
                    // Closing here releases the cursor once all rows are copied into the list.
                    cursor.close();
                }

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<TemplateNoteData> list) {
                // A new adapter is built for every reload rather than updating the old one, and
                // the adapter's onDataChanged starts another reload.
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new NoteTemplateSectionedAdapter(getActivity(), PickTemplateDialog.this,
                        dbHelper, profile, list, new NoteTemplateSectionedAdapter.Callback() {
                    @Override
                    public void onDataChanged() {
                        reloadTemplates();
                    }

                    @Override
                    public void onItemSelected(TemplateNoteData template) {
                        showPreview(template);
                    }
                });
                templateList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void openNewTemplateDialog() {
        // The new-template editor gets the same database helper, the company, and the current
        // category filter as its starting category. After a save, the new id is kept and the list
        // reloads.
        NoteTemplateEditDialog dialog = new NoteTemplateEditDialog(getActivity(), this,
                new NoteTemplateEditDialog.TemplateSavedListener() {
                    @Override
                    public void onTemplateSaved(long id) {
                        selectedTemplateId = id;
                        reloadTemplates();
                    }
                });
        dialog.setDbHelper(dbHelper);
        dialog.setTemplate(profile);
        dialog.setCategory(categoryFilter);
        dialog.loadTagsAndShow();
    }

    /**
     * Returns this so setProfile and setDbHelper can be chained after newInstance.
     */
    public PickTemplateDialog setProfile(Company profile) {
        this.profile = profile;
        return this;
    }

    public PickTemplateDialog setDbHelper(AppDatabase dbHelper) {
        this.dbHelper = dbHelper;
        return this;
    }

    public PickTemplateDialog setInitialText(String text) {
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadCategories();
        categoryPanel = new com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener(getActivity(), categoryNames,
                new com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener.CategoryPickerCallback() {
                    @Override
                    public void onClear() {
                        categoryFilter = null;
                        reloadTemplates();
                    }

                    @Override
                    public void onSelect(String category) {
                        categoryFilter = category;
                        reloadTemplates();
                    }
                });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The neutral button gets a null handler here and is rewired in onResume, because a click
        // handler set through the builder would also dismiss the picker.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(getActivity());
        builder.setView(buildView());
        builder.setNeutralButton(R.string.title_new, null);
        builder.setNegativeButton(R.string.done, null);
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        // The width is 98 percent of the screen width, so a 1080-pixel screen gives 1058.4,
        // truncated to 1058 pixels; the height wraps the content.
        if (dialog != null) {
            // Expand size of dialog.
            dialog.getWindow().setLayout((int) (getScreenWidth(getActivity()) * 0.98), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Overwrite action for New button, to not close dialog on it.
        final AlertDialog dialog2 = (AlertDialog) getDialog();
        if(dialog2 != null)
        {
            // The button exists only once the dialog has been shown, which DialogFragment does in
            // onStart before onResume. Setting the View listener directly bypasses the automatic
            // dismiss.
            dialog2.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    openNewTemplateDialog();
                }
            });
        }

        // Re-reads the search field and reloads on every resume, so templates changed elsewhere
        // appear when the dialog returns to the foreground.
        searchText = searchField.getText().toString();
        reloadTemplates();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Receives the template chosen from a preview.
     */
    public interface TemplatePickListener {
        void onTemplatePicked(TemplateNoteData template);
    }
}
