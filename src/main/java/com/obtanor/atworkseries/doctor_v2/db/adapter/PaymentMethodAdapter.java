/*
 * Supplies payment-method suggestions for an autocomplete field, one dropdown row per result of
 * AppDatabase.getPaymentMethodSuggestions, showing its pay_method column. create runs the first
 * query with empty text on the calling thread, then stores the company and database that later
 * queries need. As the user types, the framework filter passes the text to
 * runQueryOnBackgroundThread and swaps in the cursor it returns. convertToString gives the text
 * put into the field when a suggestion is picked.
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

public class PaymentMethodAdapter extends CursorRecyclerViewAdapter2 implements Filterable {
    private AppDatabase database;
    private Company company;
    /**
     * This single column name is shared by bindView, newView and convertToString, so all three
     * read the same column.
     */
    private String payMethodColumn = "pay_method";

    private PaymentMethodAdapter(Context c, Cursor cursor) {
        super(c, cursor);
    }

    /**
     * The company must be non-null, because its id is read for the first query before the fields
     * are assigned.
     */
    public static PaymentMethodAdapter create(Context c, Company company, AppDatabase database) {
        String text = "";
        PaymentMethodAdapter adapter = new PaymentMethodAdapter(c, database.getPaymentMethodSuggestions(company.getId(), text));
        adapter.company = company;
        adapter.database = database;
        return adapter;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String text = AppDatabase.getStringValue(cursor, payMethodColumn);
        ((TextView) view).setText(text);
    }

    @Override
    public String convertToString(Cursor cursor) {
        return AppDatabase.getStringValue(cursor, payMethodColumn);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final TextView view = (TextView) inflater.inflate(R.layout.simple_dropdown_item_1, parent, false);
        // The text set here is set again by bindView, which CursorAdapter calls after newView for
        // each shown row.
        String text = AppDatabase.getStringValue(cursor, payMethodColumn);
        view.setText(text);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is queried as empty text, the same as the initial query in create.
        String text = "";
        if (constraint != null)
            text = constraint.toString();
        return database.getPaymentMethodSuggestions(company.getId(), text);
    }
}
