/*
 * Builds an ordered map from upper-cased labels for the appointment fields, patient name, clinic
 * and each tab entry to table-qualified column names, such as project:pr_date for the appointment
 * date.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MappingDbToProjectColumns extends LinkedHashMap<String, String> {

    public MappingDbToProjectColumns(Context context, ArrayList<TabEntry> entries) {
        super();

        put(context.getString(R.string.title_appointment_date).toUpperCase(), column("pr_date"));
        put(context.getString(R.string.title_appointment_time).toUpperCase(), column("pr_time"));
        put(context.getString(R.string.title_purpose).toUpperCase(), column("pr_name"));
        put(context.getString(R.string.title_category).toUpperCase(), column("pr_cat"));

        put(context.getString(R.string.title_patient_fullname).toUpperCase(), column("en_name"));
        put(context.getString(R.string.title_clinic).toUpperCase(), column("pr_loc"));

        // Each tab id goes through the same prefix rule, so it becomes a project column unless the
        // id is exactly en_name. A repeated upper-cased name overwrites the earlier column in
        // place.
        for (TabEntry entry : entries)
            put(entry.getName().toUpperCase(), column(entry.getId()));
    }

    // the patient's name lives in the entity table, everything else in the project table
    private String column(String name) {
        if (name.equals("en_name")) {
            name = "entity:" + name;
        } else {
            name = "project:" + name;
        }

        return name;
    }
}
