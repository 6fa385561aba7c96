/*
 * Binds a list of LocationData to RecyclerView rows that show each clinic's name, address and
 * phone. The address and phone views are hidden when their text is blank. Tapping a row passes
 * that row's clinic to the listener set through setOnItemClickListener, and the tap does nothing
 * while no listener is set.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.util.ArrayList;

/**
 * Adapter for RecyclerView to list Clinics
 */
public class AdapterClinicList extends RecyclerView.Adapter<AdapterClinicList.ClinicViewHolder> {
    /**
     * This is the caller's list object itself, not a copy; item count and binding read it
     * directly.
     */
    private final ArrayList<LocationData> clinics;

    /**
     * Stays null until setOnItemClickListener is called; the click handler reads it at tap time,
     * so a listener set after binding still takes effect.
     */
    private OnClinicClickListener callback;


    public class ClinicViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView addressView;
        final TextView phoneView;
        final View phoneLayout;

        final View itemView;

        public ClinicViewHolder(View view){
            super(view);
            itemView = view;

            nameView = (TextView) view.findViewById(R.id.txt_clinic_name);
            addressView = (TextView) view.findViewById(R.id.txt_clinic_address);
            phoneView = (TextView) view.findViewById(R.id.txt_clinic_phone);
            phoneLayout = view.findViewById(R.id.lyt_clinic_phone);
        }
    }
    public  interface OnClinicClickListener {
        void onClinicClick(LocationData clinic);
    }
    public AdapterClinicList(final ArrayList<LocationData> list) {
        this.clinics = list;
    }

    /**
     * Shows or hides the text view, and the optional wrapper layout, depending on whether the text
     * is blank. For example, a blank phone hides both txt_clinic_phone and lyt_clinic_phone.
     * Visibility is set in both directions because recycled holders may still carry GONE from an
     * earlier row.
     */
    private void setTextFieldValue(@NonNull TextView textView, String text, View layoutView){
        textView.setText(text);
        textView.setVisibility(AppUtils.isBlank(text) ? View.GONE : View.VISIBLE);
        if(layoutView != null) {
            layoutView.setVisibility(AppUtils.isBlank(text) ? View.GONE : View.VISIBLE);
        }
    }
    @Override
    public int getItemCount() {
        return clinics.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ClinicViewHolder holder, int position) {
        final LocationData clinic = clinics.get(position);
        String clinicName = clinic.getName();
        String clinicAddress = clinic.getAddress();
        String clinicPhone = clinic.getPhone();

        // The name is always shown, even when blank, unlike address and phone.
        holder.nameView.setText(clinicName);
        setTextFieldValue(holder.addressView, clinicAddress, null);
        setTextFieldValue(holder.phoneView, clinicPhone, holder.phoneLayout);


        // A new listener is set on each bind, capturing this position's clinic, so a recycled
        // holder never reports the clinic it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(callback == null) return;
                callback.onClinicClick(clinic);
            }
        });
    }

    @NonNull
    @Override
    public ClinicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_clinic, parent, false);
        return new ClinicViewHolder(view);
    }

    /**
     * Set an OnItemClickListener
     *
     * @param listener The listener to set
     */
    public void setOnItemClickListener(final OnClinicClickListener listener){
        this.callback = listener;
    }

}
