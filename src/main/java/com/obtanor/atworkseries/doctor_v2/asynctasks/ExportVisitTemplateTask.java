/*
 * Builds a CSV import template for visits in the background and hands it to a share chooser. It
 * follows the same steps as the patient template task: a progress dialog first, the file written
 * off the UI thread, then an error alert, an empty-result alert or the chooser. The header has six
 * fixed visit columns followed by one column per visit tab of the company.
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

public class ExportVisitTemplateTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private final Context ctx;
    private final Company company;
    private AlertDialog dialog;
    /**
     * Non-null only for exceptions other than an IOException from the file write. onPostExecute
     * reads it before the path list.
     */
    private Exception error;

    public ExportVisitTemplateTask( Context ctx, Company company ) {
        this.company = company;
        this.ctx = ctx;
    }

    /**
     * Handles a null or already closed dialog and swallows exceptions from dismiss, so the result
     * handling that follows still runs.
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
        ArrayList<String> exported = new ArrayList<>();

        try {
            //Full Name,Appointment Date,Appointment Time,Purpose,Category,Clinic
            String line = "Full Name" + ',' + "Appointment Date" + ',' + "Appointment Time" + ',' + "Purpose" + ',' + "Category" + ',' + "Clinic";
            // Tab names follow the six fixed columns in list order. The sample row, whose six
            // fixed values match those columns, adds one placeholder per tab in the same order, so
            // both rows have the same column count.
            ArrayList<TabEntry> visitTabs = TabEntry.getVisitTabs( company );
            for( TabEntry t : visitTabs ) {
                line += "," + t.getName();
            }
            line += "\n";
            // header line followed by one sample record
            String sampleRecord = line + "Jane Doe,01/20/2019,15:30,Checkup,Regular,Sunny Hill Hospital";
            for( TabEntry t : visitTabs ) {
                sampleRecord += "," + t.getName() + " sample text";
            }
            sampleRecord += "\n";

            // The file name is fixed, so each run overwrites the previous visit template.
            File visitTemplateFile = new File( AppUtils.getTempDir( ctx ), "export/visit_template.csv" );
            try {
                // Only the last directory level is created and the result is ignored. An existing
                // file is overwritten by FileUtils.write with the platform default charset.
                visitTemplateFile.getParentFile().mkdir();
                visitTemplateFile.createNewFile();
                FileUtils.write( visitTemplateFile, sampleRecord.toString() );
                exported.add( visitTemplateFile.getPath() );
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

        // The list holds at most one path, so only index zero is read.
        String filePath = pathList.get( 0 );
        Uri fileURI = AppUtils.getFileUri( ctx, new File( filePath ) );
        Intent sendIntent = new Intent( Intent.ACTION_SEND );
        sendIntent.setType( "text/csv" );
        sendIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ company.getEmail() } );
        sendIntent.putExtra( Intent.EXTRA_SUBJECT, ctx.getString( R.string.title_spreadsheet_template ) + " - " + ctx.getString( R.string.title_import_visit ) );
        sendIntent.putExtra( Intent.EXTRA_STREAM, fileURI );
        // Grants the receiving app read access to the content URI in EXTRA_STREAM.
        sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        ctx.startActivity( Intent.createChooser( sendIntent, ctx.getString( R.string.title_spreadsheet_template ) ) );
    }

    @Override
    protected void onPreExecute() {
        // Shown on the UI thread before background work starts. dismissDialog closes it in
        // onPostExecute.
        dialog = ProgressDialogHelper.of( ctx ).showProgress( ctx.getString( R.string.msg_please_wait_ ) );
    }
}
