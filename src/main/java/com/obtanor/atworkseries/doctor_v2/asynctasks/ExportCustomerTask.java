/*
 * Writes the customer rows returned by db.queryFiltered for a company into a timestamped CSV file
 * and reports the result in a dialog. onPreExecute shows a progress dialog. doInBackground creates
 * the file, fills it through convertToCSV and returns its path, storing any exception in error
 * instead of throwing it. onPostExecute closes the progress dialog and shows a failure, success or
 * no-file message; the success dialog can share the file through an email chooser or finish
 * through ExportCallback.onDone. The Context, database, company and callback come once from the
 * constructor and are shared by every step.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.DatabaseHelper;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.utils.AppHelper;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;
import com.obtanor.atworkseries.doctor_v2.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.io.CsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * <b>Class: </b>ExportCustomerTask <br>
 * <b>Description: Export customer data out to a CSV file </b> <br>
 */
public class ExportCustomerTask extends AsyncTask<Void, Void, ArrayList<String>> {


    /**
     * Runs on the main thread with the list from doInBackground; a stored error takes priority
     * over the list, then a non-empty list means success.
     */
    @Override
    protected void onPostExecute(final ArrayList<String> files) {

    	// The progress dialog from onPreExecute is closed first so it does not stay behind the
    	// result dialog.
    	dismissDialog();
    	
    	AlertDialog.Builder builder = null;
    	
    	if (error != null) {
    		builder = AppUtils.createAlertDialogBuilder(ctx)
    						.setTitle(R.string.title_failed)
    						.setMessage(error.getMessage())
    						.setPositiveButton(R.string.title_ok, null);
    	} else if (!files.isEmpty()) {
            // Only the first path is used; doInBackground adds at most one.
            final String file = files.get(0);
            StringBuffer msg = new StringBuffer(ctx.getString(R.string.title_saved_to_)).append("\n\n").append(file);
            
            // Not cancelable, so the dialog closes only through Send or Done, and Done is the only
            // path that calls callback.onDone.
            builder = AppUtils.createAlertDialogBuilder(ctx)
            				.setTitle(R.string.msg_export_completed)
            				.setMessage(msg.toString())
            				.setCancelable(false)
            				.setNeutralButton(R.string.title_send, new DialogInterface.OnClickListener() {
							
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
				            			
									// prepareShare runs before the share intent is built, and
									// FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app
									// read this URI.
									Uri uri = AppUtils.getFileUri(ctx, new File(file));
									AppHelper.prepareShare(ctx);
									final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/csv");
									
									
									// Prefills the recipient with the company email and the
									// subject with the export title plus the current date and time
									// in the default locale format.
									emailIntent.putExtra(Intent.EXTRA_EMAIL , new String[] { company.getEmail() });
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.title_export_customer) + " - " +DateFormat.getDateTimeInstance().format(new Date()));
									emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
									emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									
									// The chooser is started only when ctx is an Activity; with
									// any other Context the Send button does nothing after
									// prepareShare.
									if (ctx instanceof Activity) {
										((Activity)ctx).startActivity(Intent.createChooser(emailIntent, null));
									}
								}
							})
            				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
							
								callback.onDone();
							}
						});
            
        	} else  {
        		builder = AppUtils.createAlertDialogBuilder(ctx)
						.setTitle(R.string.title_failed)
						.setMessage("No export file generated")
						.setPositiveButton(R.string.title_ok, null);
        	}
    	
    	// Every branch assigns builder, so exactly one result dialog is shown.
    	builder.create().show();

    }

	/**
	 * Writes a header row and then one row per cursor record to dst, keying each record by header
	 * text so CsvMapWriter emits values in header order. A row that throws is printed and skipped,
	 * while a failure outside the row loop flushes and closes the writer and is rethrown.
	 */
	private void convertToCSV(Cursor csvData, File dst) throws IOException {
        CsvMapWriter writer = null;
        try {
            writer = new CsvMapWriter(new FileWriter(dst), CsvPreference.STANDARD_PREFERENCE);

            ArrayList<String> headers = new ArrayList<>();
            headers.add("Id");
            headers.add("Code");
            headers.add(ctx.getString(R.string.title_first_name));
            headers.add(ctx.getString(R.string.title_last_name));
            headers.add(ctx.getString(R.string.title_name));
            headers.add(ctx.getString(R.string.title_age));
            headers.add(ctx.getString(R.string.title_phone));
            headers.add(ctx.getString(R.string.title_alt_phone));
            headers.add(ctx.getString(R.string.title_referred_by));
            headers.add(ctx.getString(R.string.title_email));
            headers.add(ctx.getString(R.string.title_gender));
            headers.add(ctx.getString(R.string.title_address));
            headers.add(ctx.getString(R.string.title_date_of_birth));
            headers.add(ctx.getString(R.string.title_since));
            headers.add("Is Inactive");
            // Custom tab columns follow the 15 fixed headers and are named by each tab's name; for
            // example, with two tabs the header has 17 entries, with the tabs at indexes 15 and
            // 16.
            final ArrayList<TabEntry> customerTabs = TabEntry.getCustomerTabs(company);

            for (TabEntry entry: customerTabs) {
                headers.add(entry.getName());
            }

            writer.writeHeader(headers.toArray(new String[0]));

            // Dates are written as MM/dd/yyyy, and a missing calendar value becomes an empty
            // string.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            Calendar dob, since;
            String tmpDOB, tmpSince, tmpAddress, tmpEmail, tmpAge, tmpPhone, tmpReferred, tmpCode, tmpLName, tmpFName, tmpAltPhone, tmpGender, tmpName, tmpId;
            boolean isInactive;

            // Moves by absolute position, so the cursor's starting position does not matter.
            for (int i = 0; i < csvData.getCount(); i++) {
                final Map<String, Object> record = new HashMap<String, Object>();

                csvData.moveToPosition(i);
                try {
                    tmpId = csvData.getString(csvData.getColumnIndex("idext"));
                    tmpCode = csvData.getString(csvData.getColumnIndex("en_code"));
                    tmpFName = csvData.getString(csvData.getColumnIndex("en_fname"));
                    tmpLName = csvData.getString(csvData.getColumnIndex("en_lname"));
                    tmpName = csvData.getString(csvData.getColumnIndex("en_name"));
                    tmpAge = csvData.getString(csvData.getColumnIndex("en_age"));
                    tmpPhone = csvData.getString(csvData.getColumnIndex("en_phone1"));
                    tmpAltPhone = csvData.getString(csvData.getColumnIndex("en_phone2"));
                    tmpReferred = csvData.getString(csvData.getColumnIndex("en_refer"));
                    tmpEmail = csvData.getString(csvData.getColumnIndex("en_email"));
                    // Gender is stored as an integer: 1 maps to the male label, 2 to the female
                    // label, and any other value, including 0, to an empty field.
                    int type = csvData.getInt(csvData.getColumnIndex("en_gender"));
                    if (type == 1) {
                        tmpGender = ctx.getString(R.string.title_male);
                    } else if (type == 2) {
                        tmpGender = ctx.getString(R.string.title_female);
                    } else {
                        tmpGender = "";
                    }
                    tmpAddress = csvData.getString(csvData.getColumnIndex("en_address"));
                    dob = AppUtils.getCalendar(csvData, "en_dob");
                    since = AppUtils.getCalendar(csvData, "en_since");

                    isInactive = AppDatabase.readBoolean(csvData, "isinactive");

                    tmpDOB = dob == null ? "" : dateFormat.format(dob.getTime());
                    tmpSince = since == null ? "" : dateFormat.format(since.getTime());

                    // Null text columns become empty strings so the record holds no null for these
                    // fields.
                    if (tmpCode == null) {
                        tmpCode = "";
                    }
                    if (tmpFName == null) {
                        tmpFName = "";
                    }
                    if (tmpLName == null) {
                        tmpLName = "";
                    }
                    if (tmpName == null) {
                        tmpName = "";
                    }
                    if (tmpAge == null) {
                        tmpAge = "";
                    }
                    if (tmpPhone == null) {
                        tmpPhone = "";
                    }
                    if (tmpAltPhone == null) {
                        tmpAltPhone = "";
                    }
                    if (tmpReferred == null) {
                        tmpReferred = "";
                    }
                    if (tmpEmail == null) {
                        tmpEmail = "";
                    }
                    if (tmpAddress == null) {
                        tmpAddress = "";
                    } else {
                        // Line breaks are turned into spaces so the address stays on a single CSV
                        // line.
                        tmpAddress = tmpAddress.replace('\n', ' ');
                    }
                    if (tmpDOB == null) {
                        tmpDOB = "";
                    }
                    if (tmpSince == null) {
                        tmpSince = "";
                    }

                    // Keys are the header strings, so if a custom tab name equals an earlier
                    // header, its value replaces that earlier entry in the record.
                    record.put(headers.get(0), tmpId);
                    record.put(headers.get(1), tmpCode);
                    record.put(headers.get(2), tmpFName);
                    record.put(headers.get(3), tmpLName);
                    record.put(headers.get(4), tmpName);
                    record.put(headers.get(5), tmpAge);
                    record.put(headers.get(6), tmpPhone);
                    record.put(headers.get(7), tmpAltPhone);
                    record.put(headers.get(8), tmpReferred);
                    record.put(headers.get(9), tmpEmail);
                    record.put(headers.get(10), tmpGender);
                    record.put(headers.get(11), tmpAddress);
                    record.put(headers.get(12), tmpDOB);
                    record.put(headers.get(13), tmpSince);
                    // Put as a Boolean, so the cell holds its text form, true or false.
                    record.put(headers.get(14), isInactive);

                    // custom tab columns follow the 15 fixed columns
                    for (int index = 0; index < customerTabs.size(); index++) {
                        // Each tab's value is read from the cursor column named by the tab id and
                        // stored under that tab's header at index + 15; tab 0, for example, goes
                        // under header 15.
                        String colName = customerTabs.get(index).getId();
                        int position = csvData.getColumnIndex(colName);
                        String value = csvData.getString(position);
                        record.put(headers.get(index + 15), value);
                    }


                    // The header array fixes the output column order, matching the order used in
                    // writeHeader.
                    writer.write(record, headers.toArray(new String[headers.size()]));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            writer.flush();
            writer.close();
        } catch(Throwable t){
            if(writer != null) {
                writer.flush();
                writer.close();
            }
            throw t;
        }
		
	}
	
    /**
     * Any exception from checking or dismissing the dialog is printed and ignored so the result
     * dialog still opens.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    


	
	private final Context ctx;
	private final AppDatabase db;
	private final Company company;
    /**
     * Keeps the collaborators for both threads: db and company for the background step, and ctx,
     * company and callback for the dialogs.
     */
    public ExportCustomerTask(Context ctx, AppDatabase db, Company c, ExportCallback callback) {
       
    	this.db = db;
    	company = c;
    	this.ctx = ctx;
    	this.callback = callback;
    }

    /**
     * Set in onPreExecute and closed by dismissDialog in onPostExecute.
     */
    private AlertDialog dialog;
    private ExportCallback callback;
    
    @Override
    protected void onPreExecute() {

    	dialog = ProgressDialogHelper.of(ctx).showProgress(ctx.getString(R.string.msg_please_wait_));
    	
    }

    /**
     * Written in doInBackground and read in onPostExecute; when non-null it selects the failure
     * dialog and supplies its message.
     */
    private Exception error;
    
    @Override
    protected ArrayList<String> doInBackground(Void... unused) {
    	
    	ArrayList<String> files = new ArrayList<String>();

        try {
	        // The file name carries the time down to the minute, so two exports in the same minute
	        // use the same path. mkdir creates only the export folder itself, not any missing
	        // folders above it.
	        File exportFile = new File(Utils.getStorageDir(ctx), "export/patients_" + new SimpleDateFormat("yyyy-MM-dd_HHmm").format(new Date()) + ".csv");
	        exportFile.getParentFile().mkdir();
	        exportFile.createNewFile();
	
	        // Get data from DB
	        Cursor data = db.queryFiltered(company, null);
	        try {
		        // With no rows convertToCSV is skipped and the newly created file stays empty, but
		        // its path is still added below and reported as saved.
		        if (data.getCount() > 0) {
			        convertToCSV(data, exportFile);
		        }
	        } finally {
		        // Closed in finally so the cursor is released even when CSV writing throws.
		        data.close();
	        }

            files.add(exportFile.getPath());
	
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure leaves the list empty and error set, which makes onPostExecute show the
			// failure dialog.
			error = e;
		}
    	
    	return files;
    }

    public interface ExportCallback {
    	public void onDone();
    }
    
   
}
