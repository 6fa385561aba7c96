/*
 * Static helpers that open the billing screen, a single invoice or one of four report views, each
 * building an explicit Intent with FLAG_ACTIVITY_CLEAR_TOP so an existing instance of the target
 * on the back stack is brought forward and the activities above it are closed. The report helpers
 * differ only in the report type extra they attach to the shared report activity.
 */
package com.obtanor.atworkseries.doctor_v2.inappbilling.navigation;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obtanor.atworkseries.doctor_v2.billing.ui.BillingActivity;
import com.obtanor.atworkseries.doctor_v2.billing.ui.BillingReportActivity;
import com.obtanor.atworkseries.doctor_v2.ui.activity.InvoiceActivity;

public class BillingNavigator {
	public static void openBilling(Activity activity) {
		Intent intent = new Intent(activity, BillingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	public static void openInvoice(Activity activity, Long invoiceId) {
		Intent intent = new Intent(activity, InvoiceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Stored under the "tid" key as a boxed Long, so it must be read back with that key and
		// type.
		intent.putExtra("tid", invoiceId);
		activity.startActivity(intent);
	}

	public static void openInvoiceForResult(Fragment fragment, Long invoiceId, int requestCode) {
		Intent intent = new Intent(fragment.getContext(), InvoiceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tid", invoiceId);
		// Started through the fragment so the result comes back to that fragment's
		// onActivityResult with the given requestCode.
		fragment.startActivityForResult(intent, requestCode);
	}


	public static void openPaymentsReport(FragmentActivity activity, String reportFilter) {
		Intent intent = new Intent(activity, BillingReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every report helper uses the same "reportfilter" and "reporttype" keys; only the
		// ReportType value changes.
		intent.putExtra("reportfilter", reportFilter);
		intent.putExtra("reporttype", BillingReportActivity.ReportType.PAYMENTS);
		activity.startActivity(intent);
	}

	public static void openSalesRegisterReport(FragmentActivity activity, String reportFilter) {
		Intent intent = new Intent(activity, BillingReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("reportfilter", reportFilter);
		intent.putExtra("reporttype", BillingReportActivity.ReportType.SALES_REGISTER);
		activity.startActivity(intent);
	}

	public static void openBalanceDueReport(Activity activity, String reportFilter) {
		Intent intent = new Intent(activity, BillingReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("reportfilter", reportFilter);
		intent.putExtra("reporttype", BillingReportActivity.ReportType.BALANCE_DUE);
		activity.startActivity(intent);
	}

	public static void openUnbilledReport(Activity activity, String reportFilter) {
		Intent intent = new Intent(activity, BillingReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("reportfilter", reportFilter);
		intent.putExtra("reporttype", BillingReportActivity.ReportType.UNBILLED);
		activity.startActivity(intent);
	}
}
