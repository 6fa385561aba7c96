/*
 * Shows and edits the schedule of one visit record: date, time, purpose, category, status and
 * clinic, plus buttons to add the visit to the device calendar and to start a next visit. The
 * visit id arrives in the arguments, and every resume and every saved edit reloads the record from
 * the inherited database2 on a background AsyncTask, then rebinds the views. Each edit writes one
 * ContentValues keyed by _id through database2, informs a hosting VisitChangeListener activity and
 * reloads. The click handlers read the visit field, so they depend on a load having completed
 * before the user taps.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment.visit;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.ui.dialog.ClinicPickerDialog;
import com.obtanor.atworkseries.doctor_v2.ui.fragment.ViewStubFragment;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.CalendarUtils;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class VisitScheduleFragment extends ViewStubFragment {

	/**
	 * Stays 0 when the fragment was created without arguments.
	 */
	private long visitId;
	/**
	 * The most recently bound record. It stays null until the first ShowAllTask finishes, and the
	 * pickers, editors and buttons all dereference it.
	 */
	private ProjectData visit;
	private View.OnClickListener dateClickListener;
	private View.OnClickListener timeClickListener;
	private View.OnClickListener purposeClickListener;
	private View.OnClickListener categoryClickListener;
	private View.OnClickListener statusClickListener;
	private TextView dateView;
	private TextView timeView;
	private TextView purposeView;
	private TextView categoryView;
	private Button statusButton;
	private ImageView statusColorView;
	private Button clinicButton;

	public VisitScheduleFragment() {
	}

	/**
	 * Keeping the id in the arguments bundle lets it survive the fragment being recreated by the
	 * system.
	 */
	public static VisitScheduleFragment newInstance(long vid) {
		VisitScheduleFragment f = new VisitScheduleFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("visitid", vid);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle!=null) {
			visitId = bundle.getLong("visitid");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up changes made on other screens, such as after returning
		// from the next-visit screen.
		reloadVisit();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_visit_schedule;
	}

	@Override
	protected void onViewInflated(View view, Bundle savedInstanceState) {
		dateView = (TextView) view.findViewById(R.id.visit_date);
		timeView = (TextView) view.findViewById(R.id.visit_time);
		purposeView = (TextView) view.findViewById(R.id.visit_purpose);
		categoryView = (TextView) view.findViewById(R.id.visit_category);
		statusButton = (Button) view.findViewById(R.id.visit_status);
		statusColorView = (ImageView) view.findViewById(R.id.visit_status_color);
		clinicButton = (Button) view.findViewById(R.id.visit_clinic);


		// Each label and its value view share one listener, so tapping either one opens the same
		// editor.
		dateClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickDate();
			}
		};
		timeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickTime();
			}
		};
		purposeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is prefilled with the current purpose. The saved text is stored under
				// pr_name, even when it is empty.
				EditTextDialog.create(getContext(),getString(R.string.title_purpose),visit.getPurpose()).show(new EditTextDialog.TextSaveListener() {
					@Override
					public void onTextSaved(String text) {
						ContentValues values = new ContentValues();
						values.put("_id", VisitScheduleFragment.this.visitId);
						values.put("pr_name", text);
						database2.updateProject(values);
						notifyVisitChanged();
						reloadVisit();
					}
				});
			}
		};
		categoryClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same flow as purpose, but it prefills the category and stores under pr_cat.
				EditTextDialog.create(getContext(),getString(R.string.title_category),visit.getCategory()).show(new EditTextDialog.TextSaveListener() {
					@Override
					public void onTextSaved(String text) {
						ContentValues values = new ContentValues();
						values.put("_id", VisitScheduleFragment.this.visitId);
						values.put("pr_cat", text);
						database2.updateProject(values);
						notifyVisitChanged();
						reloadVisit();
					}
				});
			}
		};
		statusClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VisitStatusDialog.create(getContext(), database2, dataStore, visit)
						.showStatusDialog(new VisitStatusDialog.StatusListener() {
							@Override
							public void onStatusSelected(int fileNo) {
								// Unlike the other edits, this path does not call
								// notifyVisitChanged.
								// fileNo is the picked status _id; updateProject also sets pr_date2 by its type.
								ContentValues values = new ContentValues();
								values.put("_id", visitId);
								values.put("pr_status", fileNo);
								database2.updateProject(values);
								reloadVisit();
							}
						});
			}
		};
		// labels
		view.findViewById(R.id.visit_time_label).setOnClickListener(timeClickListener);
		view.findViewById(R.id.visit_date_label).setOnClickListener(dateClickListener);
		view.findViewById(R.id.visit_status_label).setOnClickListener(statusClickListener);
		view.findViewById(R.id.visit_category_label).setOnClickListener(categoryClickListener);
		view.findViewById(R.id.visit_purpose_label).setOnClickListener(purposeClickListener);

		// values
		dateView.setOnClickListener(dateClickListener);
		timeView.setOnClickListener(timeClickListener);
		statusButton.setOnClickListener(statusClickListener);
		purposeView.setOnClickListener(purposeClickListener);
		categoryView.setOnClickListener(categoryClickListener);


		clinicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker's callback receives the chosen clinic, and its id becomes the visit
				// location.
				ClinicPickerDialog.newInstance(new ClinicPickerDialog.ClinicPickedListener() {
					@Override
					public void onClinicPicked(LocationData clinic) {
						// No clinic picked clears the value
						if (clinic != null) {
							database2.setProjectLocation(visitId, clinic.getId());
						} else {
							database2.setProjectLocation(visitId, null);
						}
						notifyVisitChanged();
						reloadVisit();
					}
				}).showIn(getFragmentManager());
			}
		});
		view.findViewById(R.id.btn_add_to_calendar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the record from the last load, so values saved since then show in the event
				// only once the reload has bound them.
				CalendarUtils.addEventToCalendar(getActivity(), dataStore, visit);
			}
		});

		view.findViewById(R.id.btn_next_visit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openNextVisit();
			}
		});

		// The banner is requested only while access is blocked. Otherwise its container is hidden
		// and no ad is loaded.
		boolean showAds = AppPrefs.isAccessBlocked(getContext());
		if (showAds) {
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) view.findViewById(R.id.adView);
			adView.loadAd(adRequest);
		}
		view.findViewById(R.id.lyt_admob).setVisibility(showAds? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing when the fragment is detached or the host activity does not implement
	 * VisitChangeListener, since instanceof is false for null.
	 */
	private void notifyVisitChanged() {
		FragmentActivity activity = getActivity();
		if (activity instanceof VisitChangeListener) {
			((VisitChangeListener)activity).onVisitChanged();
		}
	}

	/**
	 * The picker opens at the visit's current hour and minute and uses the 24-hour setting from
	 * dataStore. On a pick, the callback fetches the appointment date again, or uses the current
	 * moment if there is none, sets the hour and minute and zeroes the seconds and milliseconds.
	 * For example, 9:30:45 with 16:05 picked becomes 16:05:00.000 on the same day. Save writes it
	 * to pr_date; Cancel writes nothing.
	 */
	protected void pickTime() {
		Calendar visitDate = visit.getAppointmentDate();
		TimePickerDialog tpd = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
						Calendar visitTime = visit.getAppointmentDate();
						if (visitTime == null) {
							visitTime  = Calendar.getInstance();
						}
						visitTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
						visitTime.set(Calendar.MINUTE, minute);
						visitTime.set(Calendar.SECOND, 0);
						visitTime.set(Calendar.MILLISECOND, 0);
						final Calendar now = visitTime;
						AppUtils.createAlertDialogBuilder(getContext())
								.setTitle(R.string.title_visit_time)
								.setMessage("Change visit time to " + AppUtils.formatTime(dataStore, visitTime.getTime()))
								.setNegativeButton(R.string.title_cancel, null)
								.setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ContentValues values = new ContentValues();
										values.put("_id", visitId);
										values.put("pr_date", AppUtils.formatDateTimeSql(now.getTime()));
										database2.updateProject(values);
										notifyVisitChanged();
										reloadVisit();
									}
								})
								.create().show();
					}
				},
				visitDate.get(Calendar.HOUR_OF_DAY),
				visitDate.get(Calendar.MINUTE),
				dataStore.is24HourFormat()
			);
			tpd.setThemeDark(false);

			// The accent colour is taken from colorPrimary so the picker matches the app theme.
			tpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
			tpd.show(getFragmentManager(), "time_picker");


	}

	/**
	 * Calendar.MONTH and the picker's monthOfYear both count from zero, so the values pass
	 * straight through both ways. Only the year, month and day are replaced, so the stored time of
	 * day is kept. The result is confirmed in a dialog before pr_date is written.
	 */
	protected void pickDate() {
		Calendar visitDate = visit.getAppointmentDate();
		final com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
				new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, final int year, final int monthOfYear, final int dayOfMonth) {
						Calendar visitDate = visit.getAppointmentDate();
						if (visitDate == null) {
							visitDate = Calendar.getInstance();
						}
						visitDate.set(Calendar.YEAR, year);
						visitDate.set(Calendar.MONTH, monthOfYear);
						visitDate.set(Calendar.DATE,dayOfMonth);
						final Calendar now = visitDate;
				/*
				 *  Confirm and save new date or cancel
                 */
						AppUtils.createAlertDialogBuilder(getContext())
								.setTitle(getString(R.string.title_visit_date))
								.setMessage(getString(R.string.msg_change_visit_date,
										AppUtils.formatDateShort(dataStore,visitDate.getTime())))
								.setNegativeButton(R.string.title_cancel, null)
								.setPositiveButton(R.string.title_save, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ContentValues values = new ContentValues();
										values.put("_id", visitId);
										values.put("pr_date", AppUtils.formatDateTimeSql(now.getTime()));
										database2.updateProject(values);
										notifyVisitChanged();
										reloadVisit();
									}
								})
								.create().show();
					}
				},
				visitDate.get(Calendar.YEAR),       //Year
				visitDate.get(Calendar.MONTH) ,     //Month
				visitDate.get(Calendar.DAY_OF_MONTH)//Day
		);
		dpd.show(getFragmentManager(), "date_picker");

	}

	/**
	 * Skipped until the stub view is inflated, because the task binds straight into the view
	 * fields.
	 */
	private void reloadVisit() {
		if (isInflated()) {
			new ShowAllTask().execute();
		}
	}

	/**
	 * The visit is stored before anything else so that later clicks act on the freshly loaded
	 * record. The status colour depends on both the status number and the appointment date.
	 */
	private void bindVisit(ProjectData visit) {
		this.visit = visit;
		Calendar visitDate = visit.getAppointmentDate();
		dateView.setText(AppUtils.formatDateShort(dataStore,visitDate.getTime()));
		timeView.setText(AppUtils.formatTime(dataStore,visitDate.getTime()));
		categoryView.setText(orDash(visit.getCategory()));
		purposeView.setText(orDash(visit.getPurpose()));
		statusButton.setText(visit.getFileDate());
		statusColorView.setColorFilter(getResources().getColor(ProjectData.colorForStatus(visit.getFileNo(),visitDate)));
		clinicButton.setText(visit.getLocation()!=null? visit.getLocation().getName() : "");
	}

	/**
	 * For example, null becomes "--" while "Checkup" is shown as it is.
	 */
	private String orDash(String value) {
		return valueOrDefault(value, null);
	}

	/**
	 * A blank value returns defaultValue, or "--" when that default is null. A non-blank value is
	 * returned unchanged.
	 */
	private String valueOrDefault(String value, String defaultValue) {
		if (AppUtils.isBlank(value)) {
			return defaultValue == null? "--" : defaultValue;
		}
		return value;
	}

	private void openNextVisit( ) {
		// The next visit is opened for the entity that owns the current visit, taken from the last
		// loaded record.
		ActivityNavigator.openVisitAdd(getActivity(), visit.getEntity().getId());
	}

	public interface VisitChangeListener {
		public void onVisitChanged();

	}

	/**
	 * Reads the record by visitId off the main thread. onPostExecute runs on the main thread,
	 * where binding views is allowed.
	 */
	private class ShowAllTask extends AsyncTask< Void, Void, ProjectData> {

		@Override
		protected ProjectData doInBackground(Void... params) {
			return database2.getProject(visitId);
		}

		@Override
		protected void onPostExecute(ProjectData result) {
			// A null result leaves the screen showing the last values that were bound, and a
			// screen left or rotated meanwhile has no view to bind.
			if (result != null && getView() != null) {
				bindVisit(result);
			}
		}
	}

}
