/*
 * Shows one billing report, chosen by the ReportType passed in the "reporttype" intent extra.
 * onCreate reads that type first, and without it the activity finishes at once. Otherwise it
 * builds the single-fragment screen through ActivityScaffold, with resolveTitle and createFragment
 * mapping the same type to a title and a report fragment.
 */
package com.obtanor.atworkseries.doctor_v2.billing.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obtanor.atworkseries.doctor_v2.R;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.PaymentsReportFragment;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.ReportBalanceFragment;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.SalesRegisterFragment;
import com.obtanor.atworkseries.doctor_v2.billing.fragment.UnbilledVisitFragment;
import com.obtanor.atworkseries.doctor_v2.ui.activity.BaseCompatActivity;
import com.obtanor.atworkseries.doctor_v2.ui.helper.ActivityScaffold;

public class BillingReportActivity extends BaseCompatActivity {

    /**
     * Set only from the intent; createFragment and resolveTitle both read it, so it must be set
     * before they run.
     */
    private ReportType reportType;
    private String reportTitle;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        Intent intent = getIntent();

        if( intent != null) {
            this.reportType = (ReportType) intent.getSerializableExtra("reporttype");
            intent.getStringExtra("reportfilter");
        }

        // A null intent or a missing extra ends here. super.onCreate still runs before finish,
        // because Android requires every onCreate to call through to the superclass.
        if( this.reportType == null ) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_single_fragment);

        // Build the UI
        ActivityScaffold ui = ActivityScaffold.createForLayout(this, 3);

        ui.setTitle( resolveTitle() );
        ui.setNavigationIcon(R.drawable.ic_arrow_back);

        ui.setSingleFragment( createFragment() );

        ui.setExtras(savedInstanceState);
        ui.apply();
    }

    /**
     * Returns the fragment for reportType; the ifs are independent, but the constants differ, so
     * at most one matches. UNCOLLECTED and BALANCE_DUE both use ReportBalanceFragment: the first
     * is built through newInstance with ALL_UNCOLLECTED, the second with the no-argument
     * constructor.
     */
    private Fragment createFragment() {

        Fragment fragment = null;

        if (this.reportType == ReportType.UNCOLLECTED) {
            fragment = ReportBalanceFragment.newInstance(ReportBalanceFragment.Type.ALL_UNCOLLECTED);
        }

        if (this.reportType == ReportType.BALANCE_DUE) {
            fragment = new ReportBalanceFragment();
        }

        if (this.reportType == ReportType.PAYMENTS) {
            fragment = new PaymentsReportFragment();
        }

        if (this.reportType == ReportType.SALES_REGISTER) {
            fragment = new SalesRegisterFragment();
        }

        if (this.reportType == ReportType.UNBILLED) {
            fragment = new UnbilledVisitFragment();
        }

        return fragment;
    }

    /**
     * Also stores the title in reportTitle; returns null for a type that no branch matches.
     */
    private String resolveTitle() {

        if (this.reportType == ReportType.UNCOLLECTED) {
            this.reportTitle = getString(R.string.title_report_billing_uncollected);
        }

        if (this.reportType == ReportType.BALANCE_DUE) {
            this.reportTitle = getString(R.string.title_report_billing_balance_due);
        }

        if (this.reportType == ReportType.PAYMENTS) {
            this.reportTitle = getString(R.string.title_report_billing_payments);
        }

        if (this.reportType == ReportType.SALES_REGISTER) {
            this.reportTitle = getString(R.string.title_report_billing_sales);
        }

        if (this.reportType == ReportType.UNBILLED) {
            this.reportTitle = getString(R.string.title_report_unbilled_visits);
        }

        return this.reportTitle;
    }

    /**
     * Passed as a Serializable extra under "reporttype". A new constant needs a branch in both
     * createFragment and resolveTitle, which otherwise return null.
     */
    public enum ReportType {
        BALANCE_DUE,
        UNCOLLECTED,
        SALES_REGISTER,
        PAYMENTS,
        UNBILLED
    }
}
