/*
 * Adds or edits one patient row. onCreate reads the cid extra into patientId, which also acts as
 * the mode flag, and builds a one-page scaffold around a PatientFormFragment. The save menu item
 * turns the fragment's ContentValues into an insert or an update. A successful save returns the
 * row id under cid, and finishWithResult then decides whether to open the patient view. Back and
 * the home arrow both go through confirmDiscardChanges.
 */
package com.obtanor.atworkseries.doctor_v2.ui.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.PatientFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Host for the patient add/edit screen, with an optional {@code cid} extra
 * that switches it from create to edit mode. The activity only owns the host
 * chrome (tab toolbar, save/discard semantics around back and save, and result
 * return); the form itself and the {@link ContentValues} it produces live in
 * {@link PatientFormFragment}.
 * Saving inserts or updates the patient row and returns its id via the
 * activity result, then opens the patient view or finishes silently
 * depending on the launching intent.
 */
public class PatientFormActivity extends BaseCompatActivity {
	/**
	 * The last row built from the form; in edit mode it also carries the _id key.
	 */
	private ContentValues values;
	/**
	 * Zero means a new patient; the value comes from the cid extra and is replaced by the id that
	 * insertEntity returns.
	 */
	private long patientId;
	/**
	 * Assigned in createFragments, so it stays null until onCreate has built the pages.
	 */
	private PatientFormFragment formFragment = null;
	
	private void saveNewPatient(Boolean isSilent) { 
		patientId = database.insertEntity(values);
		// An id of 0 is treated as a failed insert, so the screen stays open and no result is set.
		if (patientId == 0) {
			Toast.makeText(this, getString(R.string.msg_failed_to_add_patient),
					Toast.LENGTH_SHORT).show();
		} else {
			if(isSilent) {
				Toast.makeText(this, getString(R.string.msg_success_saved),
						Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent();
			intent.putExtra("cid", patientId);
			setResult(RESULT_OK, intent);
			finishWithResult();
		}
	}
	
	private List<Fragment> createFragments() {
		formFragment = new PatientFormFragment();

		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(formFragment);
		return fragments;
	}

	private List<String> createTabTitles() {
		ArrayList<String> stringTitles = new ArrayList<String>();
		return stringTitles;
	}
	
	private void finishWithResult() {
		Boolean silent = getIntent().getBooleanExtra("silent", false);
		// For example, with no silent flag and patient 42 saved, the patient view for 42 opens
		// before this screen closes; a silent launch just closes.
		if(silent == false && patientId > 0) {
			ActivityNavigator.openCustomerView(this, patientId);
			finish();
		} else {
			finish();
		}
	}
	
	private void savePatient() {
		try {
			// A null first name skips the save entirely and shows no message.
			if(formFragment.getFirstName() != null) {
				values = formFragment.buildContentValues();
							
				Boolean silent = getIntent().getBooleanExtra("silent", false);

				if(patientId > 0) {
					// The _id key tells updateEntity which row to change.
					values.put("_id", patientId);
					if (!database.updateEntity(values)) {
						Toast.makeText(this, getString(R.string.msg_failed_to_update_patient),
								Toast.LENGTH_SHORT).show();
					} else {
						if(silent) {
							Toast.makeText(this, getString(R.string.msg_success_saved),
									Toast.LENGTH_SHORT).show();
						}
						Intent intent = new Intent();
						intent.putExtra("cid", patientId);
						setResult(RESULT_OK, intent);
						finishWithResult();	
					}
				} else {
					saveNewPatient(silent);
				}
			}			
		} catch (Exception e) {
			// Any failure while building or saving shows the exception text in a toast and leaves
			// the screen open.
			Toast.makeText(this, e.toString(),Toast.LENGTH_SHORT).show();
		}
	}

	private boolean confirmDiscardChanges() {
		boolean dirty = formFragment.isDirty();
		if (dirty) {
			AppUtils.createAlertDialogBuilder(this)
				.setMessage(R.string.title_discard_unsaved_changes)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This calls the framework's back handling directly, so the overridden
						// onBackPressed does not show the dialog again.
						PatientFormActivity.super.onBackPressed();
					}
				})
				.setNegativeButton(R.string.no, null)
				.create().show();
		}
		// True means a dialog is now showing, so the caller must not leave on its own.
		return dirty;
	}

	@Override
	public void onBackPressed() {
		if (!confirmDiscardChanges()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// For example, cid 42 edits patient 42, while a missing extra gives 0 and creates a new
		// patient.
		patientId = getIntent().getLongExtra("cid", 0);

		setContentView(R.layout.activity_tab_fixed_layout);

		ActivityScaffold scaffold = ActivityScaffold.create(this);
		scaffold.setNavigationIcon(R.drawable.ic_arrow_back);
		scaffold.setScrollEnabled(false);
		scaffold.setTitle(getString(patientId > 0 ? R.string.title_edit_patient : R.string.title_new_patient));
		scaffold.setPages(createFragments(), createTabTitles(), 0);
		scaffold.apply();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_patient_form_new, menu);
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (!confirmDiscardChanges()) {
					finish();
					return true;	
				} else {
					// The form has unsaved changes and the discard dialog is showing, so the item
					// is reported as not consumed.
					return false;
				}
				
			case R.id.action_save:
				savePatient();
				break;
				
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
