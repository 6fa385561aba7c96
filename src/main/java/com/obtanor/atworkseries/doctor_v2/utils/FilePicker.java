/*
 * Lets a BaseCompatActivity pick a document through the system picker, then loads the picked
 * content and, for CSV types, reads a preview of its rows. openTextPicker starts
 * ACTION_OPEN_DOCUMENT with a request code. onPickResult maps result codes 200 and 201 to types 1
 * and 2. processPickedFile resolves the picked Uri through GetFileAttachmentTask; once the file is
 * ready it notifies the caller and runs importCsv for those two types. Every dialog and launch
 * goes through the activity set by forActivity.
 */
package com.obtanor.atworkseries.doctor_v2.utils;

import android.content.Intent;
import android.net.Uri;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.GetFileAttachmentTask;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.opencsv.CSVReaderHeaderAware;

import java.io.FileReader;
import java.util.Map;

public class FilePicker {

    /**
     * Supplies the package manager, startActivityForResult and the dialog context. Only
     * forActivity assigns it, so an instance made with the default constructor has it null.
     */
    private BaseCompatActivity activity;

    /**
     * Factory that binds a new picker to one activity.
     */
    public static FilePicker forActivity(BaseCompatActivity activity) {
        FilePicker filePickHandler = new FilePicker();
        filePickHandler.activity = activity;
        return filePickHandler;
    }

    /**
     * Handles a pick result: request code 200 is passed on as type 1, 201 as type 2,
     * any other request code is ignored.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onPickResult(int requestCode, int resultCode, Intent data) {

        int type;
        switch (requestCode) {
            case 200:
                type = 1;
                break;
            case 201:
                type = 2;
                break;
            default:
                return;
        }

        handlePickedIntent(data, type);
    }

    public void openTextPicker(int requestCode) {
        openFilePicker(requestCode, "text/*");
    }

    /**
     * Reads the file at the Uri's path with a header-aware reader, which turns the first line into
     * the map keys of every later row. Any failure, such as a path that cannot be opened as a
     * file, ends in an alert showing the exception message.
     */
    private void importCsv(Uri uri, long length) {
        try (FileReader in = new FileReader(uri.getPath());
             CSVReaderHeaderAware csvReader = new CSVReaderHeaderAware(in)) {
            csvReader.getParser().getSeparator();

            Map<String, String> row = null;

            // read first row to determine if there are values
            row = csvReader.readMap();
            if ( row == null ) {
                showNoRowsDialog();
                return;
            }

            CsvTable csv = new CsvTable();

            // read at most three rows; the first one also supplies the header
            int n = 3;

            // n counts down from 3, so at most three data rows are copied: a header line plus five
            // data rows yields rows one to three. n equals 2 only in the first pass, and that pass
            // takes the header from the row's keys.
            while (row != null && n != 0) {
                n--;
                String[] keys = row.keySet().toArray(new String[]{});

                if ( n == 2) {
                    csv.setHeader(keys);
                }

                csv.addRow(row);

                // next row
                row = csvReader.readMap();
            }

            handleImportedRows(csv);

        } catch (Exception e) {
            e.printStackTrace();

            AppUtils.createAlertDialogBuilder(activity)
                .setTitle(R.string.title_failed)
                .setMessage(e.getMessage())
                .setPositiveButton(R.string.done, null)
                .create().show();
        }

    }

    private void handleImportedRows(CsvTable csv) {

    }

    /**
     * Not cancelable, so only the done button closes this dialog.
     */
    private void showNoRowsDialog() {

        AppUtils.createAlertDialogBuilder(activity)
            .setTitle(R.string.title_cannot_continue)
            .setMessage(R.string.msg_import_csv_no_rows)
            .setCancelable(false)
            .setPositiveButton(R.string.done, null)
            .create().show();
    }


    /**
     * resolveActivity returns null when no app can open documents of that type. In that case
     * nothing starts and no result ever arrives.
     */
    private void openFilePicker(int requestCode, String type) {
        Intent openFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openFile.addCategory(Intent.CATEGORY_OPENABLE);
        openFile.setType(type);
        if (openFile.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(openFile, requestCode);
        }
    }


    void handlePickedIntent(Intent intent, int type) {

    }

    public interface FileCallback {
        void onFileReady(Uri uri, String filename, long length);
    }

    /**
     * Returns silently for a null intent. callback must be non-null. It runs before importCsv, and
     * only types 1 and 2 go on to the CSV read.
     */
    public void processPickedFile(Intent intent, int type, FileCallback callback) {
        if ( intent == null ) {
            return;
        }

        new GetFileAttachmentTask(activity,
                intent.getData(), false, null, false,
            new GetFileAttachmentTask.OnFileReadyListener() {
                @Override
                public void onFileReady (Uri uri, String title, long length) {
                    callback.onFileReady(uri, title, length);
                    if (type == 1 || type == 2) {
                        importCsv(uri, length);
                    }
                }
            }).execute();
    }
}
