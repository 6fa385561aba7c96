/*
 * Shows a billing summary (payments, sales, balance and an unbilled count) for the current
 * practice over a date period chosen in a spinner or a range picker, and opens detailed reports
 * for that period. The shared state is the TransactionFilter in filter. onCreate restores it from
 * instance state or preferences, and the spinner and picker result then change its dates. Every
 * change ends in loadReport, which re-reads the practice and queries the summary in a
 * BillingReportTask. When the task completes, it fills the views, aligns the spinner with the
 * filter and stores the filter.
 */
package com.obtanor.atworkseries.doctor_v2.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.inappbilling.navigation.BillingNavigator;
import com.obtanor.atworkseries.doctor_v2.asynctasks.BillingReportTask;
import com.obtanor.atworkseries.doctor_v2.billing.report.TransactionFilter;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.ActivityNavigator;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;
import com.obtanor.atworkseries.doctor_v2.utils.DateRange;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Main section of Billing home screen
 */
public class BillingHomeFragment extends BaseFragment {

	/**
	 * Key for an unbounded period; a filter with this key has no date range, and the spinner shows
	 * it as the "All" entry.
	 */
	protected static final String ALL_FILTER = DateRange.ALL;

	// Request code of the date range picker
	private static final int INTERVAL_FILTER = 1;

	/**
	 * Container of the total balance row; onComplete hides it when the balance is exactly zero.
	 */
	private View totalBalanceBlock;

	// Main sections
	private TextView totalBalanceView;
	private TextView paymentsView;
	private TextView salesView;
	private TextView unbilledView;

	// Filter section
	private Spinner filterSpinner;
	private TextView dateRangeView;

	private long selectedId = -1;

	/**
	 * Set in onCreate and read by every handler and report button, so it must not be null once the
	 * view exists.
	 */
	private TransactionFilter filter;

	/**
	 * Current default or last saved date filter
	 */
	private String defaultFilter(Company practice) {

		// The fallback is a filter for this practice set to the current month ("m+0"), so a first
		// launch opens on this month.
		TransactionFilter f = new TransactionFilter(practice.getId());
		f.setDates("m+0");
		String fallback = f.toJson();
		String saved = preferences.getString("H8C68C608L6E1O8EFE7A2611BD06FDD4", fallback);

		// A stored value that is present but blank would otherwise be used as is, so blank also
		// falls back to the month filter.
		if (AppUtils.isNotBlank(saved)) {
			return saved;
		} else {
			return fallback;
		}
	}

	private void saveFilter() {
		// Called after every completed report and on pause, so a later onCreate without instance
		// state reopens the last period.
		preferences.edit().putString("H8C68C608L6E1O8EFE7A2611BD06FDD4", filter.toJson()).apply();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filter", filter.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String f = defaultFilter(practice);
		// On recreation the filter kept in instance state replaces the stored default, so the
		// period survives a configuration change.
		if (savedInstanceState != null) {
			f = savedInstanceState.getString("filter");
		}
		filter = new TransactionFilter(f);

	}

	private void loadReport() {

		// Reloads the current company first, because the summary query, currency formats and date
		// labels all use practice and it may have changed since the last load.
		refreshCustomer();

		// Verify date filter
		if (AppUtils.isBlank(filter.toJson())) {
			filter = new TransactionFilter(defaultFilter(practice));
		}

		BillingReportTask task = new BillingReportTask();
		task.setOnFetchBillingReportHomeTaskListener(new BillingReportTask.BillingReportListener() {

			double totalDue = 0.00d;
			double totalPaid = 0.00d;
			double totalBalance = 0.00d;
			double totalUnbilled = 0.00d;

			@Override
			public void fetchReport() {
				// Reads one summary row for the practice, filter and selectedId; if the cursor is
				// empty, the totals stay 0.00, so zeros are shown and the balance block hides.
				Cursor cursor = database.getSummary(practice.getId(), filter, selectedId);
				if (cursor.moveToFirst()) {
					AppDatabase.getIntColumn(cursor, "TOTAL_COUNT");

					totalDue = AppDatabase.readDouble(cursor, "TOTAL_DUE");
					totalPaid = AppDatabase.readDouble(cursor, "TOTAL_PAID");
					totalBalance = AppDatabase.readDouble(cursor, "TOTAL_BALANCE");

					totalUnbilled = AppDatabase.getIntColumn(cursor, "TOTAL_UNBILLED");
				}
				cursor.close();
			}

			@Override
			public void onComplete() {
				// The fragment may have lost its activity by the time the task completes; the view
				// updates and getString need it, so the update is dropped.
				if (getActivity() == null) {
					return;
				}

				showDateRange();

				paymentsView.setText(currencyFormat.format(totalPaid));
				totalBalanceView.setText(currencyFormat.format(totalBalance));
				salesView.setText(currencyFormat.format(totalDue));
				// Unbilled is a count, so it is shown as a whole number without currency; for
				// example, 3.0 becomes "3".
				unbilledView.setText(new DecimalFormat("0").format(totalUnbilled));

				totalBalanceBlock.setVisibility(totalBalance == 0 ? View.GONE : View.VISIBLE);

				// Stores the filter only after a load has finished, so the stored period is one
				// that produced a report.
				saveFilter();

				if (callbacks != null) {
					callbacks.onFragmentAdded(BillingHomeFragment.this);
				}

			}
		});
		task.execute();
	}

	protected void refreshCustomer() {
		practice = database.getCurrentCompany();
		// Both formats follow the practice just read, so a currency change shows on the next load.
		currencyFormat = AppUtils.buildCurrencyFormat(practice);
		decimalFormat = AppUtils.buildCurrencyFormatNoSymbol(practice);
	}

	protected String getSelectedFilter() {
		// Maps the spinner's localized label to the key that TransactionFilter.setDates takes.
		// Each check runs in turn on the possibly rewritten value; for example, "This month"
		// becomes "m+0", which no later label matches.
		String f = (String) filterSpinner.getSelectedItem();

		if (f.equals(getString(R.string.all))) {
			f = DateRange.ALL;
		}

		if (f.equals(getString(R.string.today))) {
			f = "today";
		}
		if (f.equals(getString(R.string.yesterday))) {
			f = "yesterday";
		}

		if (f.equals(getString(R.string.this_week))) {
			f = "w+0";
		}
		if (f.equals(getString(R.string.last_week))) {
			f = "lw1";
		}
		if (f.equals(getString(R.string.last_2weeks))) {
			f = "lw2";
		}
		if (f.equals(getString(R.string.last_3weeks))) {
			f = "lw3";
		}

		if (f.equals(getString(R.string.this_month))) {
			f = "m+0";
		}
		if (f.equals(getString(R.string.last_month))) {
			f = "lm1";
		}

		if (f.equals(getString(R.string.this_year))) {
			f = "y+0";
		}
		if (f.equals(getString(R.string.all))) {
			f = "y+0";
		}

		// "Other" does not choose dates itself. It keeps the current filter's range as a custom
		// key built from its start and end millis, or falls back to the all key when the filter
		// has no range.
		if (f.equals(getString(R.string.other))) {
			Date[] dates = filter.getDateRange();
			if (dates != null) {
				f = DateRange.customRangeKey(dates[0].getTime(), dates[1].getTime());
			} else {
				f = ALL_FILTER;
			}
		}

		if (f.equals(getString(R.string.all))) {
			f = ALL_FILTER;
		}

		return f;
	}

	protected void syncSpinner() {

		// Works in reverse of getSelectedFilter: it selects the first entry of
		// entries_report_date_filters whose label matches the filter's key. Any key starting with
		// DateRange.CUSTOM maps to "Other", and a key with no match leaves the selection
		// unchanged.
		String filterStr = filter.getDates();

		String[] filterDates = getResources().getStringArray(R.array.entries_report_date_filters);

		for (int i = 0; i < filterDates.length; i++) {
			String date = filterDates[i];
			// DateRange.toString needs dates, which "all" has none of, so it is not called here.
			DateRange date_filter = new DateRange(filterStr);
			if ((filterStr.equals("today") && filterDates[i].equals(getString(R.string.today)))
					|| (filterStr.equals("yesterday") && filterDates[i].equals(getString(R.string.yesterday)))
					|| (filterStr.equals("m+0") && filterDates[i].equals(getString(R.string.this_month)))
						|| (filterStr.equals("w+0") && filterDates[i].equals(getString(R.string.this_week)))
						|| (filterStr.equals("lw1") && filterDates[i].equals(getString(R.string.last_week)))
						|| (filterStr.equals("lw2") && filterDates[i].equals(getString(R.string.last_2weeks)))
						|| (filterStr.equals("lw3") && filterDates[i].equals(getString(R.string.last_3weeks)))
						|| (filterStr.equals("lm1") && filterDates[i].equals(getString(R.string.last_month)))
					|| (filterStr.equals("y+0") && filterDates[i].equals(getString(R.string.this_year)))
					|| (filterStr.startsWith(DateRange.CUSTOM) && filterDates[i].equals(getString(R.string.other)))
					|| (filterStr.equals(ALL_FILTER) && filterDates[i].equals(getString(R.string.all)))) {
					filterSpinner.setSelection(i);
				break;
			}

		}
	}

	protected void showDateRange() {
		// A null range means the whole period; the label text is then "All", but the view is
		// hidden.
		Date[] dates = filter.getDateRange();
		String range = getString(R.string.all);
		if (dates != null) {
			range = AppUtils.formatDateWithStyle(practice, dates[0], 2);
			String range2 = AppUtils.formatDateWithStyle(practice, dates[1], 2);
			// When both ends format the same, as for a "today" filter, one date is shown instead
			// of "d - d".
			if (!range.equals(range2)) {
				range += " - " + range2;
			}
		}
		dateRangeView.setText(range);
		dateRangeView.setVisibility(dates == null ? View.GONE : View.VISIBLE);
		// Syncing here means each completed load realigns the spinner with the filter.
		syncSpinner();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case INTERVAL_FILTER:
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns millis under fromdate and todate. If either is missing or
					// zero (for example, start 1000 and end 0), the all key is used instead of a
					// custom range.
					long start = data.getLongExtra("fromdate", 0);
					long end = data.getLongExtra("todate", 0);
					String f = DateRange.ALL;
					if (start > 0 && end > 0) {
						f = DateRange.customRangeKey(start, end);
					}

					// Replacing only the date part keeps the practice in the filter; loadReport
					// then shows the new range and stores it.
					filter.setDateFilter(new DateRange(f));
					loadReport();
					break;
				}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the current filter even if a load started for it has not finished yet.
		saveFilter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the screen reloads, picking up changes to the company or the data made
		// elsewhere.
		loadReport();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.billing_fragment_billing_home, null);

        totalBalanceBlock = v.findViewById(R.id.block_total_balance);

        // Account Summary
        totalBalanceView = v.findViewById(R.id.billing_total_balance);
        paymentsView = v.findViewById(R.id.billing_payments);
        salesView = v.findViewById(R.id.billing_sales);
        unbilledView = v.findViewById(R.id.billing_total_unbilled);

        // Account summary details
        v.findViewById(R.id.btn_billing_total_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each report receives the current filter as JSON, so it covers the same period as
                // the summary.
                BillingNavigator.openBalanceDueReport(getActivity(), filter.toJson());
            }
        });
        v.findViewById(R.id.btn_billing_total_unbilled).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingNavigator.openUnbilledReport(getActivity(), filter.toJson());
            }
        });
        v.findViewById(R.id.btn_billing_payments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingNavigator.openPaymentsReport(getActivity(), filter.toJson());
            }
        });
        v.findViewById(R.id.btn_billing_sales).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingNavigator.openSalesRegisterReport(getActivity(), filter.toJson());
            }
        });

		dateRangeView = (TextView) v.findViewById(R.id.filter_date_range);
		v.findViewById(R.id.btn_pick_date).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Passes the current range to the picker as millis, using now for a null end; with
				// no range, both values are 0. The result returns to onActivityResult under
				// INTERVAL_FILTER.
				Date[] dates = filter.getDateRange();
				long from = 0;
				long to = 0;
				if (dates != null) {
					Date fromD = dates[0];
					Date toD = dates[1];
					fromD = fromD == null ? new Date() : fromD;
					toD = toD == null ? new Date() : toD;
					from = fromD.getTime();
					to = toD.getTime();
				}

				ActivityNavigator.openDateRangeInputAnd(BillingHomeFragment.this, from, to, null, getString(R.string.title_ok), INTERVAL_FILTER);
			}
		});

		filterSpinner = (Spinner) v.findViewById(R.id.filter_date);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection rewrites the filter's dates and reloads; choosing "Other" keeps the
				// current range, and a new custom range comes from the pick button.
				String f = getSelectedFilter();
				filter.setDates(f);
				loadReport();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Shows the kept period, so the spinner's first selection keeps it instead of resetting it
		// to its first entry.
		syncSpinner();

		// Ads load only when AppPrefs.isAccessBlocked returns true; otherwise no request is made
		// and the ad container is hidden.
		boolean showAds = AppPrefs.isAccessBlocked(getContext());
		if (showAds) {
			AdView adView = (AdView) v.findViewById(R.id.adView);
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
		}

		v.findViewById(R.id.lyt_admob).setVisibility(showAds ? View.VISIBLE : View.GONE);

		return v;
	}

}
