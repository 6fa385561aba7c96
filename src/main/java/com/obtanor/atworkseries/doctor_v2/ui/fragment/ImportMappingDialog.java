/*
 * Lets the user pair each header of a CSV file with a customer or project database column before
 * an import. onViewCreated turns each header into one table row whose button carries the header as
 * its tag. Taps go through ColumnButtonClickListener, while autoMap and resetMappings find the
 * same buttons by tag. All of these paths write the shared columnMapping, from CSV header to
 * database column name. That map survives recreation through the saved state and is handed to the
 * OnMappingDoneListener on confirm. newInstance supplies the file path and import type as
 * arguments, and onCreate reads them.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.dialogs.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToEntityColumns;
import com.obtanor.atworkseries.doctor_v2.db.MappingDbToProjectColumns;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ImportMappingDialog extends BaseFragment{
    /**
     * Compared against "customer" and "project" to choose which database columns are offered and
     * which title is shown.
     */
    String importType;
    /**
     * Keyed by CSV header, valued by database column name; a header with no entry counts as
     * unmapped. The listener classes in this package read and write it directly.
     */
    HashMap<String,String> columnMapping=new HashMap<>();
    /**
     * These hold color resource ids, not color values; setButtonColor resolves them.
     */
    int mappedColor = R.color.green_700;
    int unmappedColor = R.color.grey_1000;
    private File csvFile;
    private OnMappingDoneListener callback;
    private TableLayout columnTable;
    /**
     * Empty until onViewCreated reads the header. If the file could not be read, autoMap and
     * resetMappings do nothing and confirm reports a column count of zero.
     */
    private String[] csvColumns = new String[0];

    /**
     * Try to map columns based on similar names
     */
    private void autoMap() {
        LinkedHashMap<String, String> columnsCustomer = new MappingDbToEntityColumns(this.getContext(), TabEntry.getCustomerTabs(settings));
        LinkedHashMap<String, String> columnsProject = new MappingDbToProjectColumns(this.getContext(), TabEntry.getVisitTabs(settings));

        for (String importColumn : csvColumns) {
            String mappedColumn = columnMapping.get(importColumn);
            Button btnImportColumn = (Button) getView().findViewWithTag(importColumn);
            if(mappedColumn == null){ //skip already mapped columns
                if(importType.equals("customer")){
                    // Every key is tried with no early exit, so when several match, the last
                    // matching key in the map's order wins. Example: header "first_name" becomes
                    // "first name", which contains the key "Name" lowered to "name", so it maps to
                    // "Name" unless a later key also matches.
                    for(Map.Entry<String,String> item : columnsCustomer.entrySet()){
                        String customerColumn = item.getKey();
                        // Underscores and dashes become spaces only on the CSV side; the database
                        // name is just trimmed and lower-cased. A header made only of spaces,
                        // underscores or dashes normalizes to empty, and every key contains that,
                        // so such a header takes the last key.
                        String importName = importColumn.replace("_", " ").replace("-", " ").trim().toLowerCase();
                        String customerName = customerColumn.trim().toLowerCase();
                        if(importName.contains(customerName) || customerName.contains(importName)){
                            columnMapping.put(importColumn, customerColumn);
                            btnImportColumn.setText(customerColumn);
                            setButtonColor(btnImportColumn,mappedColor);
                        }
                    }
                }
                // Same matching as above, against the project column names.
                if(importType.equals("project")){
                    for(Map.Entry<String,String> item : columnsProject.entrySet()){
                        String customerColumn = item.getKey();
                        String importName = importColumn.replace("_", " ").replace("-", " ").trim().toLowerCase();
                        String customerName = customerColumn.trim().toLowerCase();
                        if(importName.contains(customerName) || customerName.contains(importName)){
                            columnMapping.put(importColumn, customerColumn);
                            btnImportColumn.setText(customerColumn);
                            setButtonColor(btnImportColumn,mappedColor);
                        }
                    }
                }
            }
        }
    }

    private void resetMappings(){
        // Clears every row, whether mapped or not, and removes the entries for the current
        // headers. Entries under names that are not current headers stay in the map.
        for (String importColumn : csvColumns) {
            Button btnImportColumn = (Button) getView().findViewWithTag(importColumn);
            btnImportColumn.setText(R.string.title_not_set);
            // Uses the same resource as the initial value of unmappedColor.
            setButtonColor(btnImportColumn,R.color.grey_1000);
            columnMapping.remove(importColumn);
        }
    }

    /**
     * The given mapping becomes the live map without a copy, so the caller's map object sees every
     * change; with null, the fresh empty map is kept. The callback is held in a field, not in the
     * arguments.
     */
    public static ImportMappingDialog newInstance(String importType,String filePath, HashMap<String, String> mapping, OnMappingDoneListener callback){
        ImportMappingDialog frag = new ImportMappingDialog();
        Bundle args = new Bundle();
        args.putString("csv_file",filePath);
        args.putString("import_type",importType);
        frag.setArguments(args);
        frag.callback = callback;
        if(mapping != null){
            frag.columnMapping = mapping;
        }
        return frag;
    }

    private void confirmMappings() {
        Set<String> keys = columnMapping.keySet();
        // Confirm needs at least one mapped column; otherwise a toast asks for one and the dialog
        // stays open. Example: a file with five headers, two of them mapped, yields onMappingDone
        // with two entries and a count of 5.
        if(keys == null || keys.isEmpty() || keys.size()<1){
            AppUtils.showShortToast(getContext(),getString(R.string.msg_please_map_at_least_one_column));
        } else {
            if(null != callback){
                callback.onMappingDone(columnMapping,csvColumns.length);
            }
            // The dialog closes even when no callback was given.
            dismiss();
        }
    }
    final void setButtonColor(Button btnImportColumn, @ColorRes int color) {
        btnImportColumn.setTextColor(getResources().getColor(color));
    }

    public interface OnMappingDoneListener{
        void onMappingDone(HashMap<String, String> columnMapping,int columnCount);
    }


    /**
     * In one transaction, removes any fragment already shown under the same tag and adds the
     * transaction to the back stack. It also makes the dialog non-cancelable, so back presses and
     * outside touches don't close it.
     */
    public void showDialog( androidx.fragment.app.FragmentManager fragmentManager){
        final String tag = "dialog_mapper";
        final androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        final Fragment prevFragment = fragmentManager.findFragmentByTag(tag);
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        ft.addToBackStack(null);
        setCancelable(false);
        show(ft, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(null!= arguments){
            // When arguments are absent, importType and csvFile stay null and onViewCreated builds
            // no rows.
            this.importType = arguments.getString("import_type");
            String csvFilePath = arguments.getString("csv_file");
            this.csvFile = new File(csvFilePath);
        }

        // Saved state replaces the mapping passed to newInstance, so edits made before recreation
        // are kept.
        if (savedInstanceState != null) {
            columnMapping = (HashMap<String, String>) savedInstanceState.getSerializable("map");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.activity_import_mapping, null);
        columnTable = layout.findViewById(R.id.lyt_table_columns);
        String title=null;
        // With neither type, title stays null.
        if("customer".equals(this.importType)){
            title=getString(R.string.title_import_customer);
        }
        if("project".equals(this.importType)){
            title=getString(R.string.title_import_visit);
        }
        TextView txtTitle = (TextView)layout.findViewById(R.id.txt_import_title);
        txtTitle.setText(title);
        txtTitle.setVisibility(AppUtils.isBlank(title)?View.GONE:View.VISIBLE);

        // Cancel closes without calling the callback; changes already made stay in columnMapping.
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        layout.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmMappings();
            }
        });


        layout.findViewById(R.id.btn_auto_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoMap();
            }
        });

        layout.findViewById(R.id.btn_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMappings();
            }
        });

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current window attributes first so that only width and height change, making
        // the dialog fill the screen.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads it back under the same key.
        outState.putSerializable("map", columnMapping);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the file is missing or can't be read, no rows are added and csvColumns stays empty.
        if (csvFile != null && csvFile.exists()) {
            try (FileReader csvReader = new FileReader(csvFile.getPath());
                 com.opencsv.CSVReaderHeaderAware reader = new com.opencsv.CSVReaderHeaderAware(csvReader)) {
                // readMap reads the first data record as header-to-value pairs; only its keys, the
                // header names, are used.
                Set<String> keys = reader.readMap().keySet();
                csvColumns = keys.toArray(new String[0]);
                for(int i =0; i<csvColumns.length; i++) {
                    String csvColumn = csvColumns[i];
                    View row = LayoutInflater.from(getContext()).inflate(R.layout.include_import_mapper_row, null);
                    TextView txtColumnName = (TextView) row.findViewById(R.id.txt_column_name);
                    txtColumnName.setText(csvColumn);
                    Button btnColumnSelected = (Button) row.findViewById(R.id.btn_column_selected);
                    // The tag is how autoMap and resetMappings find this button again.
                    btnColumnSelected.setTag(csvColumn);
                    // The row reflects a mapping restored from saved state or passed to
                    // newInstance.
                    String mappedColumn = columnMapping.get(csvColumn);
                    @ColorRes int color;
                    if(mappedColumn != null){
                        btnColumnSelected.setText(mappedColumn);
                        color=mappedColor;
                    } else{
                        btnColumnSelected.setText(R.string.title_not_set);
                        color = unmappedColor;
                    }
                    setButtonColor(btnColumnSelected,color);
                    // Each button gets its own listener, bound to this header and this button.
                    btnColumnSelected.setOnClickListener(new ColumnButtonClickListener(this, csvColumn, btnColumnSelected));
                    columnTable.addView(row);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException | com.opencsv.exceptions.CsvValidationException e) {
                e.printStackTrace();
            }
        }
    }
}
