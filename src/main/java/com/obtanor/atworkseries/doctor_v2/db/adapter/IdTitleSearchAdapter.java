/*
 * Supplies title suggestions for an autocomplete field, one dropdown row per result of
 * AppDatabase.getTitleSuggestions for the company. create runs the first query with empty text on
 * the calling thread, then stores the company and database that later queries need. As the user
 * types, the framework filter passes the text to runQueryOnBackgroundThread and swaps in the
 * cursor it returns. convertToString gives the text put into the field when a suggestion is
 * picked, and each row view carries its _id as a tag.
 */
package com.obtanor.atworkseries.doctor_v2.db.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;

public class IdTitleSearchAdapter extends CursorRecyclerViewAdapter2 implements Filterable {
    AppDatabase database;
    Company company;

    private IdTitleSearchAdapter(Context c, Cursor cursor) {
        super(c, cursor);
    }

    /**
     * The company must be non-null, because its id is read for the first query before the fields
     * are assigned.
     */
    public static IdTitleSearchAdapter create(Context c, Company company, AppDatabase database) {
        String text = "";
        IdTitleSearchAdapter adapter = new IdTitleSearchAdapter(c, database.getTitleSuggestions(company.getId(), text));
        adapter.company = company;
        adapter.database = database;
        return adapter;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row's _id is stored as the view's tag, so a click handler can recover the row id
        // from the view alone.
        String value = AppDatabase.getStringValue(cursor, "title");
        long customerId = AppDatabase.getLongColumn(cursor, "_id");
        ((TextView) view).setText(value);
        ((TextView) view).setTag(customerId);
    }

    @Override
    public String convertToString(Cursor cursor) {
        return AppDatabase.getStringValue(cursor, "title");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(R.layout.simple_dropdown_item_1, parent, false);
        // The text set here is set again by bindView, which CursorAdapter calls after newView for
        // each shown row.
        String value = AppDatabase.getStringValue(cursor, "title");
        view.setText(value);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is queried as empty text, the same as the initial query in create.
        String text = "";
        if (constraint != null)
            text = constraint.toString();
        return database.getTitleSuggestions(company.getId(), text);
    }

}
