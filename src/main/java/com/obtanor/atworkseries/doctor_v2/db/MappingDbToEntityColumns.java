/*
 * Builds an ordered map from upper-cased field labels to entity column names, each prefixed with
 * "entity:". For example, a label reading Email gives the key EMAIL with the value
 * entity:en_email. Most labels come from string resources, so they follow the app's language,
 * while Code, Full Name, Phone and Phone 2 are fixed English text.
 */
package com.obtanor.atworkseries.doctor_v2.db;

import android.content.Context;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.model.TabEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MappingDbToEntityColumns extends LinkedHashMap<String, String> {

    public MappingDbToEntityColumns(Context context, ArrayList<TabEntry> entries) {
        super();

        put(context.getString(R.string.data_field_id).toUpperCase(), column("idext"));
        put("Code".toUpperCase(), column("en_code"));
        put(context.getString(R.string.title_first_name).toUpperCase(), column("en_fname"));
        put(context.getString(R.string.title_last_name).toUpperCase(), column("en_lname"));
        put("Full Name".toUpperCase(), column("en_name"));
        put(context.getString(R.string.title_address).toUpperCase(), column("en_address"));
        put(context.getString(R.string.title_gender).toUpperCase(), column("en_gender"));
        put(context.getString(R.string.title_age).toUpperCase(), column("en_age"));
        put(context.getString(R.string.title_date_of_birth).toUpperCase(), column("en_dob"));
        put(context.getString(R.string.title_email).toUpperCase(), column("en_email"));
        put("Phone".toUpperCase(), column("en_phone1"));
        put("Phone 2".toUpperCase(), column("en_phone2"));
        put(context.getString(R.string.title_since).toUpperCase(), column("en_since"));
        put(context.getString(R.string.title_referred_by).toUpperCase(), column("en_refer"));

        // Tab entries come after the fixed fields, keyed by upper-cased name and mapped to their
        // id. A tab whose upper-cased name matches an earlier label replaces that column but keeps
        // the earlier position, because LinkedHashMap keeps the order of first insertion.
        for (TabEntry entry : entries)
            put(entry.getName().toUpperCase(), column(entry.getId()));
    }

    private String column(String name) {
        name = "entity:" + name;
        return name;
    }
}
