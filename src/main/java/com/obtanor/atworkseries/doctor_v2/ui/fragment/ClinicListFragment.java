/*
 * Shows the practice's clinics in a RecyclerView and reports a tapped clinic to a
 * ClinicSelectListener. ShowAllTask loads the list off the main thread by querying the database
 * for the current practice's locations. Back on the main thread, it installs a fresh adapter and
 * tells the inherited callbacks that the fragment is in place. The listener comes from the factory
 * method, or from onAttach when the hosting context implements the interface, which replaces any
 * factory-supplied one. Loading starts when the view is created and again on every resume.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.db.adapter.AdapterClinicList;

import java.util.ArrayList;

public class ClinicListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * Read when a row is tapped, not when the adapter is built, so a listener set after loading
     * still gets later taps. While it is null, taps are ignored.
     */
    private ClinicSelectListener listener;

    public interface ClinicSelectListener {
        void onClinicSelected(LocationData clinicData);
    }

    /**
     * Creates the fragment without a listener; the host can still supply one through onAttach.
     */
    public static ClinicListFragment newInstance() {
        return newInstanceWithListener(null);
    }

    public static ClinicListFragment newInstanceWithListener(ClinicSelectListener listener) {
        ClinicListFragment fragment = new ClinicListFragment();
        fragment.setListener(listener);
        return fragment;
    }

    private void loadClinics() {
        new ShowAllTask().execute();
    }

    private void reload() {
        loadClinics();
    }

    /**
     * Public entry point that starts a new background load through reload and loadClinics.
     */
    public void refresh() {
        reload();
    }

    public void setListener(ClinicSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is used only if it implements the interface; otherwise a listener set earlier
        // through setListener stays.
        if (context instanceof ClinicSelectListener) {
            listener = (ClinicSelectListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clinic_list, container, false);
        recyclerView = rootView.findViewById(R.id.clinic_list);
        // The load starts only when the layout has the list view, because onPostExecute sets the
        // adapter on it.
        if (recyclerView != null) {
            loadClinics();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reruns the query, so the list shows the current rows for the practice.
        reload();
    }

    /**
     * Runs the locations query for the current practice on a background thread using the inherited
     * database and practice fields, then binds the result on the main thread.
     */
    private class ShowAllTask extends AsyncTask<Void, Void, ArrayList<LocationData>> {

        @Override
        protected ArrayList<LocationData> doInBackground(Void... voids) {
            return database.getLocations(practice.getId());
        }

        @Override
        protected void onPostExecute(ArrayList<LocationData> zones) {
            ClinicSelectListener clinicListener = listener;
            // Each load builds a new adapter, so a reload replaces the whole list that is shown.
            AdapterClinicList adapter = new AdapterClinicList(zones);
            adapter.setOnItemClickListener(new AdapterClinicList.OnClinicClickListener() {
                @Override
                public void onClinicClick(LocationData clinicData) {
                    if (listener != null) {
                        listener.onClinicSelected(clinicData);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // The host is signalled only after the adapter is set.
            if (callbacks != null) {
                callbacks.onFragmentAdded(ClinicListFragment.this);
            }
        }
    }
}
