/*
 * Runs an expandable floating-button menu for adding a note attachment: a file, a text note, a
 * scribble, a camera photo, a gallery image or an audio recording. create() finds every menu view
 * under the given root and keeps the passed ids, and bindListeners() must then be called to hide
 * the option rows and wire each button. Each option checks runtime permissions, collapses the
 * menu, then hands off to the AttachmentHelper or starts an activity for result through the owning
 * fragment. The fragment has to forward its onActivityResult here so that recorder and drawing
 * results reach the helper and the text-note viewer triggers a refresh.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.notes;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.fingerpaint.FingerPaint;
import com.obtanor.atworkseries.doctor_v2.ui.activity.AttachmentViewerActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.AudioRecordActivity;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.BaseFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.AttachmentHelper;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ViewAnimations;

public class NoteAddMenu {

	private BaseFragment fragment;
	private View rootView;
	private View fileLayout;
	private View textNoteLayout;
	private View scribbleLayout;
	private View photoLayout;
	private View imageLayout;
	private View recordLayout;
	private FloatingActionButton fabAdd;
	/**
	 * True while the option rows are shown. Only toggleMenu flips it, and collapseMenu reads it so
	 * that collapsing an already closed menu does nothing.
	 */
	private boolean expanded = false;
	private AttachmentHelper attachmentHelper;
	private View backDrop;
	private FloatingActionButton fabFile;
	private FloatingActionButton fabTextNote;
	private FloatingActionButton fabScribble;
	private FloatingActionButton fabCamera;
	private FloatingActionButton fabGallery;
	private FloatingActionButton fabRecord;
	/**
	 * These four ids are not used for any decision here; openAttachmentViewer passes them
	 * unchanged as extras.
	 */
	private String refId;
	private String category;
	private String refType;
	private String baseId;

	/**
	 * Instances come only from create, which fills every other field after this constructor runs.
	 */
	private NoteAddMenu(View rootView) {
		this.rootView = rootView;
	}

	/**
	 * Every lookup uses rootView, so the layout must contain all the listed ids. A missing one
	 * stays null and fails as soon as bindListeners or toggleMenu touches it, and a button id
	 * bound to a non-FloatingActionButton view fails the cast here.
	 */
	public static NoteAddMenu create(BaseFragment fragment, View rootView, AttachmentHelper attachmentHelper,String baseId,
									 String refId,String refType,String category) {
		NoteAddMenu addMenu = new NoteAddMenu(rootView);
		addMenu.attachmentHelper = attachmentHelper;
		addMenu.baseId = baseId;
		addMenu.refId = refId;
		addMenu.refType = refType;
		addMenu.category = category;
		addMenu.fileLayout = rootView.findViewById(R.id.lyt_file);
		addMenu.textNoteLayout = rootView.findViewById(R.id.lyt_text_note);
		addMenu.scribbleLayout = rootView.findViewById(R.id.lyt_scribble);
		addMenu.photoLayout = rootView.findViewById(R.id.lyt_photo);
		addMenu.imageLayout = rootView.findViewById(R.id.lyt_image);
		addMenu.recordLayout = rootView.findViewById(R.id.lyt_record);
		addMenu.fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
		addMenu.fabFile = (FloatingActionButton) rootView.findViewById(R.id.fab_file);
		addMenu.fabTextNote = (FloatingActionButton) rootView.findViewById(R.id.fab_text_note);
		addMenu.fabScribble = (FloatingActionButton) rootView.findViewById(R.id.fab_scribble);
		addMenu.fabCamera = (FloatingActionButton) rootView.findViewById(R.id.fab_camera);
		addMenu.fabGallery = (FloatingActionButton) rootView.findViewById(R.id.fab_gallery);
		addMenu.fabRecord = (FloatingActionButton) rootView.findViewById(R.id.fab_record);
		addMenu.backDrop = rootView.findViewById(R.id.back_drop);
		// Starts hidden so the screen matches expanded being false before any tap.
		addMenu.backDrop.setVisibility(View.GONE);
		addMenu.fragment = fragment;
		return addMenu;

	}

	private void launchAudioRecorder() {
		Activity activity = fragment.getActivity();
        // If the permission is missing, the request goes out with code 100 and this method
        // returns; the launch is not retried by this class, so the user taps again after granting.
        if (!PermissionUtils.hasMediaPermissions(activity)) {
            PermissionUtils.requestMediaPermission(activity, R.string.permission_description_add_note, 100);
            return;
        }

		// Prefers any installed app that answers the standard record-sound action and falls back
		// to the app's own AudioRecordActivity when resolveActivity finds none. Either path uses
		// request code 6, which onActivityResult maps to helper code 913.
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(activity, AudioRecordActivity.class);
		}
		fragment.startActivityForResult(intent, 6);
	}

	private void launchFingerPaint() {
		// Storage is requested here with code 102, separate from the code 38 used by the menu
		// buttons. The drawing result comes back under code 8 and is passed to the helper as 911.
		if (!PermissionUtils.hasStoragePermissions(fragment.getContext())) {
			PermissionUtils.requestStoragePermission(fragment.getActivity(), R.string.permission_description_add_note, 102);
			return;
		}
		Intent intent = new Intent(fragment.getContext(), FingerPaint.class);
		fragment.startActivityForResult(intent, 8);
	}

	/**
	 * Starts the viewer with id 0L, type 7 and the four stored ids under request code 40. The
	 * result of that request is what makes onActivityResult call refresh on a Refreshable
	 * fragment. FLAG_ACTIVITY_CLEAR_TOP reuses an existing viewer in the task and clears the
	 * activities above it.
	 */
	private void openAttachmentViewer() {
		final Intent mIntent = new Intent(fragment.getContext(),AttachmentViewerActivity.class);
		mIntent.putExtra("id", 0L);
		mIntent.putExtra("type", 7);
		mIntent.putExtra("baseid", baseId);
		mIntent.putExtra("refid", refId);
		mIntent.putExtra("reftype", refType);
		mIntent.putExtra("category", category);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		fragment.startActivityForResult(mIntent, 40);
	}

	private void toggleMenu(View view) {
		// Flipping first means rotateArrow and the branch below both see the new state: a closed
		// menu opens, showing the backdrop and sliding in all six rows.
		expanded = !expanded;
		ViewAnimations.rotateArrow(view,expanded);
		if (expanded) {
			backDrop.setVisibility(View.VISIBLE);
			ViewAnimations.fadeSlideIn(fileLayout);
			ViewAnimations.fadeSlideIn(textNoteLayout);
			ViewAnimations.fadeSlideIn(scribbleLayout);
			ViewAnimations.fadeSlideIn(imageLayout);
			ViewAnimations.fadeSlideIn(photoLayout);
			ViewAnimations.fadeSlideIn(recordLayout);
		} else {
			backDrop.setVisibility(View.GONE);
			ViewAnimations.fadeSlideOut(fileLayout);
			ViewAnimations.fadeSlideOut(textNoteLayout);
			ViewAnimations.fadeSlideOut(scribbleLayout);
			ViewAnimations.fadeSlideOut(imageLayout);
			ViewAnimations.fadeSlideOut(photoLayout);
			ViewAnimations.fadeSlideOut(recordLayout);
		}
	}

	/**
	 * Every option calls this before launching, so the menu closes even when the launch itself
	 * then stops on a null helper.
	 */
	public void collapseMenu() {
		if (expanded)
			toggleMenu(fabAdd);
	}

	/**
	 * Returns this so it can be chained directly after create.
	 */
	public NoteAddMenu bindListeners() {
		// hide all menus
		ViewAnimations.hideInstantly(fileLayout);
		ViewAnimations.hideInstantly(textNoteLayout);
		ViewAnimations.hideInstantly(scribbleLayout);
		ViewAnimations.hideInstantly(photoLayout);
		ViewAnimations.hideInstantly(imageLayout);
		ViewAnimations.hideInstantly(recordLayout);
		//Collapse menu
		backDrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes fabAdd rather than the tapped backdrop, so the add button's arrow is what
				// rotates back.
				toggleMenu(fabAdd);
			}
		});
		fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleMenu(view);
			}
		});

		fabCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Camera needs both the camera and the storage permission. Every menu button
				// requests under code 38 and returns, and the user taps again once access is
				// granted.
				if (!PermissionUtils.hasCameraPermission(fragment.getContext())
						|| !PermissionUtils.hasStoragePermissions(fragment.getContext())) {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.cameraPermissions(),
							R.string.permission_description_take_picture,
							R.string.permission_rationale_take_picture,
							38);
					return;
				}
				collapseMenu();
				if (attachmentHelper != null)  {
					// If either the license key or the account key check passes, the camera opens
					// directly. Otherwise the feature gate is shown with a KeyedAction whose
					// execute runs the same launch.
					if (AppPrefs.checkLicenseKey(fragment.getContext()) || AppPrefs.checkAccountKey(fragment.getContext())) {
						attachmentHelper.launchCamera();
					} else {
						AppUtils.showFeatureGate(fragment.getActivity(), fragment.getString(R.string.title_take_photo),
								new AppPrefs.KeyedAction() {
							@Override
							public String getKey() {
								return "96962E03A9ABCCD818A73ACAAD14B52E";
							}

							@Override
							public void execute() {
								attachmentHelper.launchCamera();
							}
						});
					}
				}
			}

		});
		fabGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PermissionUtils.hasStoragePermissions(fragment.getContext())) {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.storagePermissions(),
							R.string.permission_description_device_storage,
							R.string.permission_rationale_device_storage,
							38);
					return;
				}
				collapseMenu();
				if (attachmentHelper != null) {
					attachmentHelper.launchImagePicker();
				}
			}

		});
		fabFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PermissionUtils.hasStoragePermissions(fragment.getContext())) {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.storagePermissions(),
							R.string.permission_description_device_storage,
							R.string.permission_rationale_device_storage,
							38);
					return;
				}
				collapseMenu();
				if (attachmentHelper != null) {
					// Uses the same license-or-account gate as the camera, with its own key and
					// title.
					if (AppPrefs.checkLicenseKey(fragment.getContext()) || AppPrefs.checkAccountKey(fragment.getContext())) {
						attachmentHelper.launchFilePicker();
					} else {
						AppUtils.showFeatureGate(fragment.getActivity(), fragment.getString(R.string.title_attach_file),
								new AppPrefs.KeyedAction() {
							@Override
							public String getKey() {
								return "E8A6067EB944A0B41F9D080D7519D1BF";
							}

							@Override
							public void execute() {
								attachmentHelper.launchFilePicker();
							}
						});
					}
				}
			}

		});
		fabRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both permissions must already be held. launchAudioRecorder then checks the media
				// permission again and may request it itself under code 100.
				boolean granted = PermissionUtils.hasMediaPermissions(fragment.getContext())
						&& PermissionUtils.hasStoragePermissions(fragment.getContext());
				if (granted) {
					collapseMenu();
					launchAudioRecorder();
				} else {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.mediaPermissions(),
							R.string.permission_description_add_note,
							R.string.permission_rationale_add_note, 38);
				}
			}
		});
		fabScribble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Storage is checked here under code 38, and launchFingerPaint checks it again
				// under 102 before starting the drawing screen.
				if (!PermissionUtils.hasStoragePermissions(fragment.getContext())) {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.storagePermissions(),
							R.string.permission_description_device_storage,
							R.string.permission_rationale_device_storage,
							38);
					return;
				}
				collapseMenu();
				launchFingerPaint();
			}
		});
		fabTextNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!PermissionUtils.hasStoragePermissions(fragment.getContext())) {
					ActivityNavigator.requestPermissionsFromFragment(fragment,
							PermissionUtils.mediaPermissions(),
							R.string.permission_description_device_storage,
							R.string.permission_rationale_device_storage, 38);
					return;
				}
				collapseMenu();
				openAttachmentViewer();
			}
		});
		return this;
	}

	/**
	 * Any request code other than 6, 8 or 40 is ignored, and a null helper drops recorder and
	 * drawing results. For example, a recording that returns with code 6 reaches the helper as
	 * code 913 with the same resultCode and data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// recorder and drawing results are handed to the helper under its own request codes
		switch (requestCode) {
			case 6:
				if (attachmentHelper != null)
					attachmentHelper.onActivityResult(913, resultCode, data);
				break;
			case 8:
				if (attachmentHelper != null)
					attachmentHelper.onActivityResult(911, resultCode, data);
				break;
			case 40:
				// The viewer result is not inspected; any return from code 40 triggers a refresh
				// when the fragment implements Refreshable.
				if (fragment instanceof Refreshable) {
					((Refreshable)fragment).refresh();
				}
				break;
		}
	}
}
