/*
 * Shows a dialog listing the current profile's recent records, loaded once in onCreate from
 * preferences for profile.getId() and bound in onCreateView through the inner RecordAdapter.
 * Tapping a row opens that record with database and closes the dialog, and the clear button
 * deletes the stored list for the profile and closes it. Every dismissal, whatever caused it, is
 * passed on to the optional DismissListener.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.RecentItem;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.BaseSettingsDialog;

import java.util.ArrayList;
import java.util.Collections;

public class RecentRecordsDialog extends BaseSettingsDialog {
    private RecordAdapter adapter;
    private ListView recordList;
    private ArrayList<RecentItem> records;

    // newest records first
    private void loadRecords() {
        records = RecentItem.loadRecentItems(preferences, profile.getId());
        // The list is reversed in place, and the adapter and click handler both index this same
        // list, so a row's position is its index in records.
        Collections.reverse(records);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading happens in onCreate, before onCreateView builds the adapter that reads records.
        loadRecords();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container1 = inflater.inflate(R.layout.fragment_recent_records, null);
        recordList = (ListView) container1.findViewById(R.id.list);
        adapter = new RecordAdapter();
        recordList.setAdapter(adapter);
        // The empty view is shown in place of the list when the adapter reports zero records.
        recordList.setEmptyView(container1.findViewById(R.id.empty));
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecentItem item = records.get(position);
                // The record opens before dismiss runs, while getActivity still returns the host.
                item.openItem(getActivity(), database);
                dismiss();
            }
        });
        container1.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stored entries are cleared, and records is left unchanged; the dialog
                // is dismissed at once, so the stale list is not shown.
                RecentItem.clearRecentItems(preferences, profile.getId());
                dismiss();
            }
        });
        return container1;
    }

    private DismissListener dismissListener;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This is reached for row taps, the clear button and any other dismissal, and a null
        // listener is skipped.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row view; the convertView that was passed in is replaced.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_recent_record, null);
            RecentItem item = records.get(position);
            String subtitle = item.subtitle;
            String title = item.title;
            TextView titleText = (TextView)convertView.findViewById(R.id.text1);
            TextView subtitleText = (TextView)convertView.findViewById(R.id.text2);
            titleText.setText(title);
            subtitleText.setText(subtitle);
            return convertView;
        }
    }
}
