/*
 * Imports visits from a CSV file off the UI thread, steered by a JSON settings string that names
 * the file, a column mapping, date and time patterns, the data-handling mode and whether missing
 * patients may be created. onPreExecute shows a progress dialog. doInBackground turns each CSV row
 * into a ProjectData, saves it through addVisitRecord, and counts and logs the row as a success or
 * a failure. onPostExecute closes the dialog and shows either the fatal error or the counts, and
 * offers to email both logs. The counters and log buffers are written only in the background and
 * read only after it has finished.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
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

public class ImportVisitTask extends AsyncTask<Void, Void, Void> {

    private final AppDatabase db;
    private final Company company;
    /**
     * JSON settings read by doInBackground under the keys file, mapping, data_handling,
     * date_format, time_format and auto_create_customer; a missing key throws JSONException, which
     * the outer catch turns into a fatal error before any row is read.
     */
    private final String json;
    private final Context ctx;
    /**
     * Called only from the Done button of a summary with no fatal error, so it is never called
     * after a fatal error.
     */
    private ImportCallback callback;
    private AlertDialog dialog;

    /**
     * Set only by the outer catch; once set, no further rows are read, rows saved earlier stay
     * saved, and the summary is replaced by this exception's message.
     */
    private Exception error;
    private int success = 0;
    private int failed = 0;
    /**
     * Each log holds the header line, then one line per row: every cell value followed by the
     * separator. A caught failure also gets an extra separator and the exception message, e.g.
     * cells "Ann Lee" and "x" with message M give "Ann Lee,x,,M".
     */
    private StringBuffer successLog = new StringBuffer();
    private StringBuffer failLog = new StringBuffer();

    public ImportVisitTask(Context context, AppDatabase db, Company company, String json,
                           ImportCallback callback) {
        this.db = db;
        this.company = company;
        this.json = json;
        this.ctx = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Target names a mapping entry may give in its column field; a CSV column whose mapped
        // target is none of these is ignored apart from the logs.
        final String EN_NAME = "en_name";
        final String PR_NAME = "pr_name";
        final String PR_CAT = "pr_cat";
        final String PR_DATE = "pr_date";
        final String PR_TIME = "pr_time";
        final String PR_LOC = "pr_loc";

        FileReader reader = null;
        try {
            JSONObject jobj = new JSONObject(json);
            File file = new File(jobj.getString("file"));
            JSONObject mapping = jobj.getJSONObject("mapping");
            // True only when data_handling equals "add", ignoring case; when false no row is saved
            // and every row goes to the fail log with no message.
            boolean replace = jobj.getString("data_handling").toLowerCase().equals("add") ? true : false;
            String dateFormat = jobj.getString("date_format");
            String timeFormat = jobj.getString("time_format");
            // Patterns come from the settings; an invalid pattern throws IllegalArgumentException
            // here, and the outer catch makes it a fatal error.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
            boolean autoCreate = jobj.getBoolean("auto_create_customer");

            reader = new FileReader(file);
            // The header-aware reader takes the first line as column names, so each readMap call
            // returns one later row keyed by header, or null at end of input.
            CSVReaderHeaderAware csvReader = new CSVReaderHeaderAware(reader);
            // The parser's separator is reused to rebuild log lines in the same format as the
            // input.
            char separator = csvReader.getParser().getSeparator();
            Map<String, String> row = csvReader.readMap();
            String headers = null;
            while (row != null) {
                // The header line is written once, from the first data row's keys; if the file has
                // no data rows both logs stay empty and both counts are zero.
                if (headers == null) {
                    String[] h = row.keySet().toArray(new String[0]);
                    headers = TextUtils.join(String.valueOf(separator), h);
                    successLog.append(headers).append(separator).append("\n");
                    failLog.append(headers).append(separator).append("\n");
                }

                StringBuffer sb = new StringBuffer();
                boolean saved = false;
                ProjectData project = new ProjectData();

                String date = null, time = null, location = null, name = null;
                for (Map.Entry<String, String> e : row.entrySet()) {
                    // Headers are lowercased before the lookup, so only lowercase mapping keys can
                    // match; every value, mapped or not, still goes into the row's log line.
                    String key = e.getKey().toLowerCase();
                    String value = e.getValue();
                    sb.append(value);
                    sb.append(separator);

                    if (mapping.has(key)) {
                        String vk = mapping.getJSONObject(key).getString("column");
                        switch (vk) {
                            case PR_NAME:
                                project.setPurpose(value);
                                break;
                            case PR_CAT:
                                project.setCategory(value);
                                break;
                            case PR_DATE:
                                date = value;
                                break;
                            case PR_TIME:
                                time = value;
                                break;
                            case PR_LOC:
                                // Each run of two spaces is replaced once, left to right: "Ann
                                // Lee" becomes "Ann Lee", but three spaces shrink only to two.
                                location = value.replace("  ", " ");
                                break;
                            case EN_NAME:
                                name = value.replace("  ", " ");
                                break;
                        }
                    }
                }

                // The calendar starts at the current time; the parsed date then sets the day and
                // time of day, and a parsed time overrides only hour and minute. A time with no
                // date is ignored, and with no date the appointment is left unset.
                Calendar cal = Calendar.getInstance();
                ParseException dateError = null;
                if (date != null) {
                    // A date or time that fails to parse is kept and thrown in the per-row try,
                    // so only this row fails.
                    try {
                        Date d = dateFormatter.parse(date);
                        cal.setTime(d);
                        if (time != null) {
                            Date t = timeFormatter.parse(time);
                            if (t != null) {
                                cal.set(Calendar.HOUR_OF_DAY, t.getHours());
                                cal.set(Calendar.MINUTE, t.getMinutes());
                            }
                        }
                    } catch (ParseException pe) {
                        dateError = pe;
                    }
                    // The calendar is stored even after a parse error; the row still fails because
                    // the error is rethrown below.
                    project.setAppointmentDate(cal);
                }


                if (replace) {
                    try {
                        if (dateError != null)
                            throw dateError;
                        // Every saved visit gets status "1".
                        project.setStatus(String.valueOf(1));
                        saved = addVisitRecord(project, name, location, autoCreate);
                    } catch (Exception e2) {
                        sb.append(separator);
                        sb.append(e2.getMessage());
                        saved = false;
                    }
                }

                // saved is also false when data_handling is not "add", so such rows are counted as
                // failed.
                if (saved) {
                    success++;
                    successLog.append(sb);
                    successLog.append("\n");
                } else {
                    failed++;
                    failLog.append(sb);
                    failLog.append("\n");
                }
                // A malformed line makes readMap throw, which the outer catch turns into a fatal
                // error that ends the import.
                row = csvReader.readMap();
            }


        } catch (Exception x) {
            x.printStackTrace();
            error = x;
        } finally {
            // Closing the FileReader in finally releases the file on success and on every fatal
            // error path.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. On a fatal error only an OK button with no
     * listener is shown, so the callback is not called; the summary dialog cannot be cancelled, so
     * the user must choose Email or Done.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        dismissDialog();

        String message = null;
        AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(ctx);

        int positiveButtonTextId;

        DialogInterface.OnClickListener listener = null;
        if (error != null) {
            b.setTitle(R.string.title_failed_to_import)
                    .setMessage(error.getMessage());
            positiveButtonTextId = R.string.title_ok;
        } else {
            message = "Success - " + success;
            message += "\n Failed - " + failed;
            b.setTitle(R.string.title_import_was_completed)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton("Email me the logs", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<String> attachments = new ArrayList();
                            // Both logs are written to fixed names under the temp directory, so
                            // each send replaces the previous files.
                            File successFile = new File(AppUtils.getTempDir(ctx), "import/logs/success.csv");
                            File errorFile = new File(AppUtils.getTempDir(ctx), "import/logs/fail.csv");
                            try {
                                successFile.getParentFile().mkdirs();
                                successFile.createNewFile();

                                errorFile.getParentFile().mkdirs();
                                errorFile.createNewFile();

                                FileUtils.write(successFile, successLog.toString());
                                FileUtils.write(errorFile, failLog.toString());

                                // Paths are added only after both writes succeed, so the list
                                // holds both files or, after an IOException, none.
                                attachments.add(successFile.getPath());
                                attachments.add(errorFile.getPath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (attachments.isEmpty()) {
                                AppUtils.showShortToast(ctx, "No logs to send");
                                return;
                            }

                            String subject = "Import Patient - Logs - "
                                    + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());

                            String email = AppPrefs.getSessionToken(ctx);

                            // ctx must be an Activity here, or the cast throws ClassCastException.
                            EmailUtils.sendMultipartEmail((Activity) ctx, new String[]{email}, null, null, subject, null, attachments, false, "Send import logs", null);
                        }
                    });
            // Done reports completion through the callback, which must therefore be non-null for
            // an import without a fatal error.
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onImportFinished();
                }
            };
            positiveButtonTextId = R.string.done;
        }

        b.setPositiveButton(positiveButtonTextId, listener).create().show();
    }

    @Override
    protected void onPreExecute() {
        // The dialog is kept in a field so that dismissDialog can close it in onPostExecute.
        String msg = ctx.getString(R.string.msg_please_wait_);
        dialog = ProgressDialogHelper.of(ctx)
                .showProgress(msg);
    }

    /**
     * Exceptions are caught and printed, so a dismiss that fails, for example when the window is
     * gone, cannot stop the result dialog from showing.
     */
    private void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the location and the patient for one row, links both to the visit and saves it.
     * Returns true only when saveProject returns a positive value. Rejected rows throw
     * ParseException with a localized message, which becomes the failure text in the fail log.
     */
    private boolean addVisitRecord(ProjectData v, String fullName, String location, boolean autoCreate) throws ParseException {

        // Location is optional: a blank one is skipped, but a non-blank one must match an existing
        // location of this company by lowercased name.
        if (!AppUtils.isBlank(location)) {
            LocationData dbLoc = db.getLocationByName(location.toLowerCase(), company.getId());
            if (dbLoc == null) {
                throw new ParseException(ctx.getString(R.string.msg_clinic_does_not_exist), 0);
            } else {
                v.setLocation(dbLoc);
            }
        }

        if (AppUtils.isBlank(fullName)) {
            throw new ParseException(ctx.getString(R.string.msg_no_patient_found), 0);
        }
        // The patient is looked up by lowercased full name alone; no company id is passed.
        Customer dbCust = db.getEntityByName(fullName.toLowerCase());

        if (dbCust == null && autoCreate) {
            dbCust = new Customer();
            // first name up to the first space, the rest as last name
            int space = fullName.indexOf(" ");
            // For example, "Ann Mary Lee" gives first name "Ann" and last name "Mary Lee", and
            // "Ann" gives an empty last name; this new customer is not saved here but reaches
            // saveProject through the visit.
            String firstName = space < 0 ? fullName : fullName.substring(0, space);
            String lastName = space < 0 ? "" : fullName.substring(space + 1);
            dbCust.setFirstName(firstName);
            dbCust.setLastName(lastName);
        }

        if (dbCust == null) {
            throw new ParseException(ctx.getString(R.string.msg_no_patient_found), 0);
        }
        v.setEntity(dbCust);
        long ret = db.saveProject(v, company);

        return ret > 0;
    }

    /**
     * Builds equality criteria from the fields in selectedFields, always scoped to the company id,
     * and looks up one matching customer. Every field not used as a criterion is then copied from
     * p onto the match, which is returned.
     */
    private Customer findAndUpdateRecord(Customer p, ArrayList<String> selectedFields) {
        ContentValues selectionArgs = new ContentValues();
        selectionArgs.put("en_co_id", company.getId());

        if (selectedFields.contains("id")) {
            // The selector name "id" is matched against the idext column.
            selectionArgs.put("idext", p.getId());
        }
        if (selectedFields.contains("en_fname")) {
            selectionArgs.put("en_fname", p.getFirstName());
        }
        if (selectedFields.contains("en_lname")) {
            selectionArgs.put("en_lname", p.getLastName());
        }
        if (selectedFields.contains("en_email")) {
            selectionArgs.put("en_email", p.getEmail());
        }
        if (selectedFields.contains("en_phone1")) {
            selectionArgs.put("en_phone1", p.getPhone1());
        }
        if (selectedFields.contains("en_phone2")) {
            selectionArgs.put("en_phone2", p.getPhone2());
        }
        if (selectedFields.contains("en_address")) {
            selectionArgs.put("en_address", p.getAddress());
        }
        if (selectedFields.contains("en_refer")) {
            selectionArgs.put("en_refer", p.getReferral());
        }
        if (selectedFields.contains("en_gender")) {
            // 1 = male, 2 = female
            int gender = p.getGender().toLowerCase().equals("m") || p.getGender().equals("1")
                    ? 1 : 2;
            selectionArgs.put("en_gender", gender);
        }
        if (selectedFields.contains("en_age")) {
            selectionArgs.put("en_age", p.getAge());
        }
        if (selectedFields.contains("en_dob")) {
            String dob = p.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(p.getDateOfBirth().getTime()) : null;
            selectionArgs.put("en_dob", dob);
        }
        if (selectedFields.contains("en_since")) {
            String since = p.getSince() != null ? AppUtils.formatDateTimeSql(p.getSince().getTime()) : null;
            selectionArgs.put("en_since", since);
        }

        Customer match = db.findEntityByValues(selectionArgs);

        if (!selectedFields.contains("en_fname")) {
            match.setFirstName(p.getFirstName());
        }
        if (!selectedFields.contains("en_lname")) {
            match.setLastName(p.getLastName());
        }
        if (!selectedFields.contains("en_email")) {
            match.setEmail(p.getEmail());
        }
        if (!selectedFields.contains("en_phone1")) {
            match.setPhone1(p.getPhone1());
        }
        if (!selectedFields.contains("en_phone2")) {
            match.setPhone2(p.getPhone2());
        }
        if (!selectedFields.contains("en_address")) {
            match.setAddress(p.getAddress());
        }
        if (!selectedFields.contains("en_refer")) {
            match.setReferral(p.getReferral());
        }
        if (!selectedFields.contains("en_gender")) {
            match.setGender(p.getGender());
        }
        if (!selectedFields.contains("en_age")) {
            match.setAge(p.getAge());
        }
        if (!selectedFields.contains("en_dob")) {
            match.setDateOfBirth(p.getDateOfBirth());
        }
        if (!selectedFields.contains("en_since")) {
            match.setSince(p.getSince());
        }
        return match;
    }

    /**
     * Builds a ContentValues keyed by the customer's _id, with one column for each mapping entry
     * whose column target is a known field, then runs updateEntity and returns its result. A
     * JSONException stops reading the mapping, but the update still runs with the fields collected
     * so far.
     */
    private boolean updateRecord(Customer p, JSONObject mapping) {
        boolean updated = false;
        ContentValues data = new ContentValues();
        data.put("_id", p.getId());
        try {

            Iterator<String> iter = mapping.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject cfg = (JSONObject) mapping.get(key);
                String vk = (String) cfg.get("column");
                switch (vk) {
                    case "en_fname":
                        data.put("en_fname", p.getFirstName());
                        // Changing either name part also rewrites en_name from getFullName, so the
                        // stored full name stays in step.
                        data.put("en_name", p.getFullName());
                        break;
                    case "en_lname":
                        data.put("en_lname", p.getLastName());
                        data.put("en_name", p.getFullName());
                        break;
                    case "en_email":
                        data.put("en_email", p.getEmail());
                        break;
                    case "en_phone1":
                        data.put("en_phone1", p.getPhone1());
                        break;
                    case "en_phone2":
                        data.put("en_phone2", p.getPhone2());
                        break;
                    case "en_address":
                        data.put("en_address", p.getAddress());
                        break;
                    case "en_refer":
                        data.put("en_refer", p.getReferral());
                        break;
                    case "en_gender":
                        // 1 = male, 2 = female
                        int gender = p.getGender().toLowerCase().equals("m") || p.getGender().equals("1")
                                ? 1 : 2;
                        data.put("en_gender", gender);
                        break;
                    case "en_age":
                        data.put("en_age", p.getAge());
                        break;
                    case "en_dob":
                        String dob = p.getDateOfBirth() != null ? AppUtils.formatDateTimeSql(p.getDateOfBirth().getTime()) : null;
                        data.put("en_dob", dob);
                        break;
                    case "en_since":
                        String since = p.getSince() != null ? AppUtils.formatDateTimeSql(p.getSince().getTime()) : null;
                        data.put("en_since", since);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The company id is added after the loop, so it is always part of the update.
        data.put("en_co_id", company.getId());

        updated = db.updateEntity(data);

        return updated;
    }

    /**
     * Notified once when the user presses Done on the import summary.
     */
    public interface ImportCallback {
        void onImportFinished();
    }
}
