/*
 * Supplies project-name suggestions for an autocomplete field, one single-line dropdown row per
 * result of AppDatabase.queryProjectNames, showing its TITLE column. create runs the first query
 * with empty text on the calling thread, then stores the company and database that later queries
 * need. As the user types, the framework filter passes the text to runQueryOnBackgroundThread and
 * swaps in the cursor it returns. convertToString gives the text put into the field when a
 * suggestion is picked.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class NamedSearchAdapter extends CursorAdapter implements Filterable {
    AppDatabase database;
    Company company;

    private NamedSearchAdapter(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * The company must be non-null, because its id is read for the first query before the fields
     * are assigned.
     */
    public static NamedSearchAdapter create(Context c, Company company, AppDatabase database) {
        String text = "";
        NamedSearchAdapter adapter = new NamedSearchAdapter(c, database.queryProjectNames(company.getId(), text));
        adapter.company = company;
        adapter.database = database;
        return adapter;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String value = AppDatabase.getStringValue(cursor, "TITLE");
        ((TextView) view).setText(value);
    }

    @Override
    public String convertToString(Cursor cursor) {
        return AppDatabase.getStringValue(cursor, "TITLE");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line,
                parent, false);
        // The text set here is set again by bindView, which CursorAdapter calls after newView for
        // each row.
        String value = AppDatabase.getStringValue(cursor, "TITLE");
        view.setText(value);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is queried as empty text, the same as the initial query in create.
        String text = "";
        if (constraint != null)
            text = constraint.toString();
        return database.queryProjectNames(company.getId(), text);
    }
}
