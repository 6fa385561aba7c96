/*
 * Shows and edits one patient's details. It loads the record named by the hosting activity's "cid"
 * extra, fills the text fields, the gender spinner and two date fields, and for a new patient
 * offers to prefill the fields from a phone contact once the contacts permission is granted. Dates
 * live in two Calendars that drive the pickers and are stored as millisecond strings in view tags.
 * buildContentValues later reads the fields and tags into ContentValues keyed by column name. A
 * dirty flag, set by listeners attached only after binding, tells the caller whether the user
 * changed anything.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.editors.ClearCallbackTouchListener;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.ContactImporter;
import com.obtanor.atworkseries.doctor_v2.utils.PermissionUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class PatientFormFragment extends BaseFragment {
	/**
	 * Record loaded for the "cid" extra; null for a new patient, which hides the since row and
	 * shows the import button.
	 */
	private Customer patient;
	
	private AppCompatEditText firstNameField;
	private AppCompatEditText lastNameField;
	private AppCompatEditText sinceField;
	private AppCompatEditText ageField;
	private AppCompatEditText phoneField;
	private AppCompatEditText altPhoneField;
	private AppCompatEditText emailField;
	private AppCompatEditText addressField;
	private AppCompatEditText referralField;
	private AppCompatEditText patientCodeField;
	private AppCompatEditText birthdayField;
	private View sinceLayout;
	
	/**
	 * Backing values for the two date pickers, created in bindPatient; each picker opens on its
	 * Calendar's date and writes the picked date back into it.
	 */
	private Calendar sinceCalendar;
	private Calendar birthdayCalendar;
	
	private TextInputLayout firstNameLayout;
	
	private ContactImporter contactPicker;
    private String patientCode;

//---------------------- Variables -----------------------

	private String firstName;
	/**
	 * Filled by buildContentValues from the fields. since and birthday hold SQL-formatted date
	 * text and are assigned only when their field carries a tag, so otherwise they keep their
	 * previous value.
	 */
	private String lastName;
	private String since;
	private String age;
	private String phone;
	private String altPhone;
	private String email;
	private String address;
	private String referral;
    private String birthday;
	private MaterialSpinner genderSpinner;
	/**
	 * The selected spinner position as text, the same form bindPatient parses back with
	 * Integer.valueOf.
	 */
	private String gender;

	// to know if values are changed
	private boolean dirty = false;

	// Spinner fires an onItemSelected at initial binding
	private boolean genderInitialized = false;
	
//---------------------- Methods -----------------------

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The import listener writes straight into the text fields, which are created in
		// onCreateView; because every one of them has a change watcher, an imported contact marks
		// the form dirty.
		contactPicker = ContactImporter.forFragment(this,
				new ContactImporter.ContactDataListener() {
					@Override
					public void onContactData(String firstName, String lastName,
											  String email, String phone, String altPhone,
											  String address) {
						addressField.setText(address);
						emailField.setText(email);
						firstNameField.setText(firstName);
						lastNameField.setText(lastName);
						phoneField.setText(phone);
						altPhoneField.setText(altPhone);
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_patient_form_info, container, false);
		// A missing extra gives 0, which bindPatient treats as a new patient.
		long cid = getActivity().getIntent().getLongExtra("cid", 0L);
		patient = database.getEntity(cid);

		firstNameField = (AppCompatEditText) rootView.findViewById(R.id.txt_first_name);
		lastNameField = (AppCompatEditText) rootView.findViewById(R.id.txt_last_name);
		sinceField = (AppCompatEditText) rootView.findViewById(R.id.txt_since);
		sinceLayout = rootView.findViewById(R.id.lyt_since);
		ageField = (AppCompatEditText) rootView.findViewById(R.id.txt_age);
		phoneField = (AppCompatEditText) rootView.findViewById(R.id.txt_phone);
		altPhoneField = (AppCompatEditText) rootView.findViewById(R.id.txt_alt_phone);
		emailField = (AppCompatEditText) rootView.findViewById(R.id.txt_email);
		addressField = (AppCompatEditText) rootView.findViewById(R.id.txt_address);
		referralField = (AppCompatEditText) rootView.findViewById(R.id.txt_referral);
		birthdayField = (AppCompatEditText) rootView.findViewById(R.id.txt_bday);
		patientCodeField = (AppCompatEditText) rootView.findViewById(R.id.txt_patient_code);

		firstNameLayout = (TextInputLayout) rootView.findViewById(R.id.input_first_name);

		// The listener's clear callback opens the birthday picker.
		birthdayField.setOnTouchListener(new ClearCallbackTouchListener(birthdayField, new ClearCallbackTouchListener.ClearCallback() {
			@Override
			public void onClear() {
				showBirthdayPicker();
			}
		}));

		sinceLayout.setVisibility(patient == null ? View.GONE : View.VISIBLE);
		sinceField.setOnTouchListener(new ClearCallbackTouchListener(sinceField, new ClearCallbackTouchListener.ClearCallback() {
			@Override
			public void onClear() {
				showSincePicker();
			}
		}));

		// The spinner must be built before bindPatient, which may set its selection.
		setupGenderSpinner(rootView);

		setupImportButton(rootView);

		// Binding runs before the watchers below are attached, so filling the fields from the
		// stored record does not set dirty.
		bindPatient(cid);

		firstNameField.addTextChangedListener(createChangeWatcher());
        lastNameField.addTextChangedListener(createChangeWatcher());
		sinceField.addTextChangedListener(createChangeWatcher());
		ageField.addTextChangedListener(createChangeWatcher());
		phoneField.addTextChangedListener(createChangeWatcher());
        altPhoneField.addTextChangedListener(createChangeWatcher());
		emailField.addTextChangedListener(createChangeWatcher());
		addressField.addTextChangedListener(createChangeWatcher());
		referralField.addTextChangedListener(createChangeWatcher());
		birthdayField.addTextChangedListener(createChangeWatcher());
		patientCodeField.addTextChangedListener(createChangeWatcher());
		// The spinner reports a selection when it is first laid out, including the one bindPatient
		// set. That first callback is skipped, so only later picks set dirty.
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!genderInitialized) {
					genderInitialized = true;
				} else {
					dirty = true;
				}
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		return rootView;
	}

	/**
	 * Returns the trimmed text, or null for an empty field, and also stores it in the firstName
	 * field.
	 */
	public String getFirstName() {
		firstName = AppUtils.isTextViewEmpty(firstNameField) ? null : firstNameField.getText().toString().trim();
		return firstName;
	}

	/**
	 * Turns comma-separated text into one entry per line, so "a,b" shows as two lines. Null is
	 * written as is.
	 */
	private void setLinesText(String text) {
		if (text != null) {
			text = text.replaceAll(",", "\n");
		}

		emailField.setText(text);
	}
	/**
	 * Each watcher sets dirty as soon as any change begins; the other two callbacks do nothing.
	 */
	@NonNull
	private TextWatcher createChangeWatcher() {
		return new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				dirty = true;
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override public void afterTextChanged(Editable s) {

			}
		};
	}

	private void setupImportButton(View rootView) {
		Button importButton = (AppCompatButton) rootView.findViewById(R.id.btn_import);
		// Import is offered only for a new patient.
		importButton.setVisibility(patient==null ? View.VISIBLE : View.GONE);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickOneContact();
			}
		});
	}

	/**
	 * For a cid above 0, copies the stored record into the fields and, where present, adopts its
	 * since and birthday Calendars. Otherwise both Calendars start at the current time. Either way
	 * both date fields become picker-only.
	 */
	private void bindPatient(long cid) {
        Calendar since = Calendar.getInstance();
        Calendar birthday = Calendar.getInstance();

		if (cid > 0) {
			firstNameField.setText(patient.getFirstName());
			lastNameField.setText(patient.getLastName());
			ageField.setText(patient.getAge());
			phoneField.setText(patient.getPhone1());
			altPhoneField.setText(patient.getPhone2());
			setLinesText(patient.getEmail());
			addressField.setText(patient.getAddress());
			referralField.setText(patient.getReferral());
			patientCodeField.setText(patient.getCode());

			if (patient.getGender()!=null) {
                // Gender is stored as a spinner position in text form, so "2" selects the third
                // entry.
                genderSpinner.setSelection(Integer.valueOf(patient.getGender()));
            }

			Calendar si = patient.getSince();

			if (si != null) {
                since = si;
				sinceField.setText(AppUtils.formatDateWithStyle(practice, si.getTime(), DateFormat.MEDIUM));
				// The tag holds the date in milliseconds as text, and buildContentValues reads
				// that tag, so the shown text format plays no part in saving.
				sinceField.setTag(R.id.txt_since, "" + si.getTimeInMillis());
			}

			Calendar bday = patient.getDateOfBirth();
			if (bday!=null) {
				birthday = bday;

				String birthdayText = AppUtils.formatDateWithStyle(practice, bday.getTime(), DateFormat.MEDIUM);
				birthdayField.setText(birthdayText);
				birthdayField.setTag(R.id.txt_bday, "" + bday.getTimeInMillis());
			}

		}

		sinceCalendar = since;
        birthdayCalendar = birthday;

		// The since field always shows its Calendar in short form, which is today for a new
		// patient. Without a tag that date is not saved.
		sinceField.setText(AppUtils.formatDateShort(practice, since.getTime()));
		// TYPE_NULL keeps the keyboard away, so these dates come only from the pickers.
		sinceField.setInputType(InputType.TYPE_NULL);
		sinceField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSincePicker();
			}
		});

		birthdayField.setInputType(InputType.TYPE_NULL);
		birthdayField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBirthdayPicker();
			}
		});
	}

	private void setupGenderSpinner(View rootView) {
		genderSpinner = (MaterialSpinner) rootView.findViewById(R.id.spinner_gender);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),  R.array.gender, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
	}

	/**
	 * Opens a year-first picker on the current birthday. A pick updates the Calendar, the shown
	 * text, the millisecond tag and the age field together.
	 */
	private void showBirthdayPicker() {
		DatePickerDialog datePickerDialog =
				DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
						// Both the picker's monthOfYear and Calendar.MONTH count from zero, so the
						// values pass through unchanged in both directions.
						birthdayCalendar.set(Calendar.YEAR, year);
						birthdayCalendar.set(Calendar.MONTH, monthOfYear);
						birthdayCalendar.set(Calendar.DATE, dayOfMonth);

						birthdayField.setText(AppUtils.formatDateShort(practice, birthdayCalendar.getTime()));
						birthdayField.setTag(R.id.txt_bday, ""+ birthdayCalendar.getTimeInMillis());

						// age is derived from the picked birthday
						Years years = Years.yearsBetween(new LocalDate(birthdayCalendar.getTime()).toDateTimeAtStartOfDay(), new DateTime());
						// yearsBetween counts only whole years from the birthday's start of day to
						// now. A birthday whose anniversary falls tomorrow yields one less than
						// the difference of the two year numbers.
						ageField.setText(String.valueOf(years.getYears()));
					}

				}, birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DATE));

        datePickerDialog.showYearPickerFirst(true);
		datePickerDialog.show(getFragmentManager(), "date_picker_bday");
	}

	/**
	 * Same flow as the birthday picker, for the since date, with no age update and no year-first
	 * view.
	 */
	private void showSincePicker() {

		DatePickerDialog datePickerDialog =
				DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
						sinceCalendar.set(Calendar.YEAR, year);
						sinceCalendar.set(Calendar.MONTH, monthOfYear);
						sinceCalendar.set(Calendar.DATE, dayOfMonth);

						sinceField.setText(AppUtils.formatDateShort(practice, sinceCalendar.getTime()));
						sinceField.setTag(R.id.txt_since, ""+ sinceCalendar.getTimeInMillis());

					}

				}, sinceCalendar.get(Calendar.YEAR), sinceCalendar.get(Calendar.MONTH), sinceCalendar.get(Calendar.DATE));

		datePickerDialog.show(getFragmentManager(),"date_picker_since");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Save only checks that a first name is present; other menu items are also reported as
		// handled.
		if (id == R.id.action_save) {
			validateFirstName();

			return true;
		}
		return true;
	}

	/**
	 * Applies the same trim-and-null rule as getFirstName. The required-field error is shown for
	 * an empty name and cleared once one is present. Any exception is shown as a short toast.
	 */
	private void validateFirstName() {
		try {
			firstName = AppUtils.isTextViewEmpty(firstNameField) ? null : firstNameField.getText().toString().trim();

			boolean isValid = firstName != null;

			if (!isValid) {
				firstNameLayout.setErrorEnabled(true);
				firstNameLayout.setError(getString(R.string.title_required_field));
			}

			if (isValid) {
				firstNameLayout.setErrorEnabled(false);
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	// 109 is the request code of the contacts permission
	@AfterPermissionGranted(109)
	private void pickOneContact() {
		// Without the permission, a request goes out with code 109. After a grant, EasyPermissions
		// calls this method again through the annotation, and the contact picker opens.
		boolean hasPermission = PermissionUtils.hasContactsPermission(getContext());
		if (!hasPermission) {
			// Request one permission
			PermissionUtils.requestContactsPermission(this, R.string.permission_description_read_contacts, 109);
		} else {
			contactPicker.pickFromFragment(this);
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to the contact importer set up in onCreate.
		contactPicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to EasyPermissions is what lets it run the annotated pickOneContact
		// after a grant.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Reads every field into ContentValues keyed by column name. Empty text becomes null, the
	 * practice id is always added, and the gender is the spinner position as text.
	 */
	public ContentValues buildContentValues() {

		firstName = AppUtils.isTextViewEmpty(firstNameField) ? null : firstNameField.getText().toString().trim();
		lastName = AppUtils.isTextViewEmpty(lastNameField) ? null : lastNameField.getText().toString().trim();

		String sinceText = (String) sinceField.getTag(R.id.txt_since);
		if (sinceText != null) {
			// The tag's millisecond text is parsed back into a Date and formatted for SQL.
			since = AppUtils.formatDateTimeSql(new Date(Long.valueOf(sinceText)));
		}

		age = AppUtils.isTextViewEmpty(ageField) ? null : ageField.getText().toString().trim();
		phone = AppUtils.isTextViewEmpty(phoneField) ? null : phoneField.getText().toString().trim();
		altPhone = AppUtils.isTextViewEmpty(altPhoneField) ? null : altPhoneField.getText().toString().trim();

		email = AppUtils.isTextViewEmpty(emailField) ? null : emailField.getText().toString().trim();
		address = AppUtils.isTextViewEmpty(addressField) ? null : addressField.getText().toString().trim();
		referral = AppUtils.isTextViewEmpty(referralField) ? null : referralField.getText().toString().trim();
		patientCode = AppUtils.isTextViewEmpty(patientCodeField) ? null : patientCodeField.getText().toString().trim();

        String bday = (String) birthdayField.getTag(R.id.txt_bday);
        if (bday != null) {
            birthday = AppUtils.formatDateTimeSql(new Date(Long.valueOf(bday)));
        }

		// Null when the spinner is missing or has no selected item.
		gender = genderSpinner!=null && genderSpinner.getSelectedItem()!=null ? String.valueOf(genderSpinner.getSelectedItemPosition()) : null;

		// create content:
		ContentValues data = new ContentValues();

		data.put("en_co_id", practice.getId());
		data.put("en_fname", firstName);
		data.put("en_lname", lastName);
		data.put("en_age", age);
		data.put("en_phone1", phone);
		data.put("en_phone2", altPhone);
		data.put("en_email", email);
		data.put("en_address", address);
		data.put("en_refer", referral);
        data.put("en_gender", gender);
		data.put("en_code", patientCode);
		// These two columns are put only when a date text exists, so an unset date is left out of
		// the values rather than written as null.
		if (since!=null) {
			data.put("en_since", since);
		}

        if (birthday!=null) {
            data.put("en_dob", birthday);
        }

		return data;
	}

	/**
	 * True once any field changed after binding or the user picked a gender.
	 */
	public boolean isDirty() {
		return dirty;
	}

}
