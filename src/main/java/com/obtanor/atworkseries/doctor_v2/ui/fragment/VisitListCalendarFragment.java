/*
 * Shows a month calendar above a list of visits, and marks the days of the shown month that have
 * visits. A calendar tap or month change updates selectedDate and selectedMonthDate, then starts
 * two background loads. loadVisits builds a new AppointmentAdapter over the returned cursor and
 * switches between the progress, list and empty views. showCalendarWithEventsTask reads one month
 * of visits and passes their dates to the calendar as events. The host activity must implement
 * VisitListFragment.OnSyncAllListener, and VisitMenuHandler handles the per-visit overflow menu
 * and asks for a reload when data changes.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gfranks.collapsible.calendar.CollapsibleCalendarView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.BillingManagerProvider;
import com.obtanor.atworkseries.doctor_v2.asynctasks.VisitListCalendarTask;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.db.adapter.AppointmentAdapter;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ShowcaseBuilder;
import com.obtanor.atworkseries.doctor_v2.ui.widget.CalendarDateModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class VisitListCalendarFragment extends ViewStubFragment {
	/**
	 * Starts as the current moment in onCreate, becomes the tapped day, and is set to null on a
	 * month change; loadVisits passes it unchanged to VisitListCalendarTask.
	 */
	private Date selectedDate;
	private RecyclerView recyclerView;
	private AppointmentAdapter appointmentAdapter;
	private VisitListFragment.OnSyncAllListener listener;
	/**
	 * Null until the first calendar callback; showCalendarWithEventsTask then falls back to
	 * today's month.
	 */
	private LocalDate selectedMonthDate;
	private CollapsibleCalendarView calendarView;
	private FloatingActionButton floatingButton;

	private View progressView;

	private View rootContainer;

	private VisitMenuHandler presenter;

	/**
	 * Written by an overflow click or by the presenter's onVisitSelected, and read back by the
	 * presenter through getVisitId.
	 */
	private long selectedVisitId;
	private TextView totalResultsView;
	private View emptyView;
	/**
	 * Cursor behind the current adapter, kept so it can be closed when a later result replaces it.
	 */
	private Cursor appointmentsCursor;
	/**
	 * Kept so each reload can remove the previous listener before adding a new one; otherwise
	 * listeners would pile up on the same RecyclerView.
	 */
	private RecyclerView.OnScrollListener scrollListener;

	/**
	 * Runs after every visit result, but only when the hosting activity implements
	 * BillingManagerProvider.
	 */
	private void updateActivityUi() {
		FragmentActivity activity = getActivity();
		if (activity instanceof BillingManagerProvider)
			((BillingManagerProvider) activity).getBillingManager().queryPurchases();
	}

	private void setupCalendar(View rootView) {
		calendarView = rootView.findViewById(R.id.calendar);

		// Set min date for the calendar
		LocalDate date = LocalDate.now().minusYears(10);
		// Limits calendar navigation to ten years before the current day.
		calendarView.setMinDate(date);

		calendarView.setListener(new CollapsibleCalendarView.Listener() {
			@Override
			public void onDateSelected(LocalDate date, List views) {
				selectedDate = date.toDate();
				// Tapping a day also moves the month anchor, so the event dots reload for the
				// month that contains the tapped day.
				selectedMonthDate = date;
				listener.onDateSelected(date.toDate());
				loadVisits();
				loadCalendarEvents();
			}

			@Override
			public void onHeaderClick() {
				calendarView.toggle();
			}

			@Override
			public void onMonthChanged(LocalDate date) {
				// A month change clears the selected day
				selectedDate = null;
				selectedMonthDate = date;
				// selectedDate is null here, so the visit task receives a null date rather than a
				// day.
				loadVisits();
				loadCalendarEvents();
			}
		});
	}

	/**
	 * Returns early until onViewInflated has run. A null cursor shows the empty view and resets the
	 * total to 0.
	 */
	private void updateEmptyState(Cursor cursor) {
		if (emptyView == null) {
			// Do nothing, as view not inflated yet.
			return;
		}
		if (cursor != null) {
			// The empty view is shown if no adapter exists yet or the cursor has no rows. The
			// total-results text is not touched on this branch; onResult sets it.
			emptyView.setVisibility((appointmentAdapter == null || cursor.getCount() == 0) ? View.VISIBLE : View.GONE);
			recyclerView.setVisibility((appointmentAdapter == null || cursor.getCount() == 0) ? View.GONE : View.VISIBLE);
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			totalResultsView.setText(getString(R.string.msg_total_results, 0));
		}
	}

	public static VisitListCalendarFragment newInstance() {
		return new VisitListCalendarFragment();
	}


	/**
	 * The query and the event list are built in doInBackground, off the main thread, and the
	 * calendar is updated in onPostExecute on the main thread.
	 */
	private class showCalendarWithEventsTask extends AsyncTask<Void, Void, Void> {

		Cursor visitsForMonth;
		ArrayList<CalendarDateModel> events;

		public showCalendarWithEventsTask() {
			events = new ArrayList<>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			LocalDate visitLocalDate = selectedMonthDate != null ? selectedMonthDate : LocalDate.now();

			// Example: for a date of 15 March, this gives 1 March. Adding one month gives 1 April,
			// and subtracting a day gives 31 March. For February in a leap year, the end date is
			// 29 February.
			LocalDate firstDayOfMonth = visitLocalDate.withDayOfMonth(1);
			// The end date is one month after the first day, minus a day, so the range starts on
			// the 1st and ends on the last day of the same month.
			LocalDate endDate = firstDayOfMonth.plusMonths(1).minusDays(1);

			// Get the visits from the first day of the month up to the end date
			visitsForMonth = database2.getProjectsByDate(dataStore, firstDayOfMonth.toDate(), endDate.toDate());
			// moveToFirst returns false on an empty cursor, so no events are added. Rows whose
			// pr_date reads as null are skipped.
			if (visitsForMonth != null && visitsForMonth.moveToFirst()) {
				for (int i = 0; i < visitsForMonth.getCount(); i++) {
					visitsForMonth.moveToPosition(i);
					Calendar upDate = AppDatabase.readCalendar(visitsForMonth, "pr_date");
					if (upDate != null)
						events.add(new CalendarDateModel(upDate.getTime()));
				}
			}
			// The cursor is closed before leaving the background thread, so only the list of
			// CalendarDateModel dates reaches onPostExecute.
			if (visitsForMonth != null)
				visitsForMonth.close();
			visitsForMonth = null;

			return null;

		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (calendarView != null)
				calendarView.setEvents(events);
		}
	}

	/**
	 * Each call creates a new task with the current selectedDate. onStart hides the content behind
	 * the progress view, and onResult restores it.
	 */
	private void loadVisits() {
		VisitListCalendarTask xTask = new VisitListCalendarTask(database2, dataStore, selectedDate);
		xTask.setOnFetchVisitCalendarTaskListener(new VisitListCalendarTask.OnVisitCalendarListener() {
			@Override
			public void onStart() {
				if (host != null)
					host.onFragmentAdded(VisitListCalendarFragment.this);
				progressView.setVisibility(View.VISIBLE);
				rootContainer.setVisibility(View.GONE);
				if (floatingButton != null)
					floatingButton.show();
			}

			@Override
			public void onResult(Cursor appointments) {
				progressView.setVisibility(View.GONE);
				rootContainer.setVisibility(View.VISIBLE);
				// When the list or the cursor is null, the adapter is left as it was, but
				// updateEmptyState still runs. A null cursor shows the empty view with a total of
				// 0.
				if (recyclerView != null && appointments != null) {
					Boolean showFooter = true;
					appointmentAdapter = new AppointmentAdapter(getContext(), appointments, getActivity(), showFooter, VisitListCalendarFragment.this, new AppointmentAdapter.AppointmentCallback() {
						@Override
						public void onDateClick(long visitId, Calendar calendar, TextView view) {
							// Not used
						}

						@Override
						public void onOverflowClick(long visitId, Calendar appDate, View v) {
							selectedVisitId = visitId;
							presenter.showVisitMenu(visitId, appDate, v);
						}

					});

					recyclerView.setAdapter(appointmentAdapter);
					// The old cursor is closed only after the new adapter is attached, and only if
					// the task returned a different object. This stops a cursor that is still in
					// use from being closed.
					if (appointmentsCursor != null && appointmentsCursor != appointments)
						appointmentsCursor.close();
					appointmentsCursor = appointments;
					appointmentAdapter.notifyDataSetChanged();
					totalResultsView.setText(getString(R.string.msg_total_results, appointments.getCount()));

					if (floatingButton != null) {
						if (scrollListener != null)
							recyclerView.removeOnScrollListener(scrollListener);
						scrollListener = new RecyclerView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
								// Brings the button back once scrolling stops.
								if (newState == RecyclerView.SCROLL_STATE_IDLE) {
									floatingButton.show();
								}

								super.onScrollStateChanged(recyclerView, newState);
							}

							@Override
							public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
								// && binds tighter than ||, so any downward scroll hides the
								// button. An upward scroll hides it only if it is currently shown.
								if (dy > 0 || dy < 0 && floatingButton.isShown())
									floatingButton.hide();
								if (dy == 0 && !floatingButton.isShown()) {
									floatingButton.show();
								}
							}

						};
						recyclerView.addOnScrollListener(scrollListener);
					}
				}
				updateEmptyState(appointments);
				updateActivityUi();
			}
		});
		xTask.execute();
	}

	private void loadCalendarEvents() {
		new showCalendarWithEventsTask().execute();
	}

	private void showShowcase() {
		// The Handler is created on the thread calling onViewInflated, and the Runnable runs 200 ms
		// later, so views are looked up then, not now.
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {
				// Runs 200 ms after the post, when getView or getActivity may already return null.
				// Any exception, including a NullPointerException from that, is only printed.
				try {
					View view = getView();
					View calendar = view.findViewById(R.id.calendar);
					View tabMonthWeek = view.findViewById(R.id.title);
					View todayButton = view.findViewById(R.id.today);
					View prevButton = view.findViewById(R.id.prev);
					View nextButton = view.findViewById(R.id.next);
					View menuShowList = getActivity().findViewById(R.id.menu_show_as_list);

					ShowcaseBuilder show = ShowcaseBuilder.create(getActivity());
					show.setDelayMillis(500);
					show.setSequenceId("VISIT_LIST_CALENDAR");
					show.addTarget(calendar, getString(R.string.msg_showcase_calendar_body));
					show.addTarget(prevButton, getString(R.string.msg_showcase_calendar_previous_button));
					show.addTarget(nextButton, getString(R.string.msg_showcase_calendar_next_button));
					show.addTarget(tabMonthWeek, getString(R.string.msg_showcase_calendar_toggle_month_week_view));
					show.addTarget(todayButton, getString(R.string.msg_showcase_calendar_show_today_visits));
					show.addTarget(menuShowList, getString(R.string.msg_showcase_calendar_show_as_list));
					show.show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		handler.postDelayed(r, 200);

	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_visit_list_calendar;
	}

	@Override
	protected void onViewInflated(View view, Bundle savedInstanceState) {
		// These views must be bound before loadVisits runs, because its callbacks and
		// updateEmptyState use them. Until this point, updateEmptyState returns early.
		progressView = view.findViewById(R.id.lyt_progress);
		rootContainer = view.findViewById(R.id.root_container);
		totalResultsView = view.findViewById(R.id.total_results);
		emptyView = view.findViewById(R.id.empty_view);
		TextView emptyTitle = view.findViewById(R.id.txt_empty_title);
		emptyTitle.setText(getString(R.string.title_no_appointments));

		recyclerView = view.findViewById(R.id.list);

		setupCalendar(view);
		// The first load uses the selectedDate set in onCreate, which is today.
		loadVisits();

		showShowcase();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		presenter.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The exception makes attaching fail unless the activity implements the interface, so
		// later uses of listener assume it is set.
		if (context instanceof VisitListFragment.OnSyncAllListener) {
			listener = (VisitListFragment.OnSyncAllListener) context;
		} else {
			throw new IllegalStateException(
					"Activity needs to implement VisitListFragmentNew.OnSyncAllListener interface.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		selectedDate = new Date();

		// The presenter gets the same database and data store as the visit task, and reports
		// changes through the callback below.
		presenter = VisitMenuHandler.create(this);
		presenter.setDatabase(database2);
		presenter.setCompanyData(dataStore);
		presenter.setCallback(new VisitMenuHandler.VisitActionListener() {
			@Override
			public void onDataChanged() {
				// Reloads only the visit list; calendar event dots are not refreshed here.
				loadVisits();
			}

			@Override
			public long getVisitId() {
				return selectedVisitId;
			}

			@Override
			public void onVisitSelected(long visitId) {
				selectedVisitId = visitId;
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_visit_list_home, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_show_as_calendar) {
			if (listener != null) {
				listener.showAsCalendar();
			}
			return true;
		} else if (item.getItemId() == R.id.menu_show_as_list) {
			if (listener != null) {
				listener.showAsList();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem listVisibleItem = menu.findItem(R.id.menu_show_as_list);
		MenuItem calendarVisibleItem = menu.findItem(R.id.menu_show_as_calendar);

		// This fragment is already the calendar view, so only the switch-to-list entry stays
		// visible. The list entry is changed only when the calendar entry exists.
		if (calendarVisibleItem != null) {
			calendarVisibleItem.setVisible(false);
			listVisibleItem.setVisible(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only after inflation, because loadVisits writes to views that are bound in
		// onViewInflated.
		if (isInflated()) {
			loadCalendarEvents();
			loadVisits();
		}
	}

	/**
	 * The button is supplied from outside. If it is never set, onStart skips showing it and no
	 * scroll listener is installed.
	 */
	public void setFloatingButton(FloatingActionButton floatingButton) {
		this.floatingButton = floatingButton;
	}
}
