/*
 * Lets the user choose a clinic location by embedding a ClinicListFragment as a child fragment,
 * with buttons to cancel, choose none, or create a new clinic through ClinicFormFragment. Each
 * outcome that chooses something dismisses the dialog and reports to ClinicPickedListener, with
 * null meaning no clinic. The listener is held in a field rather than the argument bundle. Only
 * the optional title travels in the arguments, which onCreate reads back.
 */
package com.obtanor.atworkseries.doctor_v2.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicFormFragment;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ClinicListFragment;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

public class ClinicPickerDialog extends BaseSettingsDialog {
    /**
     * Set in onViewCreated; the add button's delete callback refreshes it, which works because
     * clicks only happen after the view exists.
     */
    private ClinicListFragment clinicList;
    private String title;
    private ClinicPickedListener listener;

    public static ClinicPickerDialog newInstance(ClinicPickedListener listener) {
        ClinicPickerDialog dialog = new ClinicPickerDialog();
        dialog.listener = listener;
        return dialog;
    }

    /**
     * The title goes into the arguments under the key "title" so onCreate can read it back, and a
     * blank title leaves the layout's own text in place.
     */
    public static ClinicPickerDialog newInstanceWithTitle(String title, ClinicPickedListener listener) {
        ClinicPickerDialog dialog = new ClinicPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * Removes any fragment already tagged "clinic_picker" in the same transaction before showing,
     * so an earlier picker with that tag is replaced rather than stacked. Adding to the back stack
     * lets Back pop it.
     */
    public void showIn(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("clinic_picker");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        setCancelable(true);
        show(ft, "clinic_picker");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Inflated without a parent, because the dialog window supplies its own layout parameters,
        // which onResume widens.
        View view = layoutInflater.inflate(R.layout.fragment_pick_clinic, null, false);

        if (!AppUtils.isBlank(title)) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(title);
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // None dismisses first, then reports null so the caller can clear its selection.
        view.findViewById(R.id.btn_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onClinicPicked(null);
                }
            }
        });
        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null argument opens the form for a new clinic. Saving it counts as a pick,
                // while deleting only refreshes the embedded list and keeps the picker open.
                ClinicFormFragment.newInstance(null, new ClinicFormFragment.ClinicFormListener() {
                            @Override
                            public void onClinicDeleted(long clinicId) {
                                clinicList.refresh();
                            }

                            @Override
                            public void onClinicSaved(LocationData clinic) {
                                dismiss();
                                if (listener != null) {
                                    listener.onClinicPicked(clinic);
                                }
                            }
                        })
                        .showLocationDialog(getFragmentManager());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretch dialog to screen width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Use the newly created layout parameters.
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Selecting a row dismisses the dialog and reports the clinic only when a listener exists;
        // without one, tapping a row does nothing.
        clinicList = ClinicListFragment.newInstanceWithListener(new ClinicListFragment.ClinicSelectListener() {
            @Override
            public void onClinicSelected(LocationData clinic) {
                if (listener != null) {
                    dismiss();
                    listener.onClinicPicked(clinic);
                }
            }
        });
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Uses replace rather than add, so recreating the view does not stack a second list in the
        // container.
        ft.replace(R.id.container, clinicList);
        ft.commit();
    }

    /**
     * Receives the chosen location, or null when the user pressed None.
     */
    public interface ClinicPickedListener {
        void onClinicPicked(LocationData selectedLocation);
    }
}
