/*
 * Copies the content behind a Uri into a temp folder under the external cache dir and returns a
 * file Uri to it, so later code works on a local file. onPreExecute shows a progress dialog.
 * doInBackground picks a name, recreates the temp folder, reads the display name and size from the
 * provider, and streams the bytes. onPostExecute dismisses the dialog and calls the listener.
 * displayName and fileSize are fields written on the background thread and read in onPostExecute.
 * Any IOException produces a null result, and then the listener is not called.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class GetFileAttachmentTask extends AsyncTask<Void, Void, Uri> {

	private final BaseCompatActivity activity;
	
	private final OnFileReadyListener callback;
	private boolean useRandomName;
	private String prefix;
	
	private final Uri uri;
	private String displayName;
	private long fileSize;
	private AlertDialog dialog;
	
	/**
	 * Applied to the progress dialog in onPreExecute; false stops the user from dismissing it
	 * while the copy runs.
	 */
	private boolean cancelable = true;

	public GetFileAttachmentTask(BaseCompatActivity activity, Uri uri, boolean useRandomName, String namePrefix,
								 boolean cancelable, OnFileReadyListener onFileReadyCallback) {
		this.activity = activity;
		this.callback = onFileReadyCallback;
		this.uri = uri;
		this.useRandomName = useRandomName;
		this.prefix = namePrefix;
		this.cancelable = cancelable;
	}

	@Override
	protected Uri doInBackground(Void... args) {
		try {
            String name = AppUtils.getDisplayName(activity, uri);
            // With a random name, the file gets the trimmed prefix plus a yyyyMMdd-HHmmss
            // timestamp and no extension. Two runs in the same second with the same prefix
            // therefore produce the same name.
            if (useRandomName) {
                name = AppUtils.trimOrEmpty(prefix) + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            }

            File tmpDir = new File(activity.getExternalCacheDir(), "temp");
            // Wrapping the name in a File and taking getName drops any directory parts; for
            // example, a name of "a/b.pdf" becomes "b.pdf".
            File tmpFile = new File(tmpDir, new File(String.valueOf(name)).getName());
            // Rejects any name whose canonical path falls outside the temp folder, such as "..",
            // before anything is deleted or written.
            if (!tmpFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + name);
            }
            // The whole temp folder is deleted and recreated, so each run removes files left by an
            // earlier copy. A Uri returned by an earlier task stops pointing at a file once a new
            // task runs.
            if(tmpFile.getParentFile().exists()) FileUtils.forceDelete(tmpFile.getParentFile());
            FileUtils.forceMkdir(tmpFile.getParentFile());

			//read metadata
			readUriMetadata();

			// Metadata is read before copying, so displayName and fileSize are set by the time
			// onPostExecute runs.
			return Uri.fromFile(getFileFromUri(uri, tmpFile));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private File getFileFromUri(Uri uri, File targetFile) throws IOException {
        // Creates the file and its folder if they are missing, because ParcelFileDescriptor.open
        // in write-only mode without MODE_CREATE fails on a missing file.
        if (!targetFile.exists()) {
            File tmpFolder = targetFile.getParentFile();
            tmpFolder.mkdirs();
            targetFile.createNewFile();
        }

        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_WRITE_ONLY);
        FileOutputStream osw = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);

        InputStream is = null;
        try {
            is = activity.getContentResolver().openInputStream(uri);

            byte[] buffer = new byte[0x8000]; // 32K
            // Copies chunk by chunk, writing only the bytes actually read, until read returns -1
            // at the end of the stream.
            for (int read = 0; (read = is.read(buffer)) != -1;)
                osw.write(buffer, 0, read);

            osw.flush();
        } finally {
            // The nested finally blocks close the output stream even if closing the input stream
            // throws.
            try {
                if (is != null) is.close();
            } finally {
                osw.close();
            }
        }

        return targetFile;
    }
    
    private String readUriMetadata() {
    	String mimeType = null;
    	Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null, null);
    	try {
	      if (cursor != null && cursor.moveToFirst()) {
	
	        // displayName comes from the provider's DISPLAY_NAME column and does not depend on the
	        // name chosen for the temp file.
	        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
	        
	        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
	        // fileSize stays 0 when the provider leaves SIZE null.
	        if (!cursor.isNull(sizeIndex)) {
	        	fileSize = cursor.getLong(sizeIndex);
	        }
	        
	      }
    	}
      finally {
        if (cursor != null) cursor.close();
      }
    	
    	return mimeType;
    }

	@Override
	protected void onPostExecute(Uri uri) {
		super.onPostExecute(uri);

		// dismiss dialog
		if (dialog != null && dialog.isShowing()) dialog.dismiss();

		// A null uri means the copy failed; the dialog is still dismissed, but the listener gets
		// no call.
		if (uri != null && callback != null) {
			callback.onFileReady(uri, displayName, fileSize);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String msg = activity.getString(R.string.msg_please_wait_);
		dialog = ProgressDialogHelper.of(activity).showProgress(msg);
		dialog.setCancelable(cancelable);
	}

	public static interface OnFileReadyListener {
		void onFileReady(Uri uri, String displayName, long fileSize);
	}
	
}
