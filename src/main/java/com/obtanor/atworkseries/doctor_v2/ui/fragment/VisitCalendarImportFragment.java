/*
 * Lets the user pick events from one calendar and hand them over for import as visits. onCreate
 * reads the calendar id from the arguments that newInstance stored. Each onResume loads that
 * calendar's events on a background task and installs a fresh EventAdapter. Selection lives on the
 * event objects themselves, so row taps, the select-all menu item, the counter text and the Next
 * button all read and write the same flags. Next asks for confirmation and passes only the
 * selected events to the OnImportListener set in newInstance.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.CalendarUtils;

import java.util.ArrayList;

public class VisitCalendarImportFragment extends BaseFragment {

    /**
     * The calendar id travels in the arguments under "calid" and is read back in onCreate; the
     * listener is kept only in a field of this instance, not in the arguments.
     */
    public static VisitCalendarImportFragment newInstance(String cal_id, OnImportListener listener) {
        VisitCalendarImportFragment fragment = new VisitCalendarImportFragment();
        fragment.listener = listener;
        Bundle b = new Bundle();
        b.putString("calid",cal_id);
        fragment.setArguments(b);
        return fragment;
    }

    private RecyclerView recyclerView;
    private TextView totalResults;
    private String calendarId;
    private EventAdapter adapter;
    private OnImportListener listener;
    /**
     * Flipped only by the select-all menu item, so the first tap selects every event and the
     * second clears them all; row taps do not change it.
     */
    private boolean selectAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Assumes the arguments exist, which newInstance guarantees.
        calendarId = b.getString("calid");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_import_event_calendar, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_import_visit_calendar, null);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
        totalResults = (TextView) layout.findViewById(R.id.total_results);

        layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is only set once the background load in onResume finishes, so a tap
                // before that does nothing.
                if (adapter == null) {
                    return;
                }
                // The selection is captured when the prompt is built, and the Yes button
                // dispatches exactly this list; with 3 of 10 events checked, the prompt reports 3.
                final ArrayList<CalendarUtils.CalendarEvent> selectedEvents = adapter.getSelectedEvents();
                String prompt = getString(R.string.msg_import_events_as_visits, selectedEvents.size());
                // The "continue?" question is appended to the count message so the dialog shows
                // one combined prompt.
                prompt += getString(R.string.msg_do_continue);
                AppUtils.createAlertDialogBuilder(getContext())
                        .setTitle(R.string.title_import_from_calendar)
                        .setMessage(prompt)
                        .setNegativeButton(R.string.title_cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchImport(selectedEvents);
                            }
                        })
                        .create().show();
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the host activity without calling the listener, so nothing is
                // imported.
                getActivity().finish();
            }
        });

        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_all) {
            toggleSelectAll();
            return true;
        }

        // Returning false lets other handlers process menu items this fragment does not own.
        return false;
    }

    //dispatches the chosen events to the listener
    private void dispatchImport(ArrayList<CalendarUtils.CalendarEvent> events) {
        // With no listener, confirming the dialog has no effect.
        if (listener != null) {
            listener.onEventsChosen(events);
        }
    }

    /**
     * Flips the shared flag and writes it into every event. Rows show it as they are rebound.
     */
    private void toggleSelectAll() {
        // Reads the adapter from the list rather than the field; both refer to the same object
        // once onPostExecute has run.
        EventAdapter adapter = (EventAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        selectAll = !selectAll;
        for (CalendarUtils.CalendarEvent evt : adapter.events) {
            evt.setSelected(selectAll);
        }

        //update all indicators
        adapter.notifyDataSetChanged();

        //update total count based on checked indicators
        updateSelectionCount();
    }

    /**
     * Needs a non-null adapter, so it is only called after onPostExecute has created one; with 3
     * of 10 events checked it shows the 3/10 message.
     */
    private void updateSelectionCount() {
        int selectedCount = adapter.countSelected();
        int totalCount = adapter.events.size();

        totalResults.setText(getString(R.string.msg_selected_events_to_import, selectedCount, totalCount));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and replaces the adapter, so the checkboxes show whatever selection
        // the newly loaded events carry.
        new AsyncTask<Void,Void,ArrayList<CalendarUtils.CalendarEvent>>() {
            @Override
            protected ArrayList<CalendarUtils.CalendarEvent> doInBackground(Void... params) {
                return CalendarUtils.getCalendarEvents(getContext(), calendarId);
            }

            @Override
            protected void onPostExecute(ArrayList<CalendarUtils.CalendarEvent> calendarEvents) {
                adapter = new EventAdapter(calendarEvents);
                recyclerView.setAdapter(adapter);
                // The list gets its layout manager here rather than in onCreateView, right after
                // its first adapter.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                // Sets the counter once after loading, because row taps and select-all only update
                // it on change.
                updateSelectionCount();
            }
        }.execute();
    }

    /**
     * Uses the untyped adapter base class, so onBindViewHolder has to cast each holder to
     * EventViewHolder.
     */
    private class EventAdapter extends RecyclerView.Adapter {
        /**
         * The fragment reads this list directly for select-all and the total count, so the adapter
         * and the fragment share the same event objects.
         */
        private final ArrayList<CalendarUtils.CalendarEvent> events;

        public EventAdapter(ArrayList<CalendarUtils.CalendarEvent> events) {
            this.events = events;
        }

        //count selected items
        public int countSelected() {
            int count = 0;
            for (CalendarUtils.CalendarEvent evt:events) {
                if (evt.isSelected()) {
                    count++;
                }
            }

            return count;
        }

        public ArrayList<CalendarUtils.CalendarEvent> getSelectedEvents() {
            ArrayList<CalendarUtils.CalendarEvent> selectedEvents = new ArrayList<CalendarUtils.CalendarEvent>();
            for (CalendarUtils.CalendarEvent evt:events) {
                if (evt.isSelected()) {selectedEvents.add(evt);}
            }

            return selectedEvents;
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final CalendarUtils.CalendarEvent event = events.get(position);
            final EventViewHolder evtHolder = (EventViewHolder) holder;
            evtHolder.eventDate.setText(AppUtils.formatDateShort(practice, event.getStartDate()));
            evtHolder.eventTime.setText(AppUtils.formatTime(practice, event.getStartDate()));

            evtHolder.eventName.setText(event.getAttendee());
            evtHolder.eventTitle.setText(event.getTitle());
            evtHolder.eventLocation.setText(event.getLocation());
            evtHolder.eventDescription.setText(event.getDescription());

            //tag the checkbox with the event id
            evtHolder.selectedBox.setTag(R.id.event_selected, event.getId());
            // A bind shows the event's own selection in the checkbox.
            evtHolder.selectedBox.setChecked(event.isSelected());

            //save selection state
            event.setSelected(evtHolder.selectedBox.isChecked());

            // Rows are recycled, so the click listener is set again on each bind to capture this
            // position's event and holder.
            evtHolder.ripple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of what the checkbox shows, and the bind above
                    // set the checkbox from the event.
                    boolean selected = !evtHolder.selectedBox.isChecked();
                    evtHolder.selectedBox.setChecked(selected);

                    //save selection state
                    event.setSelected(selected);

                    //update count text
                    updateSelectionCount();
                }
            });

            // Runs after the texts are set so blank attendee, location, title and description
            // lines are hidden; date and time always stay visible.
            applyTextVisibility(evtHolder.eventName);
            applyTextVisibility(evtHolder.eventLocation);
            applyTextVisibility(evtHolder.eventTitle);
            applyTextVisibility(evtHolder.eventDescription);
        }

        private void applyTextVisibility(TextView tv) {
            boolean empty = AppUtils.isBlank(tv.getText().toString());
            tv.setVisibility(empty ? View.GONE : View.VISIBLE);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, as RecyclerView
            // attaches rows itself.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_import_calendar_event, parent, false);
            return new EventViewHolder(root);
        }


        /**
         * Looks up each row view once when the row is inflated, so binds only set values.
         */
        private class EventViewHolder extends RecyclerView.ViewHolder
        {
            CheckBox selectedBox;
            TextView eventDate;
            TextView eventTime;
            TextView eventTitle;
            TextView eventName;
            TextView eventLocation;
            TextView eventDescription;
            View ripple;

            public EventViewHolder(View itemView) {
                super(itemView);

                ripple = itemView.findViewById(R.id.ripple);
                selectedBox = (CheckBox) itemView.findViewById(R.id.event_selected);
                eventDate = (TextView) itemView.findViewById(R.id.event_date);
                eventTime = (TextView) itemView.findViewById(R.id.event_time);
                eventTitle = (TextView) itemView.findViewById(R.id.event_title);
                eventName = (TextView) itemView.findViewById(R.id.event_name);
                eventLocation = (TextView) itemView.findViewById(R.id.event_location);
                eventDescription = (TextView) itemView.findViewById(R.id.event_description);
            }
        }
    }

    /**
     * Receives the events chosen on confirm, possibly an empty list if none were checked.
     */
    public interface OnImportListener {
        void onEventsChosen(ArrayList<CalendarUtils.CalendarEvent> events);
    }
}
