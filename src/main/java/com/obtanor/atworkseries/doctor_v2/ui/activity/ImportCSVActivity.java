/*
 * Drives a four-step CSV import wizard for customers or visits, chosen by the "import_type" extra
 * ("customer" or "project"). Each step stores its result in a button's tag: csvFileButton holds
 * the picked file path, mappingButton holds the column mapping, and importOptionsButton holds a
 * summary label set by ImportOptionsConfirmListener. updateStepStates reads those tags to tint
 * step numbers and expand the following step, so a step appears once the step before it has a tag.
 * startImport then turns the tags and option fields into a JSON description. After confirmation it
 * hands that JSON to ImportCustomerTask or ImportVisitTask, and the activity finishes when the
 * task completes.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ImportCustomerTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.ImportVisitTask;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToEntityColumns;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToProjectColumns;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ImportMappingDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.FilePicker;
import com.obtanor.atworkseries.doctor_v2.utils.ThemeUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ViewAnimations;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportCSVActivity extends BaseCompatActivity {

    /**
     * Created in onCreate before initViews, so the file button's listener can rely on it being
     * set.
     */
    private FilePicker fileChooser;
    // STATE: Settings
    String importType;
    /**
     * These option fields are package-private so ImportOptionsConfirmListener can write the user's
     * choices into them; startImport copies them into the JSON.
     */
    String dateFormat;
    boolean allowDuplicate;
    String timeFormat;
    /**
     * Stays true until the options dialog is confirmed for a visit import. Customer imports never
     * read it.
     */
    boolean autoCreateCustomer = true;
    // STATE: UI
    private View step1View;
    private View step2View;
    private View step3View;
    private View step4View;
    private View step1NumberView;
    private View step2NumberView;
    private View step3NumberView;
    private View step4NumberView;
    /**
     * Its tag holds the picked file's path and is null until a file is chosen. That tag is both
     * the step 1 completion flag and the "file" value sent to the import task.
     */
    private Button csvFileButton;
    private View doneButton;
    /**
     * Its tag holds the last accepted column mapping. It serves as the step 2 completion flag and
     * is the mapping startImport reads.
     */
    private Button mappingButton;
    /**
     * Package-private because ImportOptionsConfirmListener sets its text and tag; a non-null tag
     * marks step 3 as done.
     */
    Button importOptionsButton;

    // STATE: data
    private HashMap<String, String> columnMapping;

    /**
     * Only step 1 starts visible. Steps 2 to 4 are hidden here and later expanded by
     * updateStepStates as each earlier step's button gets a tag.
     */
    private void initViews() {
        step1NumberView = findViewById(R.id.step_1_number);
        step2NumberView = findViewById(R.id.step_2_number);
        step3NumberView = findViewById(R.id.step_3_number);
        step4NumberView = findViewById(R.id.step_4_number);

        step1View = findViewById(R.id.step_1);
        step2View = findViewById(R.id.step_2);
        step3View = findViewById(R.id.step_3);
        step4View = findViewById(R.id.step_4);
        step2View.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        step4View.setVisibility(View.GONE);

        csvFileButton = (Button) findViewById(R.id.btn_csv_file);
        csvFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult matches before passing the picked
                // file back to fileChooser.
                fileChooser.openTextPicker(1);
            }
        });
        mappingButton = (Button) findViewById(R.id.btn_mapping_display);
        mappingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mapping dialog needs the CSV file, so clicks are ignored until step 1 has
                // stored a path.
                String csvFile = (String) csvFileButton.getTag();
                if (csvFile == null) {
                    return;
                }
                // The current columnMapping is passed in so reopening the dialog can start from
                // the previous choices. On the first open it is still null.
                ImportMappingDialog.newInstance(
                        importType, csvFile, columnMapping,
                        new ImportMappingDialog.OnMappingDoneListener() {
                            @Override
                            public void onMappingDone(HashMap<String, String> mapping, int mappingSize) {
                                ImportCSVActivity.this.columnMapping = mapping;

                                // mappingSize is the total reported by the dialog, so the "all
                                // mapped" text is used only when every column got an entry. For
                                // example, 3 of 5 picks msg_columns_mapped with the arguments 3
                                // and 5.
                                int mappedSize = mapping.keySet().size();
                                if (mappedSize == mappingSize) {
                                    mappingButton.setText(getString(R.string.msg_columns_mapped_all, mappedSize));
                                } else {
                                    mappingButton.setText(getString(R.string.msg_columns_mapped, mappedSize, mappingSize));
                                }

                                // The tag is set even for an empty mapping, but the steps are
                                // refreshed only when at least one column is mapped.
                                mappingButton.setTag(ImportCSVActivity.this.columnMapping);
                                if (mappedSize >= 1) {
                                    updateStepStates();
                                }

                            }
                        })
                        .showDialog(getSupportFragmentManager());
            }
        });
        importOptionsButton = (Button) findViewById(R.id.btn_import_options);
        // setupImportOptions branches on importType, so initViews has to run after onCreate has
        // read the extra.
        setupImportOptions();
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImport();
            }
        });
    }

    /**
     * Builds the options view for the current import type and binds it, with its controls and
     * format arrays, to one ImportOptionsListener on the options button. For "customer" the time
     * spinner, time formats and checkbox stay null. For "project" the duplicate radio group stays
     * null.
     */
    private void setupImportOptions() {

        View optionView = null;

        AppCompatSpinner spnDateFormat = null;
        String[] dateFormats = null;

        RadioGroup duplicateGroup = null;

        // === customer
        if (importType.equals("customer")) {
            // Inflated without a parent, because ImportOptionsListener later places this view
            // inside an AlertDialog.
            optionView = LayoutInflater.from(this).inflate(R.layout.activity_import_option_entity, null);
            duplicateGroup = (RadioGroup) optionView.findViewById(R.id.radio_duplicate);


            Date now = new Date();

            spnDateFormat = (AppCompatSpinner) optionView.findViewById(R.id.spn_date_format);
            dateFormats = getResources().getStringArray(R.array.entries_date_formats);
            ArrayAdapter<String> dateFormatArrayAdapter =
                    new ArrayAdapter<String>(this, R.layout.simple_spinner_item, dateFormats);
            dateFormatArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spnDateFormat.setAdapter(dateFormatArrayAdapter);
            // The first entry of entries_date_formats is the initial selection.
            spnDateFormat.setSelection(0);

        }

        // === visit
        String[] timeFormats = null;
        AppCompatSpinner spnTimeFormat = null;
        CheckBox autoCreateBox = null;

        if (importType.equals("project")) {
            // The visit options layout replaces the customer one; only one of the two branches
            // runs for a known import type.
            optionView = LayoutInflater.from(this).inflate(R.layout.activity_import_option_visit, null);
            autoCreateBox = (CheckBox) optionView.findViewById(R.id.chk_create_customer);

            Date now = new Date();

            // date format
            spnDateFormat = (AppCompatSpinner) optionView.findViewById(R.id.spn_date_format);
            dateFormats = getResources().getStringArray(R.array.entries_date_formats);
            ArrayAdapter<String> dateFormatArrayAdapter =
                    new ArrayAdapter<String>(this, R.layout.simple_spinner_item, dateFormats);
            dateFormatArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spnDateFormat.setAdapter(dateFormatArrayAdapter);
            spnDateFormat.setSelection(0); // default

            // time format
            spnTimeFormat = (AppCompatSpinner) optionView.findViewById(R.id.spn_time_format);
            timeFormats = getResources().getStringArray(R.array.entries_time_formats);
            ArrayAdapter<String> timeFormatArrayAdapter =
                    new ArrayAdapter<String>(this, R.layout.simple_spinner_item, timeFormats);
            timeFormatArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spnTimeFormat.setAdapter(timeFormatArrayAdapter);
            // Preselects index 1 when the company uses a 24-hour clock and index 0 otherwise, so
            // the order of entries_time_formats decides which format becomes the default.
            spnTimeFormat.setSelection(company.is24HourFormat() ? 1 : 0);


        }

        importOptionsButton.setOnClickListener(
                new ImportOptionsListener(this,
                        optionView,
                        spnDateFormat,
                        dateFormats,
                        duplicateGroup,
                        spnTimeFormat,
                        timeFormats,
                        autoCreateBox));
    }

    /**
     * Recomputes the whole wizard from the three button tags, so it can be called after any step
     * changes. Each completed step turns its own number green and expands the step after it. For
     * example, a picked file with no mapping yet gives a green step 1, grey steps 2 and 3, step 2
     * expanded, and steps 3 and 4 collapsed. It is package-private because
     * ImportOptionsConfirmListener calls it.
     */
    final void updateStepStates() {
        boolean isCsvSelected = csvFileButton.getTag() != null;
        boolean isMappingSelected = mappingButton.getTag() != null;
        boolean isImportOptions = importOptionsButton.getTag() != null;

        // View appearance
        setStepNumberTint(step1NumberView, isCsvSelected);
        setStepNumberTint(step2NumberView, isMappingSelected);
        setStepNumberTint(step3NumberView, isImportOptions);

        // animate views
        setStepVisible(step2View, isCsvSelected);

        setStepVisible(step3View, isMappingSelected);

        setStepVisible(step4View, isImportOptions);

    }

    /**
     * Checks the inputs in a fixed order and toasts only the first one missing. It then builds the
     * JSON for the chosen import type and asks for confirmation before any task runs.
     */
    private void startImport() {

        String error = null;

        // The data handling mode is always the "add" string resource, and it is written into the
        // JSON as "data_handling".
        String importMode = getString(R.string.title_datahandling_add);
        String csvFile = (String) csvFileButton.getTag();
        // Reads the mapping from the button tag; onMappingDone sets the tag and the field to the
        // same map.
        HashMap<String, String> columnMapping = (HashMap<String, String>) mappingButton.getTag();


        if (csvFile == null) {
            error = getString(R.string.required_csv_file);
        } else if (importMode == null) {
            error = getString(R.string.required_data_handling);
        } else if (columnMapping == null) {
            error = getString(R.string.required_mapping);
        }

        if (error != null) {
            AppUtils.showShortToast(this, error);
            return;
        }


        // Format
        // - mapping: csv column to table and column
        // - file : path of the csv file
        // - date format
        // - time format
        final JSONObject fileInfo = new JSONObject();


        // Every JSONObject.put can throw JSONException. On failure the stack trace is printed and
        // no confirmation dialog is shown.
        try {

            // ----------------------------------------------------------------
            // Process Customer import
            // ----------------------------------------------------------------
            if ("customer".equals(importType)) {
                // source translates a mapping value into a "table:column" string for this
                // company's customer tabs.
                MappingDbToEntityColumns source = new MappingDbToEntityColumns(this, TabEntry.getCustomerTabs(company));
                JSONObject dbMap = new JSONObject();

                fileInfo.put("allow_duplicate", allowDuplicate);
                fileInfo.put("date_format", dateFormat);
                fileInfo.put("mapping", dbMap);

                // Each entry becomes one key of the mapping object. For example, a value that
                // source resolves to "t:c" produces {"table":"t","column":"c"}. When source finds
                // nothing, both puts receive null, which JSONObject treats as removing the key, so
                // the column object stays empty.
                for (Map.Entry<String, String> entry : columnMapping.entrySet()) {
                    String dbKey = entry.getKey();
                    String dbVal = entry.getValue();

                    String dbMapVal = source.get(dbVal);
                    String dbMapTable = null;
                    String dbMapCol = null;
                    if (dbMapVal != null) {
                        String[] parts = dbMapVal.split(":");
                        if (parts != null) {
                            dbMapTable = parts[0];
                            dbMapCol = parts[1];
                        }
                    }

                    JSONObject col = new JSONObject();
                    col.put("table", dbMapTable);
                    col.put("column", dbMapCol);

                    // Keys are lowercased, so two CSV keys that differ only in case share one JSON
                    // key, and the later entry overwrites the earlier one.
                    dbMap.put(dbKey.toLowerCase(), col);
                }

                fileInfo.put("data_handling", importMode);
                fileInfo.put("file", csvFile);

                // fileInfo is final so the click handler can serialise it when the user confirms;
                // the task is only created at that point.
                AppUtils.createAlertDialogBuilder(this)
                        .setTitle(R.string.title_import_customer)
                        .setMessage(R.string.msg_are_you_sure)
                        .setNegativeButton(R.string.title_cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ImportCustomerTask(ImportCSVActivity.this,
                                        database, company,
                                        fileInfo.toString(),
                                        new ImportCustomerTask.ImportCallback() {
                                            @Override
                                            public void onFinished() {
                                                ImportCSVActivity.this.finish();
                                            }
                                        })
                                        .execute();

                            }
                        }).create().show();
            }

            // ----------------------------------------------------------------
            // Process Visit import
            // ----------------------------------------------------------------
            if ("project".equals(importType)) {
                // Visit imports use the visit tabs and the project column source. They add
                // "time_format" and "auto_create_customer" instead of "allow_duplicate".
                MappingDbToProjectColumns source = new MappingDbToProjectColumns(this, TabEntry.getVisitTabs(company));
                JSONObject dbMap = new JSONObject();

                fileInfo.put("date_format", dateFormat);
                fileInfo.put("time_format", timeFormat);
                fileInfo.put("auto_create_customer", autoCreateCustomer);
                fileInfo.put("mapping", dbMap);

                // Same key lowercasing and table:column splitting as the customer branch.
                for (Map.Entry<String, String> entry : columnMapping.entrySet()) {
                    String dbKey = entry.getKey();
                    String dbVal = entry.getValue();

                    String dbMapVal = source.get(dbVal);
                    String dbMapTable = null;
                    String dbMapCol = null;
                    if (dbMapVal != null) {
                        String[] parts = dbMapVal.split(":");
                        if (parts != null) {
                            dbMapTable = parts[0];
                            dbMapCol = parts[1];
                        }
                    }

                    JSONObject col = new JSONObject();
                    col.put("table", dbMapTable);
                    col.put("column", dbMapCol);

                    dbMap.put(dbKey.toLowerCase(), col);
                }

                fileInfo.put("data_handling", importMode);
                fileInfo.put("file", csvFile);

                AppUtils.createAlertDialogBuilder(this)
                        .setTitle(R.string.title_import_visit)
                        .setMessage(R.string.msg_are_you_sure)
                        .setNegativeButton(R.string.title_cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When the task reports completion, the activity finishes and
                                // returns to the screen that started the import.
                                new ImportVisitTask(ImportCSVActivity.this, database, company, fileInfo.toString(), new ImportVisitTask.ImportCallback() {
                                    @Override
                                    public void onImportFinished() {
                                        ImportCSVActivity.this.finish();
                                    }
                                }).execute();

                            }
                        }).create().show();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Null views are skipped. The background drawable is tinted in place with SRC_ATOP, using
     * green_600 when the step is complete and grey_500 otherwise.
     */
    private void setStepNumberTint(View view, boolean isComplete) {
        if (view == null) {
            return;
        }
        Resources res = getResources();
        view.getBackground().setColorFilter(res.getColor(isComplete ? R.color.green_600 : R.color.grey_500), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Whether to expand or collapse is chosen only from the flag, so calling this on every update
     * makes each step match its current state.
     */
    private void setStepVisible(View view, boolean isVisible) {
        if (isVisible) {
            ViewAnimations.expand(view);
        } else {
            ViewAnimations.collapse(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the code the file button uses, is handled here.
        if (requestCode == 1) {
            fileChooser.processPickedFile(data, requestCode, new FilePicker.FileCallback() {
                @Override
                public void onFileReady(Uri uri, String fileName, long size) {
                    csvFileButton.setText(fileName);
                    // The path is stored as the tag, not the display name, and startImport sends
                    // that path as "file".
                    csvFileButton.setTag(uri.getPath());
                    updateStepStates();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Must be read before initViews, because setupImportOptions calls equals on it.
        importType = intent.getStringExtra("import_type");

        setContentView(R.layout.activity_import_csv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            String title = null;
            if ("customer".equals(importType)) {
                title = getString(R.string.title_import_customer);
            }
            if ("project".equals(importType)) {
                title = getString(R.string.title_import_visit);
            }
            // An import type other than the two known ones leaves the title null.
            actionBar.setTitle(title);
            ThemeUtils.setStatusBarColorRes(ImportCSVActivity.this, R.color.colorPrimaryDark);
        }

        // Created before initViews so the file button's listener finds it set.
        fileChooser = FilePicker.forActivity(this);

        initViews();
    }
}
