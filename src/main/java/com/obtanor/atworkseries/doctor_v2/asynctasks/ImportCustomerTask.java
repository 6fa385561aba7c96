/*
 * Imports customers from a CSV file into the company's database off the main thread, driven by a
 * JSON settings string that names the file, maps CSV headers to database columns, and picks add or
 * update mode, a date pattern and whether duplicate names are allowed. onPreExecute shows a
 * progress dialog. doInBackground turns each CSV row into a Customer and either inserts it through
 * addRecord, or locates a stored one through findAndUpdateRecord and writes it back through
 * updateRecord. onPostExecute reports the result. Each row is counted and copied into a success
 * log or a fail log kept in fields, which the result dialog can write to files and send by email.
 * A failure inside one row fails only that row, while an error outside the per-row handling stops
 * the import and is shown instead of the counts.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.EmailUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;
import com.opencsv.CSVReaderHeaderAware;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportCustomerTask extends AsyncTask<Void, Void, Void> {
    /**
     * Progress dialog opened in onPreExecute; dismissDialog closes it before the result dialog
     * opens.
     */
    private AlertDialog dialog;
    /**
     * Custom tabs of this company; addRecord writes each tab's text under the tab id as the column
     * name.
     */
    private final ArrayList<TabEntry> customTabs;
    private Context ctx;
    private AppDatabase db;
    private Company company;
    /**
     * Settings read in doInBackground: "file" path, "mapping" object keyed by lowercase CSV header
     * whose entries hold a "column", "data_handling" (the value "add" in any case selects insert
     * mode, any other value selects update mode), "date_format" pattern and boolean
     * "allow_duplicate". A missing key throws a JSONException that aborts the whole import.
     */
    private String json;
    private ImportCallback callback;

    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work has returned.
     */
    private int success = 0;
    private int failed = 0;

    /**
     * Each log gets the header line first, then one line per row; the email action in
     * onPostExecute writes them to success.csv and fail.csv.
     */
    private StringBuffer successLog = new StringBuffer();
    private StringBuffer failLog = new StringBuffer();
    /**
     * Set only when the import stops as a whole; onPostExecute then shows its message instead of
     * the counts.
     */
    private Exception error;


    /**
     * The Context must be an Activity, because the email action in onPostExecute casts it to one.
     */
    public ImportCustomerTask(Context ctx, AppDatabase db, Company company, String json, ImportCallback callback) {
        this.db = db;
        this.company = company;
        this.json = json;
        this.ctx = ctx;
        customTabs = TabEntry.getCustomerTabs(company);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialogHelper.of(ctx).showProgress(ctx.getString(R.string.msg_please_wait_));
    }

    @Override
    protected Void doInBackground(Void... params) {
        FileReader fileReader = null;
        try {

            // Any JSON, file or CSV failure from here up to the row loop lands in the outer catch
            // and sets error.
            JSONObject data = new JSONObject(this.json);
            String filePath = data.getString("file");
            File file = new File(filePath);
            JSONObject mapping = data.getJSONObject("mapping");
            // For example "ADD" gives true and "update" gives false.
            boolean import_as_add = data.getString("data_handling").toLowerCase().equals("add");
            String date_format = data.getString("date_format");
            // One formatter serves every date cell; DateFormat.parse(String) reads from the start
            // of the text, so trailing text after a matching date is accepted.
            DateFormat df = new SimpleDateFormat(date_format);
            boolean allow_duplicate = data.getBoolean("allow_duplicate");
            fileReader = new FileReader(file);


            CSVReaderHeaderAware csvReader = null;

            Map<String, String> row;
            Iterator<Map.Entry<String, String>> iterator;
            StringBuffer logRow;
            // CSVReaderHeaderAware consumes the first line as the header, so each readMap result
            // maps header names to the cells of one data row; a file holding only a header yields
            // no rows.
            csvReader = new CSVReaderHeaderAware(fileReader);
            // The parser's separator is reused to build both logs, so they use the same delimiter
            // as the input file.
            char delimiter = csvReader.getParser().getSeparator();
            String headers = null;
            // The do-while runs once per data row; when there are none, the loop is skipped and
            // both counts stay zero.
            if ((row = csvReader.readMap()) != null) {
                do {
                    //handle header
                    if (headers == null) {
                        // Built once from the first row's keys in the map's iteration order. For
                        // headers name and email with a comma delimiter, the log header reads
                        // "name,email,", and the trailing delimiter leaves room for the result
                        // column.
                        String keys[] = row.keySet().toArray(new String[0]);
                        headers = TextUtils.join(String.valueOf(delimiter), keys);
                        successLog.append(headers).append(delimiter).append("\n");
                        failLog.append(headers).append(delimiter).append("\n");
                    }
                    // Each row gets a fresh Customer and log line; fields whose CSV column has no
                    // mapping entry keep the Customer defaults.
                    logRow = new StringBuffer();
                    iterator = row.entrySet().iterator();
                    Customer c = new Customer();
                    Map.Entry<String, String> columnName_value;
                    // A date that does not fit the configured pattern fails only this row.
                    ParseException dateError = null;
                    while (iterator.hasNext()) {
                        columnName_value = iterator.next();
                        String csvColumn = columnName_value.getKey();
                        String dbValue = columnName_value.getValue();
                        // Every cell is logged, mapped or not, each followed by the delimiter, so
                        // cells "Ann" and "x" give "Ann,x," before the result is appended.
                        logRow.append(formatValueForCsv(dbValue)).append(delimiter);
                        // Keys are looked up by the lowercased header, so a header "Email" needs
                        // the key "email"; unmapped headers are only logged. A mapping entry that
                        // is not an object or lacks "column" throws here, outside the per-row try,
                        // and aborts the whole import.
                        if (mapping.has(csvColumn.toLowerCase())) {
                            JSONObject fieldMapping = mapping.getJSONObject(csvColumn.toLowerCase());
                            String column = fieldMapping.getString("column");
                            switch (column) {
                                case "en_fname":
                                    c.setFirstName(dbValue);
                                    break;
                                case "en_lname":
                                    c.setLastName(dbValue);
                                    break;
                                case "en_name":
                                    // Cells arrive in the map's iteration order, so with both
                                    // en_name and en_fname mapped, the last name comes from
                                    // en_name only when the en_name cell is reached first; a later
                                    // en_fname cell still overwrites the first name.
                                    if (c.getFirstName() == null && c.getLastName() == null) {
                                        // One pass of replace turns each pair of spaces into one,
                                        // so "Ann  Lee" gives first name "Ann" and last name
                                        // "Lee" (the separating space belongs to neither).
                                        dbValue = dbValue.replace("  ", " ");
                                        // A value with no space is all first name.
                                        int space = dbValue.indexOf(" ");
                                        String fname = space < 0 ? dbValue : dbValue.substring(0, space);
                                        // Everything after the first space is last name: "Ann
                                        // Marie Lee" gives "Ann" and "Marie Lee". Three spaces in
                                        // a row collapse only to two, which leaves a leading space
                                        // on the last name.
                                        String lname = space < 0 ? "" : dbValue.substring(space + 1);
                                        c.setFirstName(fname);
                                        c.setLastName(lname);
                                    }
                                    break;
                                case "en_email":
                                    c.setEmail(dbValue);
                                    break;
                                case "en_phone1":
                                    c.setPhone1(dbValue);
                                    break;
                                case "en_phone2":
                                    c.setPhone2(dbValue);
                                    break;
                                case "en_address":
                                    c.setAddress(dbValue);
                                    break;
                                case "en_refer":
                                    c.setReferral(dbValue);
                                    break;
                                case "en_gender":
                                    // Gender matches the first letter of the localized male or
                                    // female title, or "1" or "2"; anything else, including an
                                    // empty cell, becomes "0", which addRecord and updateRecord
                                    // then reject, so that row fails.
                                    String male = ctx.getString(R.string.title_male).toLowerCase().substring(0, 1);
                                    String female = ctx.getString(R.string.title_female).toLowerCase().substring(0, 1);
                                    String match = "";
                                    if (dbValue.length() > 0)
                                        match = dbValue.toLowerCase().substring(0, 1);
                                    if (match.toLowerCase().equals(male) || dbValue.toLowerCase().equals("1")) {
                                        c.setGender("1");
                                    } else if (match.toLowerCase().equals(female) || dbValue.toLowerCase().equals("2")) {
                                        c.setGender("2");
                                    } else {
                                        c.setGender("0");
                                    }
                                    break;
                                case "en_age":
                                    c.setAge(dbValue);
                                    break;
                                case "en_dob":
                                    if (AppUtils.isBlank(dbValue)) {
                                        c.setDateOfBirth(null);
                                    } else {
                                        Calendar dob = Calendar.getInstance();
                                        // This loop is outside the per-row try, so the error is
                                        // kept and thrown there.
                                        try {
                                            dob.setTime(df.parse(dbValue));
                                        } catch (ParseException pe) {
                                            dateError = pe;
                                        }
                                        // After a parse failure dob holds the current time, but
                                        // the kept dateError fails the row before anything is
                                        // saved.
                                        c.setDateOfBirth(dob);
                                    }
                                    break;
                                case "en_since":
                                    if (AppUtils.isBlank(dbValue)) {
                                        c.setSince(null);
                                    } else {
                                        Calendar since = Calendar.getInstance();
                                        try {
                                            since.setTime(df.parse(dbValue));
                                        } catch (ParseException pe) {
                                            // When both date cells fail, the error of the one
                                            // reached last replaces the other, and only its
                                            // message reaches the log.
                                            dateError = pe;
                                        }
                                        c.setSince(since);
                                    }
                                    break;
                                // en_code and the en_textN values reach the database only in add
                                // mode: addRecord stores the code and each custom tab's text,
                                // while updateRecord has no case for them.
                                case "en_code":
                                    c.setCode(dbValue);
                                    break;
                                case "en_text1":
                                    c.setText1(dbValue);
                                    break;
                                case "en_text2":
                                    c.setText2(dbValue);
                                    break;
                                case "en_text3":
                                    c.setText3(dbValue);
                                    break;
                                case "en_text4":
                                    c.setText4(dbValue);
                                    break;
                                case "en_text5":
                                    c.setText5(dbValue);
                                    break;
                                case "en_text6":
                                    c.setText6(dbValue);
                                    break;
                                case "en_text7":
                                    c.setText7(dbValue);
                                    break;
                                case "en_text8":
                                    c.setText8(dbValue);
                                    break;
                                case "en_text9":
                                    c.setText9(dbValue);
                                    break;
                                case "en_text10":
                                    c.setText10(dbValue);
                                    break;
                                case "en_text11":
                                    c.setText11(dbValue);
                                    break;
                                case "en_text12":
                                    c.setText12(dbValue);
                                    break;
                                case "en_text13":
                                    c.setText13(dbValue);
                                    break;
                                case "en_text14":
                                    c.setText14(dbValue);
                                    break;
                                case "en_text15":
                                    c.setText15(dbValue);
                                    break;
                                case "en_text16":
                                    c.setText16(dbValue);
                                    break;
                                case "en_text17":
                                    c.setText17(dbValue);
                                    break;
                                case "en_text18":
                                    c.setText18(dbValue);
                                    break;
                                case "en_text19":
                                    c.setText19(dbValue);
                                    break;
                                case "en_text20":
                                    c.setText20(dbValue);
                                    break;
                                case "idext":
                                    c.setIdExt(dbValue);
                                    break;

                            }
                        }
                    }

                    // res stays false whenever anything below throws, so such a row goes to the
                    // fail log.
                    boolean res = false;
                    try {
                        // Throwing the kept date error here sends it through the same catch as
                        // database errors, so the row is logged with the parse message and nothing
                        // is written.
                        if (dateError != null)
                            throw dateError;
                        if (import_as_add) {
                            res = addRecord(c, allow_duplicate);
                            // logRow already ends with a delimiter, so this adds an empty cell
                            // before the parent id.
                            logRow.append(delimiter).append(c.getParentId());
                        } else {
                            //first find the customer
                            ArrayList<String> columns = new ArrayList<>(1);
                            columns.add("en_fname");
                            columns.add("en_lname");
                            // findAndUpdateRecord returns the stored customer with this row's
                            // non-key fields copied onto it; updateRecord then writes only the
                            // mapped columns back under that customer's _id.
                            Customer cus1 = findAndUpdateRecord(c, columns);
                            res = updateRecord(cus1, mapping);
                        }
                    } catch (Exception ex) {
                        // a failing row is logged with its error and the import goes on
                        logRow.append(delimiter).append(ex.getMessage());
                    }

                    // A row that throws nothing but returns false, such as an insert with no
                    // positive row id or an update reporting false, is counted as failed with no
                    // reason appended.
                    if (res) {
                        success++;
                        successLog.append(logRow).append("\n");
                    } else {
                        failed++;
                        failLog.append(logRow).append("\n");
                    }
                }
                while ((row = csvReader.readMap()) != null);

            }


        } catch (Exception ex) {
            // Rows already processed stay in the counters and logs, but onPostExecute shows only
            // this error.
            ex.printStackTrace();
            error = ex;
        } finally {
            try {
                // The reader is closed whether or not the import failed.
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Prepares one cell for the log. null stays null, which StringBuffer.append writes as "null".
     * Only a value containing a line break is wrapped in double quotes: "a\nb" becomes "\"a\nb\"".
     * A cell holding the delimiter or a quote is written unchanged.
     */
    private String formatValueForCsv(String value) {
        if (value == null)
            return null;
        if (value.contains(("\n"))){
            return "\"" + value + "\"";
        }
        return value;
    }


    /**
     * Inserts one imported customer for the company and returns true when insertEntity returns a
     * positive row id. Every rejection is thrown as a ParseException at offset 0 with a localized
     * message, so the caller can log it. The checks run in this order: duplicate name, then empty
     * name, then gender.
     */
    private boolean addRecord(Customer c, boolean allow_duplicate) throws ParseException {

        Cursor cursor = db.queryWithListFilter(company, null, null, null, false);
        cursor.getCount();
        cursor.close();
        String fname = "";
        String lname = "";
        if (c.getFirstName() != null && !c.getFirstName().equals(""))
            fname = c.getFirstName().trim();
        if (c.getLastName() != null && !c.getLastName().equals(""))
            lname = c.getLastName().trim();
        // The duplicate key is the trimmed first and last names joined by one space and
        // lowercased: " Ann " and "Lee" give "ann lee", and a first name "Ann" alone gives "ann "
        // with a trailing space. The values stored below keep the untrimmed names.
        if (!allow_duplicate) {
            String cname = fname + " " + lname;
            Customer dup = db.getEntityByName(cname.toLowerCase());
            if (dup != null) {
                throw new ParseException(ctx.getString(R.string.title_duplicate_name),0);
            }
        }

        // This check comes after the duplicate lookup, so with duplicates disallowed a nameless
        // row is first looked up as " " and then fails here.
        if (c.getFullName() == null || c.getFullName().trim().equals("")) {
            throw new ParseException(ctx.getString(R.string.msg_name_is_required),0);
        }


        ContentValues cv = new ContentValues();
        cv.put("en_co_id", company.getId());
        cv.put("en_code", c.getCode());
        cv.put("en_fname", c.getFirstName());
        cv.put("en_lname", c.getLastName());
        cv.put("en_name", c.getFullName());
        cv.put("en_email", c.getEmail());
        cv.put("en_phone1", c.getPhone1());
        cv.put("en_phone2", c.getPhone2());
        cv.put("en_address", c.getAddress());
        cv.put("en_refer", c.getReferral());

        // A tab column is added only when the Customer holds a non-null value for that tab id, so
        // a missing cell leaves the column out of the insert.
        for (TabEntry t : customTabs) {
            String col = t.getId();
            String val = c.getTextField(col);
            if (val != null)
                cv.put(col, val);
        }
        // A null gender, meaning no CSV column mapped to en_gender, leaves the column out of the
        // insert; "0" from an unmatched cell fails the row.
        if (c.getGender() != null) {
            int gender;
            if (c.getGender().equals("1")) {
                gender = 1;
            } else if (c.getGender().equals("2")) {
                gender = 2;
            } else {
                throw new ParseException(ctx.getString(R.string.msg_gender_is_not_valid),0);
            }

            cv.put("en_gender", gender);
        }
        cv.put("en_age", c.getAge());
        String temp = c.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(c.getDateOfBirth().getTime()) : null;
        cv.put("en_dob", temp);
        // A blank or unmapped since date defaults to the moment of import, while a missing birth
        // date is stored as null.
        if (c.getSince() != null)
            temp = AppUtils.formatDateTimeSql(c.getSince().getTime());
        else
            temp = AppUtils.formatDateTimeSql(new Date());
        cv.put("en_since", temp);

        boolean res = false;
        if (db.insertEntity(cv) > 0) {
            res = true;
        }
        c.setIdExt(cv.get("idext").toString());
        return res;
    }

    /**
     * Looks up the stored customer by the given key columns and copies the
     * remaining fields of the imported customer onto it.
     */
    private Customer findAndUpdateRecord(Customer c, ArrayList<String> keyColumns) {
        // The search values always include the company id plus one entry per listed key column;
        // with en_fname and en_lname the lookup is company, first name and last name. An "id" key
        // reads getId, not the idext value.
        ContentValues cv = new ContentValues();
        cv.put("en_co_id", company.getId());
        //add the key field to search for the customer
        if (keyColumns.contains("id"))
            cv.put("idext", c.getId());
        if (keyColumns.contains("en_fname"))
            cv.put("en_fname", c.getFirstName());
        if (keyColumns.contains("en_lname"))
            cv.put("en_lname", c.getLastName());
        if (keyColumns.contains("en_email"))
            cv.put("en_email", c.getEmail());
        if (keyColumns.contains("en_phone1"))
            cv.put("en_phone1", c.getPhone1());
        if (keyColumns.contains("en_phone2"))
            cv.put("en_phone2", c.getPhone2());
        if (keyColumns.contains("en_address"))
            cv.put("en_address", c.getAddress());
        if (keyColumns.contains("en_refer"))
            cv.put("en_refer", c.getReferral());

        if (keyColumns.contains("en_gender"))
            cv.put("en_gender", c.getGender().toLowerCase().equals("m") || c.getGender().equals("1") ? 1 : 2);

        if (keyColumns.contains("en_age"))
            cv.put("en_age", c.getAge());
        if (keyColumns.contains("en_dob"))
            cv.put("en_dob", c.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(c.getDateOfBirth().getTime()) : null);
        if (keyColumns.contains("en_since"))
            cv.put("en_since", c.getSince() != null ? AppUtils.formatDateTimeSql(c.getSince().getTime()) : null);


        // The copies below overwrite every non-key field of the stored customer, even with null
        // for columns the CSV did not map; updateRecord writes only mapped columns, so those nulls
        // never reach the database.
        Customer c1 = db.findEntityByValues(cv);

        if (!keyColumns.contains("en_fname"))
            c1.setFirstName(c.getFirstName());
        if (!keyColumns.contains("en_lname"))
            c1.setLastName(c.getLastName());
        if (!keyColumns.contains("en_email"))
            c1.setEmail(c.getEmail());
        if (!keyColumns.contains("en_phone1"))
            c1.setPhone1(c.getPhone1());
        if (!keyColumns.contains("en_phone2"))
            c1.setPhone2(c.getPhone2());
        if (!keyColumns.contains("en_address"))
            c1.setAddress(c.getAddress());
        if (!keyColumns.contains("en_refer"))
            c1.setReferral(c.getReferral());

        if (!keyColumns.contains("en_gender"))
            c1.setGender(c.getGender());
        if (!keyColumns.contains("en_age"))
            c1.setAge(c.getAge());
        if (!keyColumns.contains("en_dob"))
            c1.setDateOfBirth(c.getDateOfBirth());
        if (!keyColumns.contains("en_since"))
            c1.setSince(c.getSince());
        return c1;

    }

    /**
     * Builds an update keyed by the customer's _id that holds only the columns named in the
     * mapping, in the mapping's key order, and returns updateEntity's result.
     */
    private boolean updateRecord(Customer c1, JSONObject mapping) throws ParseException {
        ContentValues cv1 = new ContentValues();
        cv1.put("_id", c1.getId());
        try {
            Iterator<String> iter = mapping.keys();
            while (iter.hasNext()) {
                String col_name = iter.next();
                JSONObject obj = (JSONObject) mapping.get(col_name);
                String column = (String) obj.get("column");
                // Mapped columns with no case here, such as en_name, en_code, en_textN or idext,
                // are skipped and keep their stored values.
                switch (column) {
                    case "en_fname":
                        cv1.put("en_fname", c1.getFirstName());
                        // en_name is rebuilt from getFullName whenever either name part is mapped,
                        // so the stored full name follows the first and last names.
                        cv1.put("en_name", c1.getFullName());
                        break;
                    case "en_lname":
                        cv1.put("en_lname", c1.getLastName());
                        cv1.put("en_name", c1.getFullName());
                        break;
                    case "en_email":
                        cv1.put("en_email", c1.getEmail());
                        break;
                    case "en_phone1":
                        cv1.put("en_phone1", c1.getPhone1());
                        break;
                    case "en_phone2":
                        cv1.put("en_phone2", c1.getPhone2());
                        break;
                    case "en_address":
                        cv1.put("en_address", c1.getAddress());
                        break;
                    case "en_refer":
                        cv1.put("en_refer", c1.getReferral());
                        break;
                    case "en_gender":
                        // Only reached when a CSV column maps to en_gender, and the row loop then
                        // always sets gender, so it is not null here. "0" fails the row as in
                        // addRecord, so the stored gender stays.
                        if (c1.getGender().equals("0"))
                            throw new ParseException(ctx.getString(R.string.msg_gender_is_not_valid), 0);
                        cv1.put("en_gender", c1.getGender().toLowerCase().equals("m") || c1.getGender().equals("1") ? 1 : 2);
                        break;
                    case "en_age":
                        cv1.put("en_age", c1.getAge());
                        break;
                    case "en_dob":
                        cv1.put("en_dob", c1.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(c1.getDateOfBirth().getTime()) : null);
                        break;
                    case "en_since":
                        cv1.put("en_since", c1.getSince() != null ? AppUtils.formatDateTimeSql(c1.getSince().getTime()) : null);
                        break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        cv1.put("en_co_id", company.getId());
        return db.updateEntity(cv1);
    }

    @Override
    protected void onPostExecute(Void result) {
        // The progress dialog is closed first, so only the result dialog stays on screen.
        dismissDialog();
        AlertDialog.Builder dlg = null;
        int id;
        DialogInterface.OnClickListener listener = null;
        if (error != null) {
            // On a fatal error the dialog's only button is OK, with no listener, so
            // callback.onFinished is not called.
            dlg = AppUtils.createAlertDialogBuilder(ctx).setTitle(R.string.title_failed_to_import).setMessage(error.getMessage());
            id = R.string.title_ok;
        } else {
            // For 12 imported rows and 3 rejected ones the message reads "Success - 12" and
            // "Failed - 3" on two lines.
            String msg = "Success - " + success;
            msg += "\n Failed - " + failed;

            // The dialog can't be cancelled, so it closes only through its buttons. Tapping the
            // email button also closes it, as AlertDialog buttons dismiss by default, without
            // calling callback.onFinished.
            dlg = AppUtils.createAlertDialogBuilder(ctx).setTitle(ctx.getString(R.string.title_import_was_completed)).setMessage(msg).setCancelable(false).
                    setNegativeButton(R.string.title_email_me_the_logs, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<String> files = new ArrayList<>();
                            // Both logs go under the app temp dir at import/logs; FileUtils.write
                            // replaces any earlier contents of these files.
                            File fileSuccess = new File(AppUtils.getTempDir(ctx), "import/logs/success.csv");
                            File fileFail = new File(AppUtils.getTempDir(ctx), "import/logs/fail.csv");
                            try {
                                fileSuccess.getParentFile().mkdirs();
                                fileSuccess.createNewFile();
                                fileFail.getParentFile().mkdirs();
                                fileFail.createNewFile();

                                FileUtils.write(fileSuccess, successLog.toString());
                                FileUtils.write(fileFail, failLog.toString());
                                // The paths are added only after both writes succeed, so an
                                // IOException leaves the list empty and leads to the toast instead
                                // of partial logs.
                                files.add(fileSuccess.getPath());
                                files.add(fileFail.getPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (files.isEmpty()) {
                                AppUtils.showShortToast(ctx, "No logs to send");
                            } else {
                                String subject = "Import Patient - Logs - " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
                                String session = AppPrefs.getSessionToken(ctx);
                                // Casts ctx to Activity and passes the session token from AppPrefs
                                // in a one-element array, together with the subject and the two
                                // log paths.
                                EmailUtils.sendMultipartEmail((Activity) ctx, new String[]{session}, null, null, subject, null, files, false, "Send import logs", null);
                            }

                        }
                    });
            id = R.string.done;
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the Done button reports completion to the caller.
                    callback.onFinished();
                }
            };
        }
        AlertDialog dlg1 = dlg.setPositiveButton(id, listener).create();
        dlg1.show();
    }

    /**
     * The dialog may already be gone; any exception from dismiss is printed and ignored so that
     * the result dialog still opens.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the caller; onFinished runs each time the user taps Done after an import that
     * did not stop with an error.
     */
    public interface ImportCallback {
        public void onFinished();
    }
}
