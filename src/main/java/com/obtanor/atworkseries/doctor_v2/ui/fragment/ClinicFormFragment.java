/*
 * A dialog form that creates or edits a clinic location and can delete an existing one. The row id
 * from the arguments decides the mode: 0 means new, above 0 means edit. onViewCreated loads that
 * row in the background and fills the fields. Save writes the fields and the profile id through
 * saveLocation, then gives the listener a LocationData built from the same fields with the
 * returned id. Delete asks for confirmation, removes the row and reports the id.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.BaseSettingsDialog;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class ClinicFormFragment extends BaseSettingsDialog {

    /**
     * Set only by newInstance and held in a field, not in the arguments Bundle.
     */
    private ClinicFormListener listener;

    /**
     * 0 means a new clinic; this drives the title, whether Delete is shown, and whether _id is
     * saved.
     */
    private long clinicId;
    private EditText nameField,
                     addressField,
                     phoneField;
    private TextView titleView;

    /**
     * A null locationId stores no "id" key, so onCreate reads 0 and the form opens in new mode.
     */
    public static ClinicFormFragment newInstance(Long locationId, ClinicFormListener listener) {
        ClinicFormFragment fragment = new ClinicFormFragment();
        Bundle args = new Bundle();
        if (locationId != null)
        args.putLong("id", locationId);
        fragment.setArguments(args);

        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            // getLong returns 0 when the key is absent.
            clinicId = args.getLong("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic_form, container, false);

        nameField     = view.findViewById(R.id.location_name);
        addressField  = view.findViewById(R.id.location_address);
        phoneField    = view.findViewById(R.id.location_phone);

        titleView = view.findViewById(R.id.location_title);
        titleView.setText(getString((clinicId > 0) ? R.string.title_clinic_edit : R.string.title_clinic_new));

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long newId;
                // save and dismiss
                newId = saveLocation();
                String name = nameField.getText().toString();
                String address = addressField.getText().toString();
                String phone = phoneField.getText().toString();

                LocationData location = new LocationData(name, address, phone, null);
                location.setId(newId);

                if (listener != null) {
                    listener.onClinicSaved(location);
                }
                dismiss();
            }
        });

        View btnDelete = view.findViewById(R.id.btn_delete);
        // Delete is offered only for an existing clinic.
        btnDelete.setVisibility((clinicId > 0) ? View.VISIBLE : View.GONE);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.createAlertDialogBuilder(getContext())
                        .setTitle(getString(R.string.title_delete))
                        .setMessage(R.string.msg_are_you_sure)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This runs only after the user confirms with Yes; the listener
                                // gets the same id that was deleted.
                                database.deleteLocation(clinicId);
                                if (listener != null) {
                                    listener.onClinicDeleted(clinicId);
                                }
                                dismiss();
                            }
                        }).setNegativeButton(R.string.title_cancel, null)
                        .create()
                        .show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Making the dialog fill the screen width
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The current window attributes are copied first, so only the width and height change; the
        // dialog then fills the screen width and wraps its content height.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The row is loaded even in new mode; if the lookup returns null, bindLocation leaves the
        // fields empty.
        new ShowAllTask().execute();
    }

    private class ShowAllTask extends AsyncTask<Void, Void, LocationData> {
        @Override
        protected LocationData doInBackground(Void... voids) {
            return database.getLocation(clinicId);
        }

        @Override
        protected void onPostExecute(LocationData location) {
            bindLocation(location);
        }
    }

    private void bindLocation(LocationData location) {
        // A null location leaves the fields as they are; stored values are trimmed, and null
        // becomes empty text.
        if (location != null) {
            nameField.setText(AppUtils.trimOrEmpty(location.getName()));
            addressField.setText(AppUtils.trimOrEmpty(location.getAddress()));
            phoneField.setText(AppUtils.trimOrEmpty(location.getPhone()));
        }
    }

    private long saveLocation() {
        String name   = nameField.getText().toString();
        String address= addressField.getText().toString();
        String phone  = phoneField.getText().toString();

        ContentValues values = new ContentValues();

        values.put("loc_name",    name);
        values.put("loc_address", address);
        values.put("loc_phone",   phone);
        // The location is tied to the current profile's id.
        values.put("loc_co",      profile.getId());

        // _id is added only for an existing clinic, so a new clinic is saved without one.
        if (clinicId > 0) {
            values.put("_id", clinicId);
        }

        return database.saveLocation(values);
    }

    /**
     * Removes any dialog already shown under the same tag, adds this one to the back stack and
     * shows it. It cannot be cancelled, so only the buttons close it.
     */
    public void showLocationDialog(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("location_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        setCancelable(false);
        show(ft, "location_dialog");
    }

    public interface ClinicFormListener {
        void onClinicSaved(LocationData location);
        void onClinicDeleted(long id);
    }

}
