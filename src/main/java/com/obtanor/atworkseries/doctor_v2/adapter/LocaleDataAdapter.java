/*
 * Lists locale entries by display name and lets the list be narrowed by a text query. getFilter
 * lazily creates one AppFilter, which copies the entries at that moment. Each filtering pass
 * searches that copy, and publishResults refills the adapter's list from the result. Because the
 * adapter and the locales field share one list, getCount, getItem and getView follow whatever the
 * last filter pass left in it.
 */
package com.obtanor.atworkseries.doctor_v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.Locales;

import java.util.ArrayList;
import java.util.List;

public class LocaleDataAdapter extends ArrayAdapter<Locales.LocaleData> {
    private Filter filter;
    private List<Locales.LocaleData> locales;
    private Context context;

    public LocaleDataAdapter(Context context, List<Locales.LocaleData> locales) {
        super(context, 0, locales);

        this.context = context;
        this.locales = locales;
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public Filter getFilter() {
        // Created on the first request only, so its copy reflects the list as it was then, and
        // later calls return the same filter.
        if (filter == null) {
            filter = new AppFilter<Locales.LocaleData>(locales);
        }
        return filter;
    }

    @Override
    public Locales.LocaleData getItem(int i) {
        return locales.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_locales, null);
        TextView textView = (TextView) v.findViewById(R.id.text);

        Locales.LocaleData localeData = locales.get(position);

        textView.setText(localeData.getDisplayName());
        // Stores the entry on the row view as its tag, readable back with getTag().
        textView.setTag(localeData);

        return v;
    }

    private class AppFilter<T> extends Filter {
        private ArrayList<T> sourceObjects;

        public AppFilter(List<T> objects) {
            // Copies the entries so the full set survives publishResults clearing the adapter's
            // list.
            sourceObjects = new ArrayList<T>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            String filterSeq = chars != null ? chars.toString().toLowerCase() : null;
            FilterResults result = new FilterResults();
            // A null or empty query returns the whole copy; otherwise an entry matches when its
            // lowercased toString() contains the lowercased query, e.g. "DE" matches any entry
            // whose text contains "de".
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filter = new ArrayList<T>();

                for (T object : sourceObjects) {
                    // the filtering itself:
                    if (object.toString().toLowerCase().contains(filterSeq))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                // add all objects
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence chars, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            ArrayList<T> filteredObject = (ArrayList<T>) results.values;
            notifyDataSetChanged();
            // clear() and add() change the list passed to the ArrayAdapter constructor, which is
            // the same list as locales, so the adapter now holds only the filtered entries.
            clear();
            int count = filteredObject.size();
            for (int i = 0; i < count; i++) {
                add((Locales.LocaleData) filteredObject.get(i));
            }
            notifyDataSetChanged();
        }
    }
}
