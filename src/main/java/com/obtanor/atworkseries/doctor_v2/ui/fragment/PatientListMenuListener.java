/*
 * Handles the patient list's popup menu by changing state on the owning PatientListFragment: a
 * clinic filter chosen in a dialog, one of four sort columns, or the sort direction. Filter and
 * sort-column choices are saved in the owner's preferences, and each handled item reloads the
 * list. Unrecognised items return false, so the click counts as not handled.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.view.MenuItem;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ClinicPickerDialog;

class PatientListMenuListener implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final PatientListFragment owner;

    PatientListMenuListener(PatientListFragment owner) {
        this.owner = owner;
    }

    /**
     * A null filter removes the saved key, so no clinic filter is stored; otherwise the filter's
     * serialized form is saved.
     */
    private void persistLocation(ContactFilter selectedFilter) {
        if (selectedFilter != null) {
            owner.preferences.edit().putString("f896cc794cd697ef80142868a8f0db22", selectedFilter.serialize()).apply();
        } else {
            owner.preferences.edit().remove("f896cc794cd697ef80142868a8f0db22").commit();
        }
    }

    /**
     * Saves the chosen column name: en_fname, en_lname, en_since or utime.
     */
    private void persistSortField(String sortField) {
        owner.preferences.edit().putString("71815C3DEFD6783852DEC425CC44EA46", sortField).apply();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter_clinic) {
            ClinicPickerDialog clinicPickerDialog =
                    ClinicPickerDialog.newInstance(new ClinicPickerDialog.ClinicPickedListener() {
                        @Override
                        public void onClinicPicked(LocationData ld) {
                            // A null clinic clears the filter. Otherwise the new filter matches
                            // "location" by the clinic's id and keeps its name. The owner's
                            // selection listener is then told, the choice is saved and the list
                            // reloads.
                            owner.selectedFilter = null;
                            if (ld != null) {
                                owner.selectedFilter = new ContactFilter("location", "" + ld.getId(), ld.getName());
                            }
                            owner.selectionListener.onFilterSelected(owner.selectedFilter == null ? null : owner.selectedFilter);
                            persistLocation(owner.selectedFilter);
                            owner.reloadPatients();
                        }
                    });
            // Nothing changes until the dialog reports a pick.
            clinicPickerDialog.showIn(owner.getFragmentManager());
        } else if (item.getItemId() == R.id.menu_sort_firstname) {
            owner.nameField = "en_fname";
            persistSortField(owner.nameField);
            owner.reloadPatients();
        } else if (item.getItemId() == R.id.menu_sort_lastname) {
            owner.nameField = "en_lname";
            persistSortField(owner.nameField);
            owner.reloadPatients();
        } else if (item.getItemId() == R.id.menu_sort_since) {
            owner.nameField = "en_since";
            persistSortField(owner.nameField);
            owner.reloadPatients();
        } else if (item.getItemId() == R.id.menu_sort_last_modified) {
            owner.nameField = "utime";
            persistSortField(owner.nameField);
            owner.reloadPatients();
        } else if (item.getItemId() == R.id.menu_sort_direction) {
            // The owner toggles the direction; it is not written to preferences here.
            owner.toggleSortOrder(item);
            owner.reloadPatients();
        } else {
            return false;
        }
        // handled clicks are reported as consumed
        return true;
    }
}
