/*
 * Copies a local file into the company's customer or project folder, records it as an attachment
 * row, then reports the new id and file to the listener on the UI thread. doInBackground takes the
 * first AttachmentParams, picks the folder, copies the file and builds ContentValues for
 * saveAttachment. attachmentFile is set there and read again in onPostExecute. If the copy fails,
 * attId stays 0 and no callback is sent.
 */
package com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.File;

public class SaveFileAttachmentTask extends AsyncTask<AttachmentParams, Void, Long> {

	private final BaseCompatActivity activity;
	private final OnAttachmentSavedListener callback;
	
	private AttachmentParams params;
	private File attachmentFile;
	
	String fileNameFormat = "yyMMdd_HHmmss";

	public SaveFileAttachmentTask(BaseCompatActivity activity, OnAttachmentSavedListener callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	protected Long doInBackground(AttachmentParams... p7rms) {
		params = p7rms[0];
		Long attId = 0L;
		AppDatabase db = activity.getDatabase();
		SyncItem syncItem = activity.getCompany();
		// Copy file under bill folder
		Customer e = db.findEntity(p7rms[0].billId);
		File dirPath = null;

		// customer dir
		if (e != null) {
			dirPath = AppUtils.getCustomerDir(activity, syncItem.getId(), e.getId());
		}

		// project dir
		if ("event".equals(p7rms[0].refType) && !AppUtils.isBlank(p7rms[0].refId)) {
			ProjectData project = db.getProjectByExtId(p7rms[0].refId);
			if (project != null) {
				dirPath = AppUtils.getProjectFilesDir(activity, syncItem.getId(), project.getEntity().getId(), project.getId());
			}
		}

		File srcFile = new File(p7rms[0].path);
		String fileName = srcFile.getName();
		// A non-blank params.name renames the copy; otherwise the source file name is kept.
		if(!AppUtils.isBlank(params.name)) fileName = params.name;

		attachmentFile = new File(dirPath, fileName);

		if (AppUtils.copyFile(srcFile, attachmentFile)) {
			// Save attachment
			ContentValues cv = new ContentValues();
			// pub is always set to 1 and att_bid to the bill id, for both new and existing rows.
			cv.put("pub", 1);
			cv.put("att_bid", p7rms[0].billId);
			// With an id above 0, the row id is included and company, type and default title are
			// left out; otherwise those three are filled.
			if (p7rms[0].id != null && p7rms[0].id > 0) {
				cv.put("_id", p7rms[0].id);
			}else {
				cv.put("att_co_id", syncItem.getId());
				cv.put("att_type", p7rms[0].type);
				// For a new row, the title starts as the file name; a non-null params.title,
				// applied just below, replaces it.
				if(AppUtils.isBlank(cv.getAsString("att_title"))) cv.put("att_title", fileName);
			}
			if (p7rms[0].category != null) cv.put("att_cat",  p7rms[0].category);
			if (p7rms[0].title != null) cv.put("att_title", p7rms[0].title);
			// refType is written only together with a non-null refId.
			if (p7rms[0].refId != null) {
				cv.put("att_refid", p7rms[0].refId);
				cv.put("att_reftype", p7rms[0].refType);
			}
			// The stored path is the folder path plus the copied file's name, passed through
			// stripAppDirPath.
			if (p7rms[0].path != null) cv.put("att_path",
					AppUtils.stripAppDirPath(activity, dirPath.getPath() + '/' + attachmentFile.getName()));
			if (p7rms[0].refTag != null) cv.put("att_reftag", p7rms[0].refTag);
			attId = db.saveAttachment(cv);

		}
		return attId;
	}

	@Override
	protected void onPostExecute(Long id) {
		super.onPostExecute(id);

		// Zero from a failed copy, or a non-positive id from saveAttachment, skips the callback.
		if (id != null && id > 0) {
			callback.onAttachmentSaved(id, attachmentFile);
		}
	}

	public static interface OnAttachmentSavedListener {
		void onAttachmentSaved(long id, File attachmentFile);
	}

}
