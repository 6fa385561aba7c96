/*
 * Drives adding a file attachment to an owner record: launching a file, image or camera picker,
 * receiving the result in onActivityResult, and showing a dialog where the user sets title and
 * category before SaveFileAttachmentTask stores the file. Picked images are first copied into a
 * cache folder on a background task, and the camera writes into a file prepared by launchCamera.
 * For images and camera photos, the AttachmentListener can claim the URI through handleUri, which
 * skips the dialog. Otherwise showAttachmentDialog runs, and onAttachmentSaved reports the stored
 * file. The newest dialog's category field and button are kept in fields so the background
 * category loader can wire them up.
 */
package com.obtanor.atworkseries.doctor_v2.ui.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.AttachmentParams;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.GetFileAttachmentTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.fileattachments.SaveFileAttachmentTask;
import com.obtanor.atworkseries.doctor_v2.editors.CategoryPickerListener;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ProgressDialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class AttachmentHelper {

	private final BaseCompatActivity activity;
	private AttachmentListener listener;
	/**
	 * Set by launchCamera and read back when request 910 returns, because the camera writes the
	 * photo into this file.
	 */
	private File cameraFile;
	private String category;
	private final String ownerTable;
	/**
	 * Overwritten by each showAttachmentDialog call, so loadCategories wires up whichever dialog
	 * is newest.
	 */
	private EditText categoryField;
	private View categoryButton;
	private final String ownerKey;
	private final String ownerLabel;
	private final long ownerId;

	public AttachmentHelper(BaseCompatActivity activity, int refType,
		String ownerTable, 
		String ownerKey, 
		String label, 
		String category, 
		long ownerId, 
		AttachmentListener listener) {

		this.activity = activity;
		this.ownerTable = ownerTable;
		this.ownerKey = ownerKey;
		this.ownerLabel = label;
		this.category = category;
		this.ownerId = ownerId;
		this.listener = listener;
	}

	/**
	 * Copies the content behind uri to temp/<display name> under the external cache dir and
	 * returns a file URI. new File(name).getName() strips any directory part, e.g. "a/b.jpg"
	 * becomes "b.jpg". The canonical-path check then rejects a name such as "..", which would
	 * resolve outside temp. A null display name becomes the file name "null".
	 */
	private android.net.Uri copyUriToCache(Uri uri) throws IOException {
		String fileName = com.obtanor.atworkseries.doctor_v2.utils.AppUtils.getDisplayName(activity, uri);
		File tempDir = new File(activity.getExternalCacheDir(), "temp");
		File file = new File(tempDir, new File(String.valueOf(fileName)).getName());
		if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		File dir = file.getParentFile();
		// The whole temp folder is deleted before each copy, so it only holds the latest picked
		// file.
		if (dir.exists()) {
			FileUtils.forceDelete(dir);
		}
		FileUtils.forceMkdir(file.getParentFile());
		FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(uri), file);
		return Uri.fromFile(file);
	}


	private void fetchAttachment(Intent data, int att_type) {

		// An activity that implements OnFileReadyListener takes over the fetched file. Otherwise
		// the file goes straight to the attachment dialog with the given type.
		GetFileAttachmentTask.OnFileReadyListener listener1 = null;
		if (activity instanceof GetFileAttachmentTask.OnFileReadyListener) {
			listener1 = (GetFileAttachmentTask.OnFileReadyListener) activity;
		}

		// type 3 is an audio attachment
		boolean isAudio = att_type == 3;
		// Audio files get the "A_" prefix, and other types get none.
		String prefix = att_type == 3 ? "A_" : "";

		GetFileAttachmentTask getFileTask = new GetFileAttachmentTask(activity, data.getData(),
			isAudio, prefix,
			true, listener1 == null ?
			new GetFileAttachmentTask.OnFileReadyListener() {
				@Override
				public void onFileReady(android.net.Uri uri, String fileName, long size) {
					showAttachmentDialog(ownerId, att_type, uri, null);
				}
			} : listener1
		);
		getFileTask.execute();
	}


	private void loadCategories() {

		// Queries the categories off the main thread, then wires the picker on the main thread in
		// onPostExecute.
		class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> {

			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				// The set merges stored attachment categories with the company's accounts and
				// drops duplicates. The list is then sorted in natural string order, e.g. {"Lab",
				// "Fees", "Lab"} becomes ["Fees", "Lab"].
				HashSet<String> set = new HashSet<String>();
				set.addAll(activity.getDatabase().getAttachmentCategories(activity.getCompany().getId()));
				set.addAll(activity.getCompany().getAccounts());

				ArrayList<String> list = new ArrayList<String>(set);

				Collections.sort(list);
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<String> categories) {
				CategoryPickerListener picker = new CategoryPickerListener(activity, 
					categories, 
					new CategoryPickerListener.CategoryPickerCallback() {
						@Override
						public void onSelect(String category) {
							categoryField.setText(AppUtils.trimOrEmpty(category));
						}

						@Override
						public void onClear() {
						}
					});

				// Preselects the category currently typed. setShowClear(false) hides the clear
				// action, whose callback is empty.
				picker.setSelected(categoryField.getText().toString());
				picker.setShowClear(false);
				categoryButton.setOnClickListener(picker);
			}
		}

		new LoadTask().execute();
	}

	/**
	 * cameraFile must have been set by launchCamera on this same instance.
	 */
	private void handleCameraResult() {
		Uri uri = Uri.fromFile(cameraFile);

		boolean handled = false;
		// instanceof is false for null, so without a listener the photo dialog always opens.
		if (listener instanceof AttachmentListener) {
			handled = listener.handleUri(uri);
		}

		if (!handled) {
			showAttachmentDialog(ownerId, 2, uri, null);
		}

	}

	private void loadBitmapFromIntent(Intent data) {

		Uri selectedImage = data.getData();
		if (selectedImage != null) {
			new GetBitmapTask(selectedImage, null).execute();
		}

	}

	/**
	 * Copies a picked image into the cache off the main thread behind a progress dialog. The copy
	 * then goes to handleUri, or to the photo dialog if handleUri does not claim it.
	 */
	class GetBitmapTask extends AsyncTask<Void, Void, Uri> {
		private final Uri uri;
		private androidx.appcompat.app.AlertDialog dialog;

		GetBitmapTask(Uri uri, String filePath) {
			this.uri = uri;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			Uri newuri = null;
			try {
				newuri = copyUriToCache(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Null when the copy failed. In that case nothing is handed to handleUri or the dialog.
			return newuri;
		}

		@Override
		protected void onPostExecute(android.net.Uri uri) {
			super.onPostExecute(uri);
			// The progress dialog is null if showing it failed in onPreExecute.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			if (uri == null) {
				return;
			}

			boolean handled = false;
			if (listener instanceof AttachmentListener) {
				handled = listener.handleUri(uri);
			}

			if (!handled) {
				showAttachmentDialog(ownerId, 2, uri, null);
			}
		}

		/**
		 * Runs on the main thread before doInBackground, and a failure to show the progress dialog
		 * is only logged.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String msg = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.msg_please_wait_);
			try {
				dialog = ProgressDialogHelper
					.of(activity)
					.showProgress(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static AttachmentHelper create(BaseCompatActivity activity, int refType, String ownerPrimaryKey, String ownerTable, String ownerLabel, String category, long ownerId
		, AttachmentListener listener) {
		return new AttachmentHelper(activity, refType, ownerPrimaryKey, ownerTable, ownerLabel, category, ownerId, listener);
	}

	/**
	 * The listener hears of the saved file through onAttachmentSaved, with the type and title
	 * chosen in the dialog.
	 */
	private void saveAttachment(final int type, String filePath, final String title, String category, final String fileName, final long billId) {


		SaveFileAttachmentTask.OnAttachmentSavedListener saveListener =
			new SaveFileAttachmentTask.OnAttachmentSavedListener() {
				@Override
				public void onAttachmentSaved(long id, File destFile) {
					if (listener != null && listener instanceof AttachmentListener) {
						listener.onAttachmentSaved(type, title, destFile);
					}
				}
			};

		AttachmentParams attachmentParams = new AttachmentParams(type, fileName, filePath, billId);
		// The three owner strings from the constructor fill the bill, reference and reference-type
		// fields of the params, while billId goes to the params constructor.
		attachmentParams.setBillId(ownerTable);
		attachmentParams.setRefId(ownerKey);
		attachmentParams.setRefType(ownerLabel);
		attachmentParams.setCategory(category);
		attachmentParams.setTitle(title);
		SaveFileAttachmentTask task = new SaveFileAttachmentTask(activity, saveListener);
		task.execute(attachmentParams);
	}


	/**
	 * Builds and shows the non-cancelable attachment dialog for fileUri: file name and size, a
	 * preview for photo, scribble and audio types, and editable title and category. When desc is
	 * not null, it prefills the title field. Save reads the fields at click time and passes them
	 * to saveAttachment.
	 */
	private void showAttachmentDialog(final long billId, int type, Uri fileUri, String desc) {

		String title = null;

		View attachmentLayoutView = LayoutInflater.from(activity)
			.inflate(com.obtanor.atworkseries.doctor_v2.R.layout.new_attachment_title_and_preview, null);

		final String filePath = fileUri.getPath();

		String mimeType = AppUtils.getMimeType(activity, fileUri);
		// Matches any MIME type containing "image", e.g. "image/png".
		boolean isImage = mimeType != null && mimeType.contains("image");

		// an image picked as a plain file is treated as a photo
		if (isImage && type == 1) {
			type = 2;
		}

		double size = AppUtils.getFileSize(activity, fileUri);

		final ImageView previewImage = (ImageView) attachmentLayoutView
			.findViewById(R.id.attachment_image);

		attachmentLayoutView.findViewById(R.id.block_attachment_file);
		TextView nameText = (TextView) attachmentLayoutView
			.findViewById(R.id.attachment_file_name);
		TextView descText = (TextView) attachmentLayoutView
			.findViewById(R.id.attachment_file_description);
		ImageView fileIcon = (ImageView) attachmentLayoutView
			.findViewById(R.id.file_icon);

		final EditText titleText = (EditText) attachmentLayoutView
			.findViewById(R.id.attachment_title);

		// Kept in fields so loadCategories can wire the picker when its task finishes.
		categoryField = (EditText) attachmentLayoutView.findViewById(R.id.attachment_category);
		categoryField.setText(com.obtanor.atworkseries.doctor_v2.utils.AppUtils.trimOrEmpty(category));
		categoryButton = attachmentLayoutView.findViewById(R.id.btn_category);

		// Audio (type 3) shows the preview only once Glide has loaded the play icon.
		previewImage.setVisibility(type == 2
			|| type == 5 ? View.VISIBLE : View.GONE);

		if (desc != null) {
			titleText.setText(desc);
		}

		String sizeText = AppUtils.formatFileSize(size);
		final String fileName = AppUtils.getDisplayName(
			activity, fileUri);

		nameText.setText(fileName);
		descText.setText(sizeText);

		// 1: file, 2: photo, 3: audio note, 5: scribble note
		switch (type) {
			// A type outside these four cases leaves title null, so the dialog has no title.
			case 1:
				title = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_file_attachment);
				break;
			case 2:
				title = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_photo_attachment);
				loadPreview(filePath, previewImage);
				break;
			case 3:
				title = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_audio_note);
				Glide.with(activity)
					.asBitmap().load(activity.getResources().getDrawable(R.drawable.ic_play_arrow))
					.listener(new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
							previewImage.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
							previewImage.setVisibility(View.VISIBLE);
							return false;
						}
					})
					.into(previewImage);
				break;
			case 5:
				title = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_scribble_note);
				loadPreview(filePath, previewImage);
				break;
		}

		// Started once per dialog, and it relies on categoryField and categoryButton being
		// assigned above.
		loadCategories();

		// A final copy is needed because the click listener captures it, after the possible change
		// from type 1 to 2.
		final int finalType = type;
		AppUtils.createAlertDialogBuilder(activity)
			.setTitle(title)
			.setView(attachmentLayoutView)
			.setCancelable(false)
			.setNegativeButton(com.obtanor.atworkseries.doctor_v2.R.string.title_cancel,
				null)
			.setPositiveButton(com.obtanor.atworkseries.doctor_v2.R.string.title_save,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
						int whichButton) {
						String title = titleText.getText().toString();
						String category = categoryField.getText().toString();
						saveAttachment(finalType, filePath, title, category, fileName, billId);
					}
				}
			).create()
			.show();
	}

	/**
	 * Loads the file at filePath into the preview and hides the view if loading fails. Both
	 * callbacks return false, so Glide still sets the result itself.
	 */
	private void loadPreview(final String filePath, final ImageView previewImage) {
		Glide.with(activity)
			.asBitmap().load(filePath).listener(new RequestListener<Bitmap>() {
			@Override
			public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				previewImage.setVisibility(View.GONE);
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
				return false;
			}
		}).into(previewImage);
	}

	/**
	 * Request codes pair with the launchers: 908 with launchImagePicker, 909 with
	 * launchFilePicker, 910 with launchCamera. Results other than RESULT_OK are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode,
		Intent data) {

		switch (requestCode) {
			case 908: // image picked
				if (resultCode == android.app.Activity.RESULT_OK && data != null) {
					loadBitmapFromIntent(data);
				}
				break;
			case 909: // file picked
				if (resultCode == Activity.RESULT_OK && data != null) {
					fetchAttachment(data, 1);
				}
				break;
			case 913: // audio file picked
				if (resultCode == Activity.RESULT_OK && data != null) {
					fetchAttachment(data, 3);
				}
				break;
			case 910: // photo taken with the camera
				// There is no data check here, because the camera writes into cameraFile through
				// EXTRA_OUTPUT and the returned intent may be null.
				if (resultCode == android.app.Activity.RESULT_OK) {
					handleCameraResult();
				}
				break;
			case 911: // scribble note drawn
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The owner id comes from the "data" extra, 0 when absent, and the drawn
					// file's path from "out".
					long billId = data.getLongExtra("data", 0l);
					final String fileName = data.getStringExtra("out");
					showAttachmentDialog(billId, 5,
						Uri.fromFile(new File(fileName)), null);
				}
				break;
			case 912: // marked-up file returned
				if (resultCode == Activity.RESULT_OK && data != null) {
					final String fileName = data.getStringExtra("out");
					// This result skips the dialog, and the value handleUri returns is not used.
					listener.handleUri(Uri.fromFile(new File(fileName)));
				}
		}

	}

	public void launchFilePicker() {
		Intent intent;
		intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type is accepted, and CATEGORY_OPENABLE limits the choice to content that can
		// be opened as a stream.
		intent.setType("*/*");
		// If no app handles the intent, nothing is launched and no result arrives.
		if (intent.resolveActivity(activity
			.getPackageManager()) != null) {
			activity
				.startActivityForResult(
					intent,
					909);
		}
	}

	public void launchImagePicker() {
		Intent intent;
		intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(intent,
				908);
		}
	}

	public void launchCamera() {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			try {
				// Uses a new timestamped name per launch, temp/P_<millis>.jpg under the app's
				// Pictures dir. The temp folder is wiped first, so only this capture remains
				// there.
				cameraFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
					, "temp/P_" + System.currentTimeMillis() + ".jpg");
				File dir = cameraFile.getParentFile();
				if (dir.exists()) {
					FileUtils.forceDelete(dir);
				}
				if (!cameraFile.exists()) {
					cameraFile.getParentFile().mkdirs();
					cameraFile.createNewFile();
				}
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					AppUtils.getFileUri(activity, cameraFile));
				// setFlags replaces any existing flags and lets the camera app write to the file
				// URI. An IOException above is only logged, and the camera is still started.
				takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			activity.startActivityForResult(takePictureIntent,
				910);

		}
	}

	public void setCategory(String category) {
		// The localized "uncategorised" label is stored as an empty category, and any other value
		// is kept as given.
		this.category = activity.getString(com.obtanor.atworkseries.doctor_v2.R.string.title_uncategorised).equals(category) ? "" : category;
	}

	/**
	 * Returning true from handleUri claims an image or camera result and suppresses the attachment
	 * dialog.
	 */
	public interface AttachmentListener {
		void onAttachmentSaved(int type, String title, File destFile);

		boolean handleUri(Uri fileUri);
	}
}
