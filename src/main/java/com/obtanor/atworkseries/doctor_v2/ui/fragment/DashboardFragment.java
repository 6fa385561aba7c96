/*
 * Shows the home screen: the default clinic name, counts of active patients and of today's visits,
 * navigation buttons, and an ad banner when access is blocked. Views are looked up in
 * onViewCreated, and the sort preferences are read in onCreateView. onResume then calls
 * loadClinic, which shows the clinic name and starts two background tasks that write their cursor
 * counts into the views. The navigation buttons call the host's DashboardListener. The add-patient
 * button starts a form with request code 1, and onActivityResult reads the returned "cid" from it
 * to open that customer.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.asynctasks.PatientListTask;
import com.obtanor.atworkseries.doctor_v2.asynctasks.VisitListCalendarTask;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ClinicPickerDialog;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.Date;

public class DashboardFragment extends BaseFragment {

    private DashboardListener listener;

    private TextView clinicNameView;
    private View clinicButton;
    private TextView activeCountView;
    private TextView todayCountView;
    /**
     * These are read in onCreateView so they are set before onResume first runs loadPatientCount.
     */
    private String patientSortField;
    private String patientSortOrder;


    /**
     * The count is the row count of the cursor from PatientListTask, queried with the stored sort
     * field and order on the inherited database and practice.
     */
    private void loadPatientCount() {

        PatientListTask patientListTask = new PatientListTask(
                database,
                practice,
                "",
                true,
                patientSortField,
                patientSortOrder
        );

        patientListTask.setOnFetchPatientTaskListener(new PatientListTask.OnFetchPatientTaskListener() {
            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadFinished(Cursor cursor) {

                // A null cursor leaves the previous text in place. The cursor is closed as soon as
                // its row count is read.
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.close();
                    activeCountView.setText(
                            getString(R.string.title_total_active, count)
                    );
                }
            }
        });
        patientListTask.execute();
    }

    private void loadTodayVisitCount() {

        // The current time is passed as the day for which the calendar visits are counted.
        VisitListCalendarTask task = new VisitListCalendarTask(
                database,
                practice,
                new Date()
        );

        task.setOnFetchVisitCalendarTaskListener(new VisitListCalendarTask.OnVisitCalendarListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Cursor cursor) {

                // The same close-after-count rule as the patient count applies here.
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.close();
                    todayCountView.setText(
                            getString(R.string.title_total_today, count)
                    );
                }
            }
        });

        task.execute();
    }

    private void loadClinic() {

        // The stored value is used as the location id; 0 or less means no clinic is chosen and the
        // name stays null.
        long clinicId = AppPrefs.getExpiryDate(getContext());
        String clinicName = null;

        if (clinicId > 0) {
            LocationData location = database.getLocation(clinicId);

            if (location != null) {
                clinicName = location.getName();
            }
        }

        clinicNameView.setText(clinicName);
        // A blank or missing name hides the label instead of showing an empty line.
        clinicNameView.setVisibility(AppUtils.isBlank(clinicName) ? View.GONE : View.VISIBLE);

        clinicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClinicPickerDialog dialog = ClinicPickerDialog.newInstanceWithTitle(
                        getString(R.string.title_clinic_choose_default),
                        new ClinicPickerDialog.ClinicPickedListener() {
                            @Override
                            public void onClinicPicked(LocationData clinic) {

                                // Picking no clinic stores null, so the next loadClinic finds no
                                // id and hides the name.
                                AppPrefs.setExpiryDate(
                                        getContext(),
                                        clinic != null ? Long.valueOf(clinic.getId()) : null
                                );

                                if (clinic != null) {
                                    clinicNameView.setText(clinic.getName());
                                    clinicNameView.setVisibility(View.VISIBLE);
                                } else {
                                    clinicNameView.setText(null);
                                    clinicNameView.setVisibility(View.GONE);
                                }
                            }
                        }
                );

                dialog.showIn(getFragmentManager());
            }
        });

        // Both counts reload on every loadClinic call, which runs on each resume, so returning
        // from other screens refreshes them.
        loadPatientCount();
        loadTodayVisitCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one the add-customer button passes to openPatientFormForResult.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing "cid" extra defaults to 0, and no customer screen is opened.
                long customerId = data.getLongExtra(
                        "cid",
                        0L
                );

                if (customerId > 0) {
                    ActivityNavigator.openCustomerView(getActivity(), customerId);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof DashboardListener) {
            listener = (DashboardListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The ad is loaded only when access is blocked, and its container is hidden otherwise.
        boolean isAccessBlocked = AppPrefs.isAccessBlocked(getContext());

        if (isAccessBlocked) {
            AdView adView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        }

        view.findViewById(R.id.lyt_admob).setVisibility(isAccessBlocked ? View.VISIBLE : View.GONE);

        // Missing preferences fall back to sorting on "en_fname" in "asc" order.
        patientSortField = preferences.getString("71815C3DEFD6783852DEC425CC44EA46", "en_fname");
        patientSortOrder = preferences.getString("89384AC389D2E2698F66A0EBE793616A", "asc");

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views used here were assigned in onViewCreated, which runs before onResume.
        loadClinic();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v = getView();

        v.findViewById(R.id.btn_customers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.openCustomers();
                }
            }
        });
        v.findViewById(R.id.btn_visits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.openVisits();
                }
            }
        });
        v.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.openSettings();
                }
            }
        });
        v.findViewById(R.id.btn_add_customer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The form opens only while a listener is attached, though the listener itself is
                // not called.
                if (listener != null) {
                    ActivityNavigator.openPatientFormForResult(DashboardFragment.this, 1);
                }
            }
        });
        v.findViewById(R.id.btn_add_visit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    ActivityNavigator.openVisitAdd(getActivity(), 0L);
                }
            }
        });

        v.findViewById(R.id.btn_recent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                DialogFragment dialog = new RecentRecordsDialog();

                FragmentTransaction ft = getFragmentManager().beginTransaction();

                // An earlier dialog with the same tag is removed in the same transaction, so only
                // one recent-records dialog is shown at a time.
                Fragment f = getFragmentManager().findFragmentByTag("recent_records");

                if (f != null) {
                    ft.remove(f);
                }

                // Adding the transaction to the back stack lets Back dismiss the dialog by popping
                // it.
                ft.addToBackStack(null);
                dialog.show(ft, "recent_records");
            }
        });
        v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.close();
                }
            }
        });

        // loadClinic and the count callbacks write to these fields, so they must be set before
        // onResume.
        clinicNameView = v.findViewById(R.id.txt_clinic_name);
        clinicButton = v.findViewById(R.id.btn_clinic);

        activeCountView = v.findViewById(R.id.txt_num_active);
        todayCountView = v.findViewById(R.id.txt_num_today);
    }


    public interface DashboardListener {

        void openCustomers();

        void openVisits();

        void openSettings();

        void close();
    }

}
