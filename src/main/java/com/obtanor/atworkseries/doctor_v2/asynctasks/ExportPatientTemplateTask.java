/*
 * Builds a CSV import template for patient records in the background and offers it through a share
 * chooser. onPreExecute shows a progress dialog on the UI thread. doInBackground writes a header
 * row and one sample row to a temp file and returns its path. onPostExecute closes the dialog,
 * then shows an error alert, shows an empty-result alert or launches the chooser. The dialog and
 * error fields carry state from the earlier steps into onPostExecute.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ExportPatientTemplateTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private final Context ctx;
    private final Company company;
    private AlertDialog dialog;
    /**
     * Set only when doInBackground throws something other than an IOException from the file write.
     * AsyncTask makes this write visible to onPostExecute, which checks it before the path list.
     */
    private Exception error;

    public ExportPatientTemplateTask( Context ctx, Company company ) {
        this.company = company;
        this.ctx = ctx;
    }

    /**
     * Handles a null or already closed dialog. Any exception from dismiss is printed and swallowed
     * so result handling in onPostExecute still goes ahead.
     */
    private void dismissDialog() {
        try {
            if( dialog != null && dialog.isShowing() ) {
                dialog.dismiss();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    protected ArrayList<String> doInBackground( Void... params ) {
        // Holds at most one path. An empty list means the file write failed.
        ArrayList<String> exported = new ArrayList<>();

        try {
            // Twelve fixed columns starting with Code, then one column per customer tab. The
            // sample row below must keep the same order and count.
            String line = "Code," + ctx.getString( R.string.title_first_name ) + "," + ctx.getString( R.string.title_last_name ) + "," + ctx.getString( R.string.title_age ) + "," + ctx.getString( R.string.title_phone ) + "," + ctx.getString( R.string.title_alt_phone ) + "," + ctx.getString( R.string.title_referred_by ) + "," + ctx.getString( R.string.title_email ) + "," + ctx.getString( R.string.title_gender ) + "," + ctx.getString( R.string.title_address ) + "," + ctx.getString( R.string.title_date_of_birth ) + "," + ctx.getString( R.string.title_since );
            ArrayList<TabEntry> customerTabs = TabEntry.getCustomerTabs( company );
            for( TabEntry t : customerTabs ) {
                line += "," + t.getName();
            }
            line += "\n";
            // header line followed by one sample record
            String sampleRecord = line + "ZSDFWEGWW,Jane,Doe,25,555-555-0101,555-555-0102,Pat Roe,jdoe@mail.example," + ctx.getString( R.string.title_male ) + ",Sample Address,01/30/1990,02/28/2018";
            // Each tab gets a placeholder value in header order. For example, tabs Notes and
            // Allergy end the row with ",Notes sample text,Allergy sample text".
            for( TabEntry t : customerTabs ) {
                sampleRecord += "," + t.getName() + " sample text";
            }
            sampleRecord += "\n";

            // The file name is fixed, so each run replaces the previous patient template.
            File customerTemplateFile = new File( AppUtils.getTempDir( ctx ), "export/patients_template.csv" );
            try {
                // mkdir creates only the last directory level, and its result is ignored.
                // createNewFile returns false when the file exists, and FileUtils.write then
                // overwrites it using the platform default charset.
                customerTemplateFile.getParentFile().mkdir();
                customerTemplateFile.createNewFile();
                FileUtils.write( customerTemplateFile, sampleRecord.toString() );
                exported.add( customerTemplateFile.getPath() );
            } catch( IOException e ) {
                e.printStackTrace();
            }

        } catch( Exception e ) {
            e.printStackTrace();
            error = e;
        }
        return exported;
    }

    @Override
    protected void onPostExecute( ArrayList<String> pathList ) {
        dismissDialog();
        if( error != null ) {
            AppUtils.createAlertDialogBuilder( ctx ).setTitle( R.string.title_failed ).setMessage( error.getMessage() ).setPositiveButton( R.string.title_ok, null ).create().show();
            return;
        }
        if( pathList.isEmpty() ) {
            AppUtils.createAlertDialogBuilder( ctx ).setTitle( R.string.title_failed ).setMessage( "No export file generated" ).setPositiveButton( R.string.title_ok, null ).create().show();
            return;
        }

        // Only the first path is used, and doInBackground never adds more than one.
        String filePath = pathList.get( 0 );
        Uri fileURI = AppUtils.getFileUri( ctx, new File( filePath ) );
        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/csv" );
        sendIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ company.getEmail() } );
        sendIntent.putExtra( Intent.EXTRA_SUBJECT, ctx.getString( R.string.title_spreadsheet_template ) + " - " + ctx.getString( R.string.title_import_customer ) );
        sendIntent.putExtra( Intent.EXTRA_STREAM, fileURI );
        // Lets the app the user picks read the content URI passed in EXTRA_STREAM.
        sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        ctx.startActivity( Intent.createChooser( sendIntent, ctx.getString( R.string.title_spreadsheet_template ) ) );
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so dismissDialog later finds this dialog.
        dialog = ProgressDialogHelper.of( ctx ).showProgress( ctx.getString( R.string.msg_please_wait_ ) );
    }
}
