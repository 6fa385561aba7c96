/*
 * Form that creates a visit, a ProjectData, from a customer, clinic, date and time, purpose and
 * category. onCreate seeds the customer and appointment time from the cid and vdt arguments and
 * restores a chosen clinic id after recreation. onCreateView wires the pickers, the autocomplete
 * fields and a default status. The clinic comes from ClinicPickerDialog or loadDefaultClinic, the
 * customer from CustomerPickerDialog or an activity result with code 11, and the date from a
 * picker answering with code 12. Saving checks the customer name, stores the visit through the
 * inherited database and, on success, opens the visit editor and closes this activity.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.LabelValue;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.db.adapter.NamedSearchAdapter;
import com.obtanor.atworkseries.doctor_v2.db.adapter.TitleSearchAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ClinicPickerDialog;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class VisitAddFragment extends BaseFragment {

	private Button dateButton, clinicButton;
	private EditText customerNameField;
	private AutoCompleteTextView purposeField;
	private AutoCompleteTextView categoryField;
	private TextInputLayout nameLayout;
	/**
	 * Zero means no clinic; saveVisit attaches a location only for a positive id. It is written to
	 * the saved state so a pick survives recreation.
	 */
	private long clinicId;
	
	/**
	 * Replaced in onCreate when a positive cid argument is given; the pickers then update it in
	 * place.
	 */
	private Customer customer = new Customer();
	/**
	 * Collects the form values; the date picker's result is written into its appointment Calendar
	 * directly.
	 */
	private ProjectData visit = new ProjectData();

	@Override
	public int getTitleResId() {
		return R.string.blank;
	}

	/**
	 * Copies the purpose, category and customer into visit, looks up the clinic when one is
	 * chosen, then saves the visit with the practice.
	 */
	private void saveVisit() {
		String purpose = purposeField.getText().toString();
		String category = categoryField.getText().toString();
		visit.setPurpose(purpose);
		visit.setCategory(category);
		visit.setEntity(customer);
		if (clinicId > 0) {
			LocationData location = database.getLocation(clinicId);
			visit.setLocation(location);
		}

		long newId = ((visit.getEntity().getId()<0) ? -1 : ((visit.getEntity().getId() == 0) ? 0 : 1));
		// saveProject's return value decides the outcome: only a positive id counts as saved, and
		// zero or negative shows the failure toast.
		newId = database.saveProject(visit, practice);

		String msgs = getString(R.string.msg_failed_to_save);
		if (newId > 0) {
			msgs = getString(R.string.msg_success_saved);
		}
		showShortToast(msgs);
		// A failed save keeps the form open with what was entered.
		if (newId > 0) {
			// The new visit opens in the editor with the flag set to true, and this activity
			// finishes, leaving the blank form behind.
			ActivityNavigator.openVisitEditWithFlag(getActivity(), newId, true);
			getActivity().finish();
		}
	}	



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 11 :
			// An OK result with data carries the customer id under cid. The id and names are
			// copied field by field, and an id with no row leaves the customer unchanged.
			if (resultCode == Activity.RESULT_OK && data != null) {
				long id = data.getLongExtra("cid", 0);
				Customer c = database.getEntity(id);
				if (c!= null) {
					customer.setId(c.getId());
					customer.setFirstName(c.getFirstName());
					customer.setLastName(c.getLastName());
					refreshCustomerName();
				}
			}
			break;
		case 12 : 
			// fromdate is epoch milliseconds written straight into the visit's Calendar; a missing
			// extra gives 0.
			if (resultCode == Activity.RESULT_OK) {
				long mil = data.getLongExtra("fromdate", 0);
				visit.getAppointmentDate().setTimeInMillis(mil);
				updateDateLabel();
			}
			break;
		default :
			break;
		}
	}

	/**
	 * Picks a starting clinic after loading the practice's locations off the main thread. A
	 * positive id from AppPrefs is looked up first. Otherwise a clinic is picked only when exactly
	 * one exists: one location selects it, while zero or two leave the button and clinicId
	 * unchanged.
	 */
	private void loadDefaultClinic() {
		new AsyncTask<Void, Void, ArrayList<LocationData>>() {
			@Override
			protected ArrayList<LocationData> doInBackground(Void... params) {
				return database.getLocations(practice.getId());
			}

			@Override
			protected void onPostExecute(ArrayList<LocationData> items) {
				LocationData location = null;
				long locId = AppPrefs.getExpiryDate(getContext());
				if (locId > 0) {
					location = database.getLocation(locId);
				} else if (items.size() == 1){
					location = items.get(0);
				}
				if (location != null) {
					clinicButton.setText(location.getName());
					clinicId = location.getId();
				}
			}
		}.execute();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The appointment defaults to now unless a positive vdt in epoch milliseconds is given.
		Calendar cal = Calendar.getInstance();
		Bundle args = getArguments();
		if (args != null) {
			long cid = args.getLong("cid");
			if (cid > 0) {
				customer = database.getEntity(cid);
			}
			if (args.containsKey("vdt")){
				long vdt = args.getLong("vdt");
				if (vdt > 0) {
					cal.setTime(new Date(vdt));
				}
			}
		}
		visit.setAppointmentDate(cal);
		if (savedInstanceState != null) {
			// Restores the clinic picked before recreation, keeping the current value if the key
			// is absent.
			clinicId = savedInstanceState.getLong("locationId", clinicId);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_visit_add, menu);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_visit_add, null);
		dateButton = (Button) view.findViewById(R.id.tv_visit_date);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 12 routes the picker's answer to the date branch of
				// onActivityResult.
				pickDateTime(visit.getAppointmentDate(), 12);
			}
		});
		clinicButton = (Button) view.findViewById(R.id.visit_clinic);
        clinicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClinicPickerDialog.ClinicPickedListener listener = new ClinicPickerDialog.ClinicPickedListener() {
                    @Override
                    public void onClinicPicked(LocationData location) {
                        // A null pick resets clinicId to zero and the button to the default clinic
                        // label.
                        if (location != null) {
                            clinicId = location.getId();
                            clinicButton.setText(location.getName());
                        } else {
                            clinicId = 0;
                            clinicButton.setText(R.string.title_clinic);
                        }
                    }
                };
                ClinicPickerDialog.newInstance(listener).showIn(getFragmentManager());
            }
        });
		customerNameField = (EditText) view.findViewById(R.id.visit_customer_name);
		customerNameField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickCustomer();
			}
		});
		view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickCustomer();
			}
		});
		purposeField = (AutoCompleteTextView) view.findViewById(R.id.visit_purpose);
		purposeField.setAdapter(NamedSearchAdapter.create(getActivity(), practice, database));
		// Suggestions appear after one typed character.
		purposeField.setThreshold(1);
		categoryField = (AutoCompleteTextView) view.findViewById(R.id.visit_category);
		categoryField.setAdapter(TitleSearchAdapter.create(getActivity(), practice, database));
		categoryField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				categoryField.showDropDown();
				return false;
			}
		});
        nameLayout = (TextInputLayout) view.findViewById(R.id.txt_input_name);
		view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickCustomer();
			}
		});
		view.findViewById(R.id.visit_customer_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickCustomer();
			}
		});

		// The visit's initial status is the value returned by getFirstStatus for this practice,
		// set once when the view is built.
		LabelValue defaultStatus = database.getFirstStatus(practice.getId(), 1);
		visit.setStatus(defaultStatus.value);

		// Fills the labels from the state prepared in onCreate, including a customer or date
		// passed in the arguments.
		updateDateLabel();
		refreshCustomerName();
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			validateAndSave();
			return true;
		}
		if (item.getItemId() == R.id.menu_cancel) {
			getActivity().finish();
			return true;
		}
		// Unhandled items return false instead of going to the superclass.
		return false;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("locationId", clinicId);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadDefaultClinic();
	}

	// pick a customer for this visit
	protected void pickCustomer() {
		// The picked customer's id and names are copied into the existing customer object, then
		// the name field is refreshed.
		CustomerPickerDialog.CustomerPickListener nameListener = new CustomerPickerDialog.CustomerPickListener() {
			@Override
			public void onCustomerPicked(Customer c, Intent data) {
				customer.setId(c.getId());
				customer.setFirstName(c.getFirstName());
				customer.setLastName(c.getLastName());
				refreshCustomerName();
			}
		};
		CustomerPickerDialog.newInstance(nameListener).showPicker(getFragmentManager());
	}

	// pick a time
	protected void pickDateTime(Calendar dt, int code) {
		// Opens the date and time picker seeded with dt; its answer returns to onActivityResult
		// under the given code.
		ActivityNavigator.openDateTimePicker(this, dt,
				getString(R.string.title_visit_date_time),
				getString(R.string.title_ok), code);
	}

	/**
	 * Shows the customer's full name in the name field, which validateAndSave later checks for
	 * emptiness.
	 */
	private void refreshCustomerName() {
		customerNameField.setText(customer.getFullName());
		String title = getString(R.string.title_patient);
		if (AppUtils.isNotBlank(customer.getFullName())) {
			title = (customer.getId() == 0) ? getString(R.string.title_customer_new_) : getString(R.string.title_patient);
		}
	}

	/**
	 * Builds a two-line label: the date in the practice's style, then the weekday and time. For
	 * example, the second line reads Monday, 10:30 when formatTime gives 10:30.
	 */
	private void updateDateLabel() {
		Date dt = visit.getAppointmentDate().getTime();
		String date = AppUtils.formatDateWithStyle(practice, dt, 1);
		String hour = AppUtils.formatTime(practice, dt);
		// EEEE gives the full weekday name in the default locale.
		SimpleDateFormat simpleformat = new SimpleDateFormat("EEEE");
		String newDateStr = simpleformat.format(dt);
		dateButton.setText(date + "\n" + newDateStr + ", " + hour);
	}

	/**
	 * Requires a non-empty customer name and shows an error on the name layout when it is missing.
	 * Otherwise it clears the error and saves. Any exception raised while saving is shown as a
	 * short toast.
	 */
	private void validateAndSave() {
		try {
			boolean valid = false;
			if (!AppUtils.isTextViewEmpty(customerNameField)) {
				String name = customerNameField.getText().toString().trim();
				if (name != null) {
					valid = true;
				}
			}

			if (!valid) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getString(R.string.title_required_field));
				return;
			}

            if (valid)  {
                nameLayout.setErrorEnabled(false);
                saveVisit();
            }

		} catch (Exception e) {
			String msg = e.toString();
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}	
	}
}
